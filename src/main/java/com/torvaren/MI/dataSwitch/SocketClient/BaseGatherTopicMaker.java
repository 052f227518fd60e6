/*
 * Defines the contract for turning a JSON message string into a topic string.
 */
package com.torvaren.MI.dataSwitch.SocketClient;

public interface BaseGatherTopicMaker {
	String makeTopic(String strJsonData);
}
