/*
 * Serializable sample of three gathered quantities, each starting at -1 until a value is assigned.
 */
package com.torvaren.MI.dataSwitch.historyData;

import java.io.Serializable;

//采集数据类
public class Gather implements Serializable
{
	private static final long serialVersionUID = -9167755789888792543L;
	//电流
	public double data1 = -1;
	//电压
	public double data2 = -1;
	//功率
	public double data3 = -1;
}
