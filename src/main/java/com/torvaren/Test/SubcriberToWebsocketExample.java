/*
 * Forwards subscribed topic messages onto the local message bus. SubscribeTopics is created with
 * this object as listener, onInitFinished subscribes to the vehicle location and alarm channels,
 * and each onEvent wraps topic and payload in a TopicData and publishes it through the
 * TopicReceiver.
 */
package com.torvaren.Test;

import com.torvaren.CrossTopic.SubscribeTopics;
import com.torvaren.CrossTopic.TpCursor;
import com.torvaren.CrossTopic.TpListener;
import com.torvaren.msgQueue.Bundle.TopicListener;
import com.torvaren.msgQueue.Bundle.TopicReceiver;
import com.torvaren.msgQueue.DataTransfer.TopicData;

public class SubcriberToWebsocketExample implements TpListener , TopicListener{
	public SubscribeTopics subTop;
	private TopicReceiver tpReceive = null;

	public SubcriberToWebsocketExample() {
		tpReceive = new TopicReceiver(this);
		subTop = new SubscribeTopics(this);
	}
	private void subchannel() {
		// Both channel names end in a wildcard segment, and they are passed together in one rSub
		// call.
		String channel1="C_VEHICLE_LOCATION/*";	
		String channel2="T_VEHICLE_ALARM/*";	
		String[] channels={channel1,channel2};
		subTop.rSub(channels);
	}
	@Override
	public void onEvent(String strTopic, String strData) {
			TopicData tpData = new TopicData(strTopic, strData);
			// Locking on tpReceive means concurrent onEvent calls publish one at a time.
			synchronized(tpReceive) {
				tpReceive.publishTopic(tpData);
			}
	}
	
	@Override
	public void onPEvent(TpCursor tpCursor) {

	}

	@Override
	public void onError(Exception e) {
		
	}
	@Override
	public void onInitFinished() {
		subchannel();
	}
	@Override
	public void TopicPerformed(TopicData tpData) {
	}
	
	/**
	 * Construction alone is enough, because subscribing happens in the onInitFinished callback.
	 */
	public static void main(String[] args) {
		new SubcriberToWebsocketExample();
	}	
}
