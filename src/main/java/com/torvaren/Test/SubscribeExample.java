/*
 * Demo subscriber that prints every topic message and cursor entry it receives. It forwards rSub
 * and pSub requests to its SubscribeTopics. onInitFinished subscribes to one fixed wildcard topic,
 * and main adds a second subscription after a two-second pause.
 */
package com.torvaren.Test;

import com.torvaren.CrossTopic.SubscribeTopics;
import com.torvaren.CrossTopic.TpCursor;
import com.torvaren.CrossTopic.TpListener;

public class SubscribeExample implements TpListener{

	public SubscribeTopics subTop;

	public SubscribeExample() {
		subTop = new SubscribeTopics(this);
	}
	@Override
	public void onEvent(String strTopic, String tpData) {
		System.out.println(strTopic +"---------->"+ tpData);
	}

	@Override
	public void onPEvent(TpCursor tpCursor) {
		String strData = null;
		while((strData = tpCursor.getNext()) != null) {
			System.out.println("onPEvent"+strData);
		}
	}

	@Override
	public void onError(Exception e) {
		e.printStackTrace();
		
	}

	/**
	 * Varargs lets callers pass one topic or several in a single call.
	 */
	public void rSub(String... strTopics){
		subTop.rSub(strTopics);
	}
	
	public void pSub(String strTopics){	
		subTop.pSub(strTopics);
	}
	
	public void pSub(String[] strTopics){	
		subTop.pSub(strTopics);
	}
	
	@Override
	public void onInitFinished() {
		// The trailing segment is fixed at 33 while the three middle segments are wildcards.
		subTop.rSub("FRONT_GRATH/*/*/*/33");
	}
	
	public static void main(String[] args) {
		SubscribeExample subs=new SubscribeExample();
		try {
			// The rSub below runs only after this 2 s pause, independent of onInitFinished.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		subs.rSub("whp/test/01");
	}
}
