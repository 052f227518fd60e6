/*
 * Mutable pair of a topic string and a payload object, set at construction.
 */
package com.torvaren.msgQueue.DataTransfer;

public class TopicData {
	
	public TopicData(String strTp,Object objData)
	{
		this.strTopic = strTp;
		this.objTpData = objData;
	}
	public String strTopic = "";
	public Object objTpData = new Object();
}
