/*
 * Pops entries one at a time from the head of a Redis list under a fixed key, reconnecting if
 * needed, and disconnects once the list runs empty.
 */
package com.torvaren.CrossTopic;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

public class TpCursor{
	private String strKey ="";
	private Jedis jedis = null;

	private int nConnectError = 0;
	
	static Logger log = Logger.getLogger(TpCursor.class);
	public TpCursor(Jedis j,String key){
		this.jedis = j;
		strKey = key;
	}
	
	public String getKey(){
		return strKey;
	}
	
	public String getNext()
	{
		if(jedis == null)
			return null;
		
		// Retries every 500 ms; after 11 failed attempts it stops and falls through to lpop
		// anyway.
		while(jedis.isConnected() == false){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			log.info("TpCursor try connecting!");
			jedis.connect();
			nConnectError++;
			if(nConnectError > 10)
				break;
		}
		if(nConnectError > 0)
			nConnectError = 0;

		String strRet = jedis.lpop(strKey);
		// An empty list ends the cursor, so later calls return null at once.
		if(strRet == null){
			close();
			return null;
		}

		return strRet;
	}

	public void close(){
		if(jedis == null)
			return;
		jedis.disconnect();
		jedis =null;
	}
}
