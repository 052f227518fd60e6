/*
 * JMX MXBean contract exposing the list of per-topic summaries for monitoring.
 */
package com.torvaren.msgQueue.DataTransfer;

import java.util.ArrayList;

public interface MonitorTransferMXBean {

	public ArrayList<AllTopicInfo> topics();
}
