/*
 * Standard JMX MBean contract reporting per-topic summaries and an integer from topicChache.
 */
package com.torvaren.msgQueue.DataTransfer;

import java.util.ArrayList;

public interface TransferMBean {
	public ArrayList<AllTopicInfo> topics();

	public int topicChache();
}
