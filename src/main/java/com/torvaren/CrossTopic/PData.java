/*
 * A plain holder for a length, a type string and a data string, each with its own public setter
 * and getter.
 */
package com.torvaren.CrossTopic;

public class PData {
	public int len;
	public String tType;
	public String tData;
	
	public void setlen(int l)
	{
		len=l;
	}
	public int getlen()
	{
		return len;
	}
	
	public void settType(String t)
	{
		tType=t;
	}
	public String gettType()
	{
		return tType;
	}
	
	public void settData(String t)
	{
		tData=t;
	}
	public String gettData()
	{
		return tData;
	}
}
