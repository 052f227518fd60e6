/*
 * Checks the in-process topic bus: TopicReceivers built with a Collector register topic patterns,
 * and one TopicReceiver without a listener publishes TopicData. Each Collector queues what it is
 * given so the test thread can poll it, with a 5 second limit. The tests cover wildcard matching
 * per path segment, logOutTopic stopping one topic while another keeps flowing, and the Transfer
 * MBean reporting topics with their receiver counts.
 */
package com.torvaren.msgQueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvaren.msgQueue.Bundle.TopicListener;
import com.torvaren.msgQueue.Bundle.TopicReceiver;
import com.torvaren.msgQueue.DataTransfer.AllTopicInfo;
import com.torvaren.msgQueue.DataTransfer.TopicData;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

import org.junit.Test;

public class TopicBusTest {

	static class Collector implements TopicListener {
		final BlockingQueue<TopicData> got = new LinkedBlockingQueue<TopicData>();

		@Override
		public void TopicPerformed(TopicData topicData) {
			got.add(topicData);
		}

		TopicData next() throws InterruptedException {
			return got.poll(5, TimeUnit.SECONDS);
		}
	}

	private final TopicReceiver publisher = new TopicReceiver();

	@Test
	public void wildcardRegistrationsGetOnlyMatchingTopics() throws Exception {
		Collector abc = new Collector();
		new TopicReceiver(abc).registerTopic("a/*/c");
		Collector rg = new Collector();
		new TopicReceiver(rg).registerTopic("*/*/RG");

		publisher.publishTopic(new TopicData("a/b/d", "not for a/*/c"));
		publisher.publishTopic(new TopicData("OW/12/G", "not for */*/RG"));
		publisher.publishTopic(new TopicData("a/b/c", "abc"));
		publisher.publishTopic(new TopicData("OW/12/RG", "registration"));

		TopicData first = abc.next();
		assertEquals("a/b/c", first.strTopic);
		assertEquals("abc", first.objTpData);
		assertEquals("OW/12/RG", rg.next().strTopic);
	}

	@Test
	public void logOutStopsDelivery() throws Exception {
		Collector c = new Collector();
		TopicReceiver receiver = new TopicReceiver(c);
		receiver.registerTopic("lo/x");
		receiver.registerTopic("lo/y");

		publisher.publishTopic(new TopicData("lo/x", "1"));
		assertEquals("1", c.next().objTpData);

		receiver.logOutTopic("lo/x");
		// After logOutTopic, the lo/x data "2" must not arrive, and "end" on the still-registered
		// lo/y is published later and must be the next message.
		publisher.publishTopic(new TopicData("lo/x", "2"));
		publisher.publishTopic(new TopicData("lo/y", "end"));
		assertEquals("end", c.next().objTpData);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void transferMBeanListsTopicsWithReceiverCount() throws Exception {
		new TopicReceiver(new Collector()).registerTopic("mbean/topic");
		new TopicReceiver(new Collector()).registerTopic("mbean/topic");

		// Invokes the MBean's topics operation with no arguments, so this name must match the one
		// the transfer registers.
		ObjectName name = new ObjectName("com.torvaren.JMX:type=Transfer");
		List<AllTopicInfo> topics = (List<AllTopicInfo>) ManagementFactory.getPlatformMBeanServer()
				.invoke(name, "topics", null, null);
		AllTopicInfo info = topics.stream().filter(t -> t.strTopic.equals("mbean/topic")).findFirst().get();
		// Two receivers on mbean/topic give nReceiveNum 2 and two entries in names.
		assertEquals(2, info.nReceiveNum);
		assertEquals(2, info.names.size());
		// Throws NotSerializableException if the returned list or anything it holds is not
		// Serializable.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(topics); // as a remote JMX client receives it
		// topicChache is the operation name as the MBean spells it, and only a non-negative count
		// is checked.
		int cache = (Integer) ManagementFactory.getPlatformMBeanServer().invoke(name, "topicChache", null, null);
		assertTrue(cache >= 0);
	}
}
