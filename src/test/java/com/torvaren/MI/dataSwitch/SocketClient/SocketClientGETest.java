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

import org.junit.Test;

import gateway.GatewayStandIn;

public class SocketClientGETest {

	@Test
	public void gatewayPackagesReachTheBusAndBadChecksumsAreDropped() throws Exception {
		GatewayStandIn device = new GatewayStandIn(Integer.parseInt(Configuration.getInstance().getValue("gatewayPort")));
		BlockingQueue<TopicData> got = new LinkedBlockingQueue<TopicData>();
		TopicReceiver receiver = new TopicReceiver(got::add);
		receiver.registerTopic("OW/7001/*");

		new SocketClientGE();
		await("client connected", () -> device.clientCount() == 1);

		String registration = "{\"CellType\":\"OW\",\"CID\":\"7001\",\"Event\":\"RG\",\"CData\":{\"version\":1}}";
		String bad = "{\"CellType\":\"OW\",\"CID\":\"7001\",\"Event\":\"G\",\"CData\":{\"v\":\"X\"}}";
		String data = "{\"CellType\":\"OW\",\"CID\":\"7001\",\"Event\":\"G\",\"CData\":{\"v\":\"a~b}\"}}";
		byte[] badPackage = GatewayStandIn.frame(bad);
		int x = new String(badPackage, StandardCharsets.ISO_8859_1).indexOf('X');
		badPackage[x] = 'Y'; // content changed after the checksum was made

		device.send(GatewayStandIn.frame(registration));
		device.send(badPackage);
		device.send(GatewayStandIn.frame(data));

		TopicData first = got.poll(10, TimeUnit.SECONDS);
		assertEquals("OW/7001/RG", first.strTopic);
		assertEquals(registration, first.objTpData);
		TopicData second = got.poll(5, TimeUnit.SECONDS);
		assertEquals("OW/7001/G", second.strTopic);
		assertEquals(data, second.objTpData);
		assertNull(got.poll(500, TimeUnit.MILLISECONDS));
		device.close();
	}
}
