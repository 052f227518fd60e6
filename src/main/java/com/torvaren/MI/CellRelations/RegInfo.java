/*
 * Registration record of string fields plus a CDATA payload, all initialised non-null.
 */
package com.torvaren.MI.CellRelations;

public class RegInfo {
	public String CellType="";
	public String CID="";
	public String Event="";
	public String FROM="";
	public String TO="";
	public String QNO="";
    public String QOS="";
    public String ENCODE="";
	public String TimeStamp = "";
	public CDATA cdata = new CDATA();
}
