/*
 * Keeps one Redis connection, borrowed through JedisUtil, for the object's lifetime and publishes
 * on it. Before each publish it swaps in a fresh connection if the held one reports disconnected.
 * The single-message form retries once after a failure. The batch forms send all messages in one
 * MULTI/EXEC pipeline and rethrow errors.
 */
package com.torvaren.CrossTopic;

import com.torvaren.msgQueue.DataTransfer.TopicData;

import java.util.List;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class PubClient {
	static Logger log = Logger.getLogger(PubClient.class);
	private Jedis jedis;
	
	 public PubClient() throws Exception {  	
         try { 
        	 jedis = JedisUtil.getInstance().getJedis();
		} catch (Exception e1) {
			log.error("connect to ht发布订阅服务器  error !");
			e1.printStackTrace();
		}
         // Construction fails when no connection could be borrowed, so a PubClient never starts
         // with a null connection.
         if(jedis == null){
        	 throw new Exception("PubClient is null");
         }
	 }	
	 public void pub(String channel, String message) throws Exception {
		try {
			if(!jedis.isConnected()){
				JedisUtil.getInstance().closeJedis(jedis);
				jedis = JedisUtil.getInstance().getJedis();
			}
			
			jedis.publish(channel, message);
		} catch (Exception e) {
			e.printStackTrace();
			JedisUtil.getInstance().closeJedis(jedis);
			// The retry publish is outside any try, so a second failure, or a null from getJedis,
			// reaches the caller.
			jedis = JedisUtil.getInstance().getJedis();
			log.warn("PubClient pub message again!");
			jedis.publish(channel, message);
		}
	}
	 
     public int pub(String channel,String [] message) throws Exception {
    	try {    		
    		if(!jedis.isConnected()){
    			JedisUtil.getInstance().closeJedis(jedis);
    			jedis = JedisUtil.getInstance().getJedis();
    		}
    		
    		// Queuing MULTI, the publishes and EXEC in a pipeline sends them in one round trip as
    		// one transaction.
    		Pipeline pipeline=jedis.pipelined();
    		pipeline.multi();
    		for(String msg:message)
    		{
    			pipeline.publish(channel, msg);
    		}
    		pipeline.exec();
    		List<Object> results = pipeline.syncAndReturnAll();
    		// MULTI and EXEC replies are included in the results
    		return results.size()-2;
    	
    	} catch (Exception e) {
    		log.info("批量发布失败："+e.getMessage());
			throw e;
		}
	} 
     /**
      * Works like the array form, but each entry carries its own topic and its payload is sent as
      * objTpData.toString().
      */
     public int pub(List<TopicData> topicDataAry) throws Exception {
    	    	try {    		
    		if(!jedis.isConnected()){
    			JedisUtil.getInstance().closeJedis(jedis);
    			jedis = JedisUtil.getInstance().getJedis();
    		}
    		
    		Pipeline pipeline=jedis.pipelined();
    		pipeline.multi();
    		for(TopicData td:topicDataAry)
    		{
    			String msg = td.objTpData.toString();
    			pipeline.publish(td.strTopic, msg);
    		}
    		pipeline.exec();
    		List<Object> results = pipeline.syncAndReturnAll();
    		// Removing the MULTI and EXEC replies leaves the publish count, so five replies for
    		// three entries give 3.
    		return results.size()-2;
    	
    	} catch (Exception e) {
    		log.info("批量发布失败："+e.getMessage());
			throw e;
		}
	} 
     public Jedis getJedis() {
    	 return jedis;
     }
}
