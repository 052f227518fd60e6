/*
 * Public-field record of one sensor reading; defaults are -1, empty strings and a new DevData.
 */
package com.torvaren.MI.dataSwitch.historyData;

public class SensorGatherData {
	public int devId = -1;
	//设备种类
	public String devType = "";
	//采集时间 
	public String gatherTime = "";
	//设备数据
	public DevData devData = new DevData();
}
