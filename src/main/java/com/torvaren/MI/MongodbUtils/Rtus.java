/*
 * Mutable holder for an rtuid, a version (-1 until set) and sensor IDs.
 */
package com.torvaren.MI.MongodbUtils;

import java.util.ArrayList;

public class Rtus {
	public String rtuid = "";
	public int version = -1;
	public ArrayList<String> sensorID = new ArrayList<String>();
}
