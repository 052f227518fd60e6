/*
 * Polling helpers for asynchronous tests: await rechecks its condition every 50 ms and fails with
 * a message naming what it waited for. awaitPatterns applies await to numPat, which borrows a
 * Jedis connection from JedisUtil and hands it back in finally even if the command throws.
 */
package com.torvaren;

import static org.junit.Assert.assertTrue;

import com.torvaren.CrossTopic.JedisUtil;

import java.util.function.BooleanSupplier;

import redis.clients.jedis.Jedis;

public class TestSupport {

	/** Waits up to 15 seconds for the condition. */
	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Waits until Redis holds at least this many pattern subscriptions. */
	public static void awaitPatterns(long count) throws InterruptedException {
		await(count + " pattern subscriptions", () -> numPat() >= count);
	}

	public static long numPat() {
		Jedis jedis = JedisUtil.getInstance().getJedis();
		try {
			// PUBSUB NUMPAT counts the patterns of every client on the Redis server, so
			// awaitPatterns checks for at least count.
			return jedis.pubsubNumPat();
		} finally {
			JedisUtil.getInstance().closeJedis(jedis);
		}
	}
}
