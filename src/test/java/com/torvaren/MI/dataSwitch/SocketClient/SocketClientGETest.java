/*
 * Checks that SocketClientGE, connected to a GatewayStandIn listening on the configured gateway
 * port, republishes framed gateway packages on the bus under "CellType/CID/Event". A TopicReceiver
 * subscribed to one cell collects what arrives. One test shows a package with a wrong checksum is
 * dropped while later ones still pass. The other closes the gateway and expects the client to
 * reconnect and keep delivering.
 */
package com.torvaren.MI.dataSwitch.SocketClient;

import static com.torvaren.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torvaren.msgQueue.Bundle.TopicReceiver;
import com.torvaren.msgQueue.DataTransfer.TopicData;
import com.torvaren.msgQueue.config.Configuration;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import gateway.GatewayStandIn;

public class SocketClientGETest {
	/**
	 * Read from Configuration, so the client and the gateway here listen on the same port.
	 */
	static final int PORT = Integer.parseInt(Configuration.getInstance().getValue("gatewayPort"));
	static GatewayStandIn device;

	@BeforeClass
	public static void connect() throws Exception {
		// Listening before the client is created, so its first connection attempt can succeed.
		device = new GatewayStandIn(PORT);
		// The instance is not kept; the await shows its constructor starts connecting on its own.
		new SocketClientGE();
		await("client connected", () -> device.clientCount() == 1);
	}

	@Test
	public void gatewayPackagesReachTheBusAndBadChecksumsAreDropped() throws Exception {
		BlockingQueue<TopicData> got = new LinkedBlockingQueue<TopicData>();
		// Each TopicData arriving on a registered topic is added to got.
		TopicReceiver receiver = new TopicReceiver(got::add);
		receiver.registerTopic("OW/7001/*");

		String registration = "{\"CellType\":\"OW\",\"CID\":\"7001\",\"Event\":\"RG\",\"CData\":{\"version\":1}}";
		String bad = "{\"CellType\":\"OW\",\"CID\":\"7001\",\"Event\":\"G\",\"CData\":{\"v\":\"X\"}}";
		// Carries '~' and '}' inside a value, so the package has to pass those characters through
		// unchanged.
		String data = "{\"CellType\":\"OW\",\"CID\":\"7001\",\"Event\":\"G\",\"CData\":{\"v\":\"a~b}\"}}";
		byte[] badPackage = GatewayStandIn.frame(bad);
		// ISO-8859-1 maps each byte to one char, so the index of 'X' is also its byte offset in
		// the frame.
		int x = new String(badPackage, StandardCharsets.ISO_8859_1).indexOf('X');
		badPackage[x] = 'Y'; // content changed after the checksum was made

		device.send(GatewayStandIn.frame(registration));
		device.send(badPackage);
		device.send(GatewayStandIn.frame(data));

		// The registration arrives first; the corrupted package in between must not appear.
		TopicData first = got.poll(10, TimeUnit.SECONDS);
		assertEquals("OW/7001/RG", first.strTopic);
		assertEquals(registration, first.objTpData);
		TopicData second = got.poll(5, TimeUnit.SECONDS);
		assertEquals("OW/7001/G", second.strTopic);
		assertEquals(data, second.objTpData);
		// Half a second of silence shows the corrupted package was never published.
		assertNull(got.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void connectionClosedByTheGatewayIsNoticedAndReconnected() throws Exception {
		BlockingQueue<TopicData> got = new LinkedBlockingQueue<TopicData>();
		TopicReceiver receiver = new TopicReceiver(got::add);
		receiver.registerTopic("OW/7002/*");
		String before = "{\"CellType\":\"OW\",\"CID\":\"7002\",\"Event\":\"G\",\"CData\":{\"v\":1}}";
		String after = "{\"CellType\":\"OW\",\"CID\":\"7002\",\"Event\":\"G\",\"CData\":{\"v\":2}}";
		device.send(GatewayStandIn.frame(before));
		// Proves the first connection works before the gateway is closed.
		assertEquals(before, got.poll(10, TimeUnit.SECONDS).objTpData);
		Thread.sleep(500); // registration and first heartbeat sent

		// Ends the connection from the gateway side, which the client has to notice by itself.
		device.close();
		Thread.sleep(1000); // the port is free once the stand-in's accept thread has ended
		// The field is replaced, so any test that runs afterwards uses the new gateway.
		device = new GatewayStandIn(PORT);
		// the check thread looks every 20 s; without noticing the close, only the second failed heartbeat reconnects
		for (int i = 0; i < 300 && device.clientCount() == 0; i++) {
			Thread.sleep(100);
		}
		// The loop above waits up to 300 × 100 ms, that is 30 s, for the client to connect again.
		assertEquals(1, device.clientCount());
		device.send(GatewayStandIn.frame(after));
		// Data sent after the reconnect still reaches the bus, exactly once.
		assertEquals(after, got.poll(10, TimeUnit.SECONDS).objTpData);
		assertNull(got.poll(500, TimeUnit.MILLISECONDS));
	}
}
