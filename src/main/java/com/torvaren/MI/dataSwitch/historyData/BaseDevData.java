/*
 * Serializable wrapper for one numeric reading, starting at 0.0, so DevData's serialization clone
 * accepts it.
 */
package com.torvaren.MI.dataSwitch.historyData;

import java.io.Serializable;

public class BaseDevData implements Serializable 
{
	private static final long serialVersionUID = -5601821696246632237L;
	public double value = 0.0;
}
