/*
 * Mutable holder pairing a version with lists of cell nodes and sensors.
 */
package com.torvaren.MI.CellRelations;

import java.util.ArrayList;

public class CDATA {
	/**
	 * Starts at -1 before any version is assigned.
	 */
	public int version=-1;
	public ArrayList<CellNode> nodes = new ArrayList<CellNode>();
	public ArrayList<Sensor> dev = new ArrayList<Sensor>();
}
