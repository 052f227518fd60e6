/*
 * Receives Redis pattern-subscription messages, parses each JSON payload into a TopicJson, and
 * queues it on a worker thread created per topic by addTopic. Each worker owns its own Jedis
 * connection and a lock-guarded queue. Its run loop pops items and sends PUBLISH payloads to the
 * listener's onEvent. Any other type triggers a check of the Redis list named by the worker's
 * topic, and the worker calls onPEvent when that list has entries. addTopic must run before
 * matching messages arrive, and the worker loop calls the listener without a null check, so
 * addTpListenner should be set first.
 */
package com.torvaren.CrossTopic;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

public class PrintListener extends JedisPubSub {

	private TpListener tpListener=null;
	/**
	 * Keyed by the string given to addTopic; onPMessage looks up PUBLISH messages by pattern and
	 * other types by channel.
	 */
	private Map<String, DoMessageThread> mapTopicThread=new HashMap<String, DoMessageThread>();
	
	static Logger log = Logger.getLogger(PrintListener.class);	
	/**
	 * Queued work item: tpType chooses the branch in run, and a non-empty topic replaces the
	 * worker's own topic for PUBLISH events.
	 */
	public class Topic {
		public Topic(String td,String tt)
		{
			tData=td;
			tpType=tt;
		}
		public Topic(String td,String tt,String tp)
		{
			tData=td;
			tpType=tt;
			topic=tp;
		}
		public String tData="";
		public String tpType="";
		public String topic="";
	}
	
	@Override
	public void onMessage(String channel, String message) {
		log.info("message receive:" + message+",channel:"+channel+"...");
	}
	public void close()
	{
		for(DoMessageThread value:mapTopicThread.values())
		{
			value.close();
		}
	}
	
	/**
	 * Each topic gets a freshly started thread; a repeated topic replaces its map entry with the
	 * new thread.
	 */
	public void addTopic(String... topics){
		for(int i=0;i<topics.length;i++)
		{
			String tpc=topics[i];
			DoMessageThread dt=new DoMessageThread(tpc);
			dt.start();
			mapTopicThread.put(tpc, dt);
		}
		
	}
	public class DoMessageThread extends Thread{
		public DoMessageThread(String tpc)
		{
			strTopic=tpc;
			// Taken once at construction and kept for the thread's lifetime, replaced only on
			// disconnect or error in run.
			doMessageThreadJedis=JedisUtil.getInstance().getJedis();
			
		}
		public void close(){
			JedisUtil.getInstance().closeJedis(doMessageThreadJedis);
		}
		public void addMessage(Topic msg)
		{
			synchronized(LockMsgChache)
			{
				lMsg.addLast(msg);
				LockMsgChache.notify();
			}
		}
		/**
		 * Wakes the worker without queuing anything; with an empty queue it simply waits again.
		 */
		public void addPMessage(){
			synchronized(LockMsgChache)
			{
				LockMsgChache.notify();
			}
		}
		public Topic getMessage()
		{
			synchronized(LockMsgChache)
			{
				// An empty queue yields a Topic with empty tpType, which run treats as idle and
				// waits.
				Topic msg=new Topic("","");
				if (lMsg.size()>0)
					msg=lMsg.pop();
				return msg;
			}
		}
		public void wait4Notify(){
			synchronized(LockMsgChache)
			{
			    try {
					// The 1000 ms timeout bounds how long a notify sent before this wait began can
					// delay the loop.
					LockMsgChache.wait(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		private LinkedList<Topic> lMsg=new LinkedList<Topic>();
		private Object LockMsgChache=new Object();
		private String strTopic="";
		private Jedis doMessageThreadJedis=null;
		public void run()
		{
			while(true)	{
				try{
				Topic tpc=getMessage();
				if ((tpc!=null)&&(tpc.tpType.length()>0))
				{	
					if (tpc.tpType.equalsIgnoreCase("PUBLISH"))
					{
						String topic="";
						if(tpc.topic!=null&&tpc.topic.length()>0)
							topic=tpc.topic;
						else
							topic=strTopic;
						
						tpListener.onEvent(topic, tpc.tData);
					}
					else if ((tpc.tpType.length()>0))
					{
						// The payload is ignored here; the item only signals that the list keyed
						// by this worker's topic may have entries.
						String data=strTopic;
						
						if(!doMessageThreadJedis.isConnected()){
							JedisUtil.getInstance().closeJedis(doMessageThreadJedis);
							doMessageThreadJedis = JedisUtil.getInstance().getJedis();
						}
						if(doMessageThreadJedis.isConnected()){
							if(doMessageThreadJedis == null)
								log.error("jedis == null!!!!!!!!!!!!!!!!!!!!");
							// The listener is invoked only while the list is non-empty, and
							// receives this worker's connection and topic.
							if (doMessageThreadJedis.llen(data)>0)
							{								
								tpListener.onPEvent(new TpCursor(doMessageThreadJedis,strTopic));															
							}
						}else
							log.error("无法连接 ht发布订阅服务器  !");
					}
				}
				else
				{
					wait4Notify();
				}
				}catch(Exception e){
					e.printStackTrace();
					
					JedisUtil.getInstance().closeJedis(doMessageThreadJedis);
					doMessageThreadJedis = JedisUtil.getInstance().getJedis();
					
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}
	
	@Override
	public void onSubscribe(String channel, int subscribedChannels) {
		log.info("subscribe:" + channel + ";total channels : "
				+ subscribedChannels);
	}



	@Override
	public void onUnsubscribe(String channel, int subscribedChannels) {
		log.info("unsubscribe:" + channel + ";total channels : "
				+ subscribedChannels);
		
	}

	
	@Override
	public void onPUnsubscribe(String pattern, int subscribedChannels) {
		log.info("unsubscribe pattern:" + pattern + ";total channels : "
				+ subscribedChannels);
	
		
	}
	
	@Override
	public void onPSubscribe(String pattern, int subscribedChannels) {
		log.info("subscribe pattern:" + pattern + ";total channels : "
				+ subscribedChannels );
	}
	
	public void addTpListenner(TpListener listener)
	{
		tpListener = listener;
	}

	public void onPMessage(String pattern, String channel, String message) {
		// Channels containing "sentinel" are dropped before parsing.
		if(channel.contains("sentinel")){
			return;
		}
		if (tpListener != null)
		{
			Gson gs=new Gson();
			TopicJson TJ=gs.fromJson(message, TopicJson.class);
			if (TJ.tType.equalsIgnoreCase("PUBLISH"))
			{
				Topic tpc=new Topic(TJ.tData,"PUBLISH",channel);
				// For pattern "news.*" and channel "news.sport", the "news.*" worker queues a
				// Topic whose topic is "news.sport", so onEvent reports the concrete channel.
				mapTopicThread.get(pattern).addMessage(tpc);	
			}
			else if (TJ.tType.length()>0){
				// Any other non-empty tType is normalised to "RPUSH" and routed by exact channel
				// name.
				Topic tpc=new Topic(TJ.tData,"RPUSH");
				DoMessageThread doMessageThread=mapTopicThread.get(channel);
				if(doMessageThread==null)
				{
					log.warn("received a message,bug can't find the Message handler,message channel:"+channel+",pattern:"+pattern);
				}
				else
				{
					doMessageThread.addMessage(tpc);
				}
			
			}
		}
		
	}
}
