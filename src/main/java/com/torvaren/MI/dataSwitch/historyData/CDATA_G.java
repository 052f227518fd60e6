/*
 * Holds a list of SensorGatherData records, created empty so callers can append immediately.
 */
package com.torvaren.MI.dataSwitch.historyData;

import java.util.ArrayList;

public class CDATA_G 
{
	public ArrayList<SensorGatherData> dev;
	public CDATA_G(){
		dev = new ArrayList<SensorGatherData>();
	}
}
