/*
 * Serializable wrapper for one text reading; value starts non-null rather than null.
 */
package com.torvaren.MI.dataSwitch.historyData;

import java.io.Serializable;

public class BaseDevString implements Serializable 
{
	private static final long serialVersionUID = 3730264099164661990L;
	public String value = "";
}
