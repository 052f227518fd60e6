/*
 * Callback contract: implementers are handed a TopicData carrying a topic name and its payload.
 */
package com.torvaren.msgQueue.Bundle;

import com.torvaren.msgQueue.DataTransfer.TopicData;

public interface TopicListener {
	public void TopicPerformed(TopicData topicData);
}
