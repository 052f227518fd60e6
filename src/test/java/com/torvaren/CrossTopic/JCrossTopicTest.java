/*
 * Drives one jCrossTopic against Redis. It waits for the listener's init signal, then subscribes
 * one list queue and one topic pattern. Once numPat has grown by two, it checks that rPub reaches
 * onEvent as "topic=data" and that pPub hands its item to onPEvent.
 */
package com.torvaren.CrossTopic;

import static com.torvaren.TestSupport.awaitPatterns;
import static com.torvaren.TestSupport.numPat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class JCrossTopicTest {

	@Test
	public void publishAndQueueRoundTrip() throws Exception {
		RedisTopicsTest.Listener listener = new RedisTopicsTest.Listener();
		long before = numPat();
		jCrossTopic jc = new jCrossTopic(listener);
		assertTrue(listener.ready.await(10, TimeUnit.SECONDS));
		jc.pSub("jct_queue");
		jc.rSub("jct/*");
		awaitPatterns(before + 2);

		assertTrue(jc.rPub("jct/1", "hello"));
		assertEquals("jct/1=hello", listener.nextEvent());
		assertTrue(jc.pPub("jct_queue", "queued"));
		assertEquals("queued", listener.queued.poll(5, TimeUnit.SECONDS));
	}
}
