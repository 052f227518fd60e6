/*
 * Wraps one Jedis connection taken from JedisUtil for pattern subscriptions; getJedis hands the
 * same connection out and close returns it to JedisUtil.
 */
package com.torvaren.CrossTopic;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

public class SubClient {

	private Jedis jedis;
	static Logger log = Logger.getLogger(SubClient.class);

	public SubClient() {

		log.info("SubClient connect!");
		jedis = JedisUtil.getInstance().getJedis();

		log.info("SubClient connectedd!");
	}

	public Jedis getJedis() {
		return jedis;
	}

	/**
	 * Channels are glob patterns; when the listener is not yet subscribed, jedis.psubscribe blocks
	 * the calling thread until the listener unsubscribes.
	 */
	public void sub(JedisPubSub listener, String[] channels) throws Exception {

		if (listener.isSubscribed())
			listener.psubscribe(channels); // 已在订阅：在同一连接上追加，不再起第二个读线程
		else
			jedis.psubscribe(listener, channels);

	}

	public void sub(JedisPubSub listener, String channel) throws Exception {

		log.info(" SubClient connect:"+jedis.isConnected());
		jedis.psubscribe(listener, channel);

	}

	public void close() {
		JedisUtil.getInstance().closeJedis(jedis);
	}

}
