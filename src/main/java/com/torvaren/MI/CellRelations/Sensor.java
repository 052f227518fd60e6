/*
 * Sensor description with public fields and matching getter and setter pairs; strings default to
 * empty and sleepTime to -1.
 */
package com.torvaren.MI.CellRelations;

public class Sensor {
	public String devId="";
    /**
     * Accessors touch the public fields directly, so both access paths see the same value.
     */
    public String getdevId()
    {return devId;}
    public void setdevId(String dd)
    {devId=dd;}
    public String devType="";
    public String getdevType()
    {return devType;}
    public void setdevType(String dt)
    {devType=dt;}
    
    public String linkType="";
    public String getlinkType()
    {return linkType;}
    public void setlinkType(String dt)
    {linkType=dt;}
    public int sleepTime=-1;
    public int getsleepTime()
    {return sleepTime;}
    public void setsleepTime(int dt)
    {sleepTime=dt;}
}
