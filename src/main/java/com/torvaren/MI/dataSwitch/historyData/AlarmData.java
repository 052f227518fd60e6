/*
 * Serializable alarm holder whose result stays -1 until assigned, alongside a fractional value.
 */
package com.torvaren.MI.dataSwitch.historyData;

import java.io.Serializable;

public class AlarmData implements Serializable
{
	private static final long serialVersionUID = 4883359265776289250L;
	//0,1
	public int result=-1; 
	//0-1.0
	public double value = 0;
}
