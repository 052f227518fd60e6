/*
 * Connects to Redis on a background thread, then lets callers drain any backlog stored as a list
 * under each topic key before pattern-subscribing to the same names on another thread. Connection
 * and subscription errors go to the TpListener when one was given. pSub and rSub read subClient
 * and subListener without waiting, so initRedis must have finished first.
 */
package com.torvaren.CrossTopic;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

public class SubscribeTopics{

	private SubClient subClient = null;
	private PrintListener subListener = null;

	private TpListener tpListener = null;
	
	static Logger log = Logger.getLogger(SubscribeTopics.class);

	public SubscribeTopics(TpListener listener) {

		tpListener = listener;

		// Returns at once; subClient and subListener stay null until the thread finishes.
		startRedis();

	}

	private void startRedis() {

		new Thread(new Runnable() {
			@Override
			public void run() {

				initRedis();

			}
		}).start();

	}
	
	private void initRedis() {

		try {
			log.info("jCrossTopic try connect to Server!");
			subClient = new SubClient();
			

			subListener = new PrintListener();

			subListener.addTpListenner(tpListener);

			if (tpListener != null)
				tpListener.onInitFinished();

		} catch (Exception e) {


			e.printStackTrace();

			if (tpListener != null)
				tpListener.onError(e);

			log.error("connect to redis exception!");

		}

	}

	public void pSub(String[] strTopics) {

		Jedis j = subClient.getJedis();
		for (int i = 0; i < strTopics.length; i++) {
			// Each non-empty list gets one cursor, and that cursor wraps the same connection the
			// subscription will use.
			if (j.llen(strTopics[i]) > 0)
				tpListener.onPEvent(new TpCursor(j, strTopics[i]));
		}

		rSub(strTopics);

	}

	public void pSub(String strTopics) {

		Jedis j = subClient.getJedis();

		if (j.llen(strTopics) > 0)
			tpListener.onPEvent(new TpCursor(j, strTopics));

		rSub(strTopics);

	}

	public void rSub(final String... strTopics) {

		// A separate thread, because psubscribe blocks until unsubscribed.
		new Thread(new Runnable() {

			@Override
			public void run() {

				subListener.addTopic(strTopics);

				try {
					subClient.sub(subListener, strTopics);
				} catch (Exception e) {
					if (tpListener != null){
						
						tpListener.onError(e);

					}						
				}
			}
		}).start();

	}

	

	public void unsubscribe(String[] channels) {

		if (subListener != null)
			subListener.unsubscribe(channels);

	}

	public void unsubscribe() {

		if (subListener != null)
			subListener.unsubscribe();

	}

	


}
