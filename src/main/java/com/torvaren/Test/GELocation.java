/*
 * Test listener for the ANALYZED_LOCATION_L channel that prints each received message and buffers
 * it in a queue. The constructor starts two background threads and then creates the jCrossTopic
 * client with itself as listener. onInitFinished and main both call subchannel. onEvent enqueues
 * payloads under the queue's lock, and onPEvent prints every entry a cursor yields.
 */
package com.torvaren.Test;

import com.torvaren.CrossTopic.TpCursor;
import com.torvaren.CrossTopic.TpListener;
import com.torvaren.CrossTopic.jCrossTopic;
import com.torvaren.msgQueue.Bundle.TopicListener;
import com.torvaren.msgQueue.Bundle.TopicReceiver;
import com.torvaren.msgQueue.DataTransfer.TopicData;

import java.util.LinkedList;
import java.util.Queue;

import org.apache.log4j.Logger;

public class GELocation implements TpListener, TopicListener{
	private TopicReceiver		tpReceive = null;
	private int 				nTest = 0;
	private jCrossTopic 		jc;
	private Queue<String>       queue;
	public static Integer 		MAX_RECTIFICATION;
	private String 				LOCATION_H;
	private String 				OFFSET_LOCATION_L;
	private String 				OFFSET_LOCATION_H;
	static Logger log = Logger.getLogger(GELocation.class);
	
	/**
	 * initRedis runs last, so jc stays null until construction ends, and subchannel, which
	 * dereferences jc, must not be called before that.
	 */
	public GELocation() {
		tpReceive = new TopicReceiver(this);
		queue = new LinkedList<String>();
		log.info("RedisGE");
		startCalc();
		startLCalcHis();
		initRedis();
	}
	
	private void initRedis() {
		jc = new jCrossTopic(this);
	}	
	
	private void subchannel() {	
		jc.rSub("ANALYZED_LOCATION_L");	
	}		
	
	/**
	 * 计算线程
	 */
	private void startCalc() {
		new Thread(new Runnable() {			
			@Override
			public void run() {
				// Loops forever, sleeping 3 s per pass; an exception is printed and the loop
				// carries on.
				while(true) {
					try {
						Thread.sleep(3000);	// 3s
					} catch (Exception e) {
						e.printStackTrace();
					}
				}				
			}
		}).start();
	}
	
	/**
	 * 处理原始位置历史
	 */
	private void startLCalcHis() {
		new Thread(new Runnable() {			
			@Override
			public void run() {
				// Same pattern with a 10 s pause; the thread never exits.
				while(true) {
					try {
						Thread.sleep(10000);	// 10s
					} catch (Exception e) {
						e.printStackTrace();
					}
				}				
			}
		}).start();
	}

	@Override
	public void onEvent(String strTopic, String strData) {
		System.out.println(strData);
		// LinkedList is not synchronized, so every access to the queue must lock this same object.
		synchronized (queue) {
			queue.offer(strData);
		}
	}
	
	@Override
	public void onPEvent(TpCursor tpCursor) {
		String strData = null;
		// Reads the cursor until getNext returns null, printing a marker before each entry.
		while ((strData = tpCursor.getNext()) != null) {
			System.out.println("onPEvent,");
			System.out.println(strData);
		}
	}

	@Override
	public void onError(Exception e) {
		e.printStackTrace();
	}
	
	@Override
	public void onInitFinished() {
		subchannel();
	}

	@Override
	public void TopicPerformed(TopicData tpData) {
	}
	
	/**
	 * Subscribes right after construction, separately from the onInitFinished callback.
	 */
	public static void main(String[] args) {
		GELocation lac = new GELocation();
		lac.subchannel();
	}
}
