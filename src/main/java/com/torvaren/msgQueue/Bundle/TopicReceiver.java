/*
 * Buffers messages from the shared transfer in a bounded FIFO list and hands them one at a time to
 * an optional listener on its own thread, which starts as soon as the object is built.
 * Registering, unregistering and publishing are passed to the singleton transfer, with this
 * receiver as the subscriber. The transfer's distribution thread then calls receiveTopic, which
 * appends under LockChache and wakes run. run takes the head under the same lock, or waits while
 * the list is empty, and calls the listener after releasing the lock.
 */
package com.torvaren.msgQueue.Bundle;

import com.torvaren.msgQueue.DataTransfer.ParallelDataTransfer;
import com.torvaren.msgQueue.DataTransfer.TopicData;
import com.torvaren.msgQueue.DataTransfer.Transfer;

import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * 消息接收中间处理
 */
public class TopicReceiver extends Thread {

	private Logger logger = Logger.getLogger(TopicReceiver.class);
	private Object LockChache = new Object();
	private LinkedList<TopicData> listTopicData;
	private TopicListener topicListener = null;
	private Transfer dataTransfer = null;
	/**
	 * Upper bound on queued messages, default 10240. It is volatile so a value set by
	 * setChacheSize on another thread is seen by receiveTopic.
	 */
	private volatile int nChacheSize = 10240;
	
	
	public TopicReceiver(TopicListener tpListener)
	{
		listTopicData = new LinkedList<TopicData>();
		topicListener = tpListener;
		dataTransfer = ParallelDataTransfer.getTransferInstance();
		this.start();
	}

	public TopicReceiver()
	{
		listTopicData = new LinkedList<TopicData>();
		topicListener = null;
		dataTransfer = ParallelDataTransfer.getTransferInstance();
		this.start();
	}
	
	public String getListenerName(){
		if(this.topicListener!=null){
			return String.valueOf(topicListener.hashCode())+":"+topicListener.getClass().toString();
		}else{
			return "null";
		}
	}
	
	/**
	 * 注册订阅信息
	 * @param strTopic
	 */
	public void registerTopic(String strTopic)
	{
		this.dataTransfer.registerTopic(strTopic, this);
	}
	
	public void registerTopics(ArrayList<String> listTopics)
	{
		int nSize = listTopics.size();
		for(int i = 0;i < nSize;i++)
		{
			this.registerTopic(listTopics.get(i));
		}
	}
	
	public void logOutTopic(String strTopic)
	{
		this.dataTransfer.logOutTopic(strTopic, this);
	}
	
	public void logOutTopics(ArrayList<String> listTopics)
	{
		int nSize = listTopics.size();
		for(int i = 0;i < nSize;i++)
		{
			this.logOutTopic(listTopics.get(i));
		}
	}
	
	/**
	 * 发布事件信息
	 * @param topic
	 */
	public void publishTopic(TopicData topic)
	{
		this.dataTransfer.publishTopic(topic);
	}
	
	/**
	 * 设置缓存大小
	 * @param n
	 * @return
	 */
	public boolean setChacheSize(int n)
	{
		if(n<=0)
			return false;
		
		nChacheSize = n;
		
		return true;
	}
	
	/**
	 * 接收到消息
	 * @param tpData
	 * @return
	 */
	public boolean receiveTopic(TopicData tpData)
	{
		boolean bRet = false;
		synchronized(LockChache)
		{
			// When the list already holds nChacheSize items, the message is not queued and false
			// is returned.
			if(this.listTopicData.size()<this.nChacheSize)
			{
				this.listTopicData.addLast(tpData);
				LockChache.notify();
				bRet = true;
			}
		}
		return bRet;
	}

	@Override
	public void run() {
		while(true)
		{
			try{
				TopicData tp = null;
				synchronized(this.LockChache)
				{
					if(this.listTopicData.size()>0)
					{
						tp = this.listTopicData.get(0);
						this.listTopicData.remove(0);
					}
					else
					{
						// After waking, tp is still null, so nothing is delivered and the next
						// pass rechecks the list.
						LockChache.wait();
					}
				}
				
				// The listener is called outside the lock so a slow listener does not block
				// receiveTopic. With no listener, messages are taken off the list and discarded.
				if(tp != null && topicListener != null)
				{
					topicListener.TopicPerformed(tp);
				}
				
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
}
