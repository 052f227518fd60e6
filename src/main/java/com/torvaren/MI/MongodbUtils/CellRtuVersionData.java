/*
 * Associates one cell ID with a list of Rtus entries through public fields and accessors.
 */
package com.torvaren.MI.MongodbUtils;

import java.util.ArrayList;

public class CellRtuVersionData {
	public String cellid="";
    public String getcell()
    {return cellid;}
    public void setcell(String c)
    {cellid=c;}
    public ArrayList<Rtus> rtus = new ArrayList<Rtus>();
    public ArrayList<Rtus> getrtus()
    {return rtus;}
    /**
     * Stores the given list reference rather than copying its entries.
     */
    public void setrtus(ArrayList<Rtus> r)
    {rtus=r;}
}
