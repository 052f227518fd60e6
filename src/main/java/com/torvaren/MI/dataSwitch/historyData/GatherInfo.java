/*
 * Plain record of one report: header strings with non-null defaults, a cell id of -1 until set,
 * and a CDATA_G payload created empty.
 */
package com.torvaren.MI.dataSwitch.historyData;

public class GatherInfo
{
	public String CellType = "";
	public int  CID = -1;
	public String Event = "";
	public String FROM = "";
	public String TO = "";
	public String QNO = "";
	public String QOS = "";
	public String ENCODE = "";
	public String TimeStamp = "";
	public CDATA_G CData = new CDATA_G();
}
