/*
 * Tests SubscribeTopics and PublishTopics together through one shared Listener. The subscriber is
 * created once, and a list queue is seeded and subscribed before any test runs. Every subscription
 * waits until numPat has grown by one per pattern or queue, so a publish never runs ahead of its
 * subscription. Each test uses its own topic prefix, which keeps events from different tests apart
 * even though they share the listener's queues.
 */
package com.torvaren.CrossTopic;

import static com.torvaren.TestSupport.awaitPatterns;
import static com.torvaren.TestSupport.numPat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvaren.msgQueue.DataTransfer.TopicData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class RedisTopicsTest {

	/**
	 * Turns callbacks into blocking queues the tests can poll: topic events become "topic=data"
	 * strings, and items handed out by a cursor go into queued in cursor order.
	 */
	static class Listener implements TpListener {
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		final BlockingQueue<String> queued = new LinkedBlockingQueue<String>();
		final CountDownLatch ready = new CountDownLatch(1);

		@Override
		public void onEvent(String strTopic, String strData) {
			events.add(strTopic + "=" + strData);
		}

		@Override
		public void onPEvent(TpCursor tc) {
			String data;
			// Drains the cursor until getNext returns null, so every item delivered by one notice
			// reaches queued.
			while ((data = tc.getNext()) != null) {
				queued.add(data);
			}
		}

		@Override
		public void onError(Exception e) {
		}

		@Override
		public void onInitFinished() {
			ready.countDown();
		}

		/**
		 * Returns null after five seconds, so a lost event fails the following assertEquals
		 * instead of hanging the test.
		 */
		String nextEvent() throws InterruptedException {
			return events.poll(5, TimeUnit.SECONDS);
		}
	}

	/**
	 * Static and shared by all tests, so its queues can hold items left by earlier tests; each
	 * test reads only what its own publishes produce.
	 */
	static Listener listener = new Listener();
	static SubscribeTopics sub;
	static PublishTopics pub;
	static final String QUEUE = "rtt_queue";

	@BeforeClass
	public static void subscribe() throws Exception {
		sub = new SubscribeTopics(listener);
		assertTrue(listener.ready.await(10, TimeUnit.SECONDS));
		pub = PublishTopics.getInstance();
		// pSub reads the list on the subscriber's connection: it comes before any rSub
		Jedis jedis = JedisUtil.getInstance().getJedis();
		// Clearing the list first makes "q0" the only item waiting when pSub runs.
		jedis.del(QUEUE);
		// Pushed before the subscription, to show that pSub also hands out items that were already
		// in the list.
		jedis.rpush(QUEUE, "q0");
		JedisUtil.getInstance().closeJedis(jedis);
		long before = numPat();
		sub.pSub(QUEUE);
		awaitPatterns(before + 1);
	}

	/**
	 * Counts one new pattern per argument: two patterns wait for numPat to reach before + 2.
	 */
	private void rSub(String... patterns) throws InterruptedException {
		long before = numPat();
		sub.rSub(patterns);
		awaitPatterns(before + patterns.length);
	}

	@Test
	public void patternSubscriberGetsPublishWithRealChannel() throws Exception {
		rSub("rtt/pattern/*");
		assertTrue(pub.rPub("rtt/pattern/7", "{\"a\":1}"));
		assertEquals("rtt/pattern/7={\"a\":1}", listener.nextEvent());
	}

	@Test
	public void batchFormsDeliverEveryItem() throws Exception {
		rSub("rtt/batch/*");
		assertTrue(pub.rPub("rtt/batch/a", new String[] { "1", "2", "3" }));
		List<TopicData> list = new ArrayList<TopicData>();
		list.add(new TopicData("rtt/batch/b", "4"));
		list.add(new TopicData("rtt/batch/c", "5"));
		assertTrue(pub.rPub(list));

		HashSet<String> got = new HashSet<String>();
		for (int i = 0; i < 5; i++) {
			got.add(listener.nextEvent());
		}
		// Compared as a set because the five events may arrive in any order across the two publish
		// forms.
		assertEquals(new HashSet<String>(Arrays.asList("rtt/batch/a=1", "rtt/batch/a=2", "rtt/batch/a=3",
				"rtt/batch/b=4", "rtt/batch/c=5")), got);
	}

	@Test
	public void queuedItemsComeOutInOrderAndEmptyTheList() throws Exception {
		// The item pushed in subscribe() comes out first, before any pPub in this test.
		assertEquals("q0", listener.queued.poll(5, TimeUnit.SECONDS));
		// each notice alone hands its item out, also after the list was emptied once
		for (int i = 1; i <= 2; i++) {
			assertTrue(pub.pPub(QUEUE, "q" + i));
			assertEquals("q" + i, listener.queued.poll(5, TimeUnit.SECONDS));
		}
		// Two notices in a row must yield both items in push order, not just the most recent one.
		assertTrue(pub.pPub(QUEUE, "q3"));
		assertTrue(pub.pPub(QUEUE, "q4"));
		assertEquals("q3", listener.queued.poll(5, TimeUnit.SECONDS));
		assertEquals("q4", listener.queued.poll(5, TimeUnit.SECONDS));
		Jedis jedis = JedisUtil.getInstance().getJedis();
		// After every item has been handed out, the list must hold nothing.
		assertEquals(0L, (long) jedis.llen(QUEUE));
		JedisUtil.getInstance().closeJedis(jedis);
	}
}
