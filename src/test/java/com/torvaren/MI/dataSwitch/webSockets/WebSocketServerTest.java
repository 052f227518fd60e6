/*
 * Runs WebSocketServer inside an embedded Jetty server on localhost and talks to it through Client
 * endpoints that send JSON requests and queue every text reply. The tests expect a session
 * registered for wildcard topics to get what another session publishes, logging out or closing to
 * stop delivery, a heartbeat to be echoed, and non-JSON to be answered with "error". The static
 * server and uri are set once by start, before any Client connects, and every test shares them.
 */
package com.torvaren.MI.dataSwitch.webSockets;

import static com.torvaren.TestSupport.await;
import static org.junit.Assert.assertEquals;

import com.torvaren.msgQueue.DataTransfer.ParallelDataTransfer;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.websocket.javax.server.config.JavaxWebSocketServletContainerInitializer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WebSocketServerTest {
	static Server server;
	static URI uri;

	@BeforeClass
	public static void start() throws Exception {
		server = new Server();
		// No port is set, so the connector binds a free one chosen by the system, and uri reads it
		// back after start.
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		server.setHandler(context);
		// Registers WebSocketServer as a javax endpoint on the context, so the path in uri has to
		// match the one that endpoint declares.
		JavaxWebSocketServletContainerInitializer.configure(context,
				(servletContext, container) -> container.addEndpoint(WebSocketServer.class));
		server.start();
		uri = URI.create("ws://localhost:" + connector.getLocalPort() + "/websocketServer");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static class Client extends Endpoint {
		final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		Session session;

		Client() throws Exception {
			ContainerProvider.getWebSocketContainer().connectToServer(this, ClientEndpointConfig.Builder.create().build(), uri);
		}

		@Override
		public void onOpen(Session session, EndpointConfig config) {
			this.session = session;
			// Every text frame goes into got, whether it is an echoed heartbeat or a delivered
			// topic, so next returns them in arrival order.
			session.addMessageHandler(String.class, got::add);
		}

		String next() throws InterruptedException {
			return got.poll(5, TimeUnit.SECONDS);
		}

		/** Sends and, with a heartbeat after it, waits until the server has handled it. */
		void call(String message) throws Exception {
			session.getBasicRemote().sendText(message);
			session.getBasicRemote().sendText("h");
			assertEquals("h", next());
		}

		void topics(String function, String topics) throws Exception {
			call("{\"function\":\"" + function + "\",\"data\":{\"Topics\":[" + topics + "]}}");
		}

		void publish(String topic, String data) throws Exception {
			// Topic and data are spliced in without escaping, so they must not contain quotes or
			// backslashes.
			call("{\"function\":\"publishTopic\",\"data\":{\"strTopic\":\"" + topic + "\",\"objTpData\":\"" + data + "\"}}");
		}
	}

	@Test
	public void registeredSessionReceivesWhatAnotherPublishes() throws Exception {
		Client a = new Client();
		Client b = new Client();
		a.topics("registerTopics", "\"WT/*/G\",\"C_VEHICLE_LOCATION/*\"");
		b.publish("WT/123/G", "hello");
		assertEquals("{\"strTopic\":\"WT/123/G\",\"objTpData\":\"hello\"}", a.next());
		b.publish("WT/123/RG", "not registered");
		b.publish("C_VEHICLE_LOCATION/9", "car");
		assertEquals("{\"strTopic\":\"C_VEHICLE_LOCATION/9\",\"objTpData\":\"car\"}", a.next());
	}

	@Test
	public void logOutAndCloseStopDelivery() throws Exception {
		Client a = new Client();
		Client b = new Client();
		a.topics("registerTopics", "\"LO/*\",\"LO2/*\"");
		a.topics("logOutTopics", "\"LO/*\"");
		b.publish("LO/1", "after logout");
		b.publish("LO2/1", "still registered");
		assertEquals("{\"strTopic\":\"LO2/1\",\"objTpData\":\"still registered\"}", a.next());

		a.session.close();
		await("topics logged out", () -> ParallelDataTransfer.getTransferInstance().topics().stream()
				.noneMatch(t -> t.strTopic.startsWith("LO2/")));
	}

	@Test
	public void heartbeatIsEchoedAndMalformedMessagesAnsweredError() throws Exception {
		Client a = new Client();
		a.session.getBasicRemote().sendText("x");
		assertEquals("x", a.next());
		a.session.getBasicRemote().sendText("not json");
		assertEquals("error", a.next());
	}
}
