/*
 * Stand-in for the gateway device (hardware, not rebuilt): a TCP server on
 * 127.0.0.1 at the configured gatewayPort (port as optional argument). Each
 * JSON line read from standard input is sent to every connected client as one
 * data package, framed as SocketClientGE decodes it:
 *   7e | d0 03 | length (2 bytes, big-endian) | 10 bytes | content | XOR checksum | 7e
 * with 7d sent as 7d 01 and 7e as 7d 02 between the marks. What a client sends
 * (registration, heartbeat) is printed in hex. It keeps running when its input ends.
 */
package gateway;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.torvaren.msgQueue.config.Configuration;

public class GatewayStandIn {
	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	private final ServerSocket server;

	public GatewayStandIn(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket client = server.accept();
					clients.add(client);
					System.out.println("client connected: " + client.getRemoteSocketAddress());
					new Thread(() -> printReceived(client)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		accept.start();
	}

	private void printReceived(Socket client) {
		try (InputStream in = client.getInputStream()) {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				StringBuilder hex = new StringBuilder("received:");
				for (int i = 0; i < n; i++) {
					hex.append(String.format(" %02x", buffer[i]));
				}
				System.out.println(hex);
			}
		} catch (IOException e) {
			// connection closed
		}
		clients.remove(client);
	}

	/** Frames one JSON text as a data package. */
	public static byte[] frame(String json) {
		byte[] content = json.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(0xd0);
		body.write(0x03);
		body.write(content.length >> 8);
		body.write(content.length);
		body.write(new byte[10], 0, 10);
		body.write(content, 0, content.length);
		byte sum = 0;
		for (byte b : body.toByteArray()) {
			sum ^= b;
		}
		body.write(sum);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x7e);
		for (byte b : body.toByteArray()) {
			if (b == 0x7d || b == 0x7e) {
				out.write(0x7d);
				out.write(b == 0x7d ? 0x01 : 0x02);
			} else {
				out.write(b);
			}
		}
		out.write(0x7e);
		return out.toByteArray();
	}

	public void send(byte[] data) {
		for (Socket client : clients) {
			try {
				OutputStream out = client.getOutputStream();
				out.write(data);
				out.flush();
			} catch (IOException e) {
				clients.remove(client);
			}
		}
	}

	public int clientCount() {
		return clients.size();
	}

	public void close() throws IOException {
		server.close();
		for (Socket client : clients) {
			client.close();
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0])
				: Integer.parseInt(Configuration.getInstance().getValue("gatewayPort"));
		GatewayStandIn gateway = new GatewayStandIn(port);
		System.out.println("gateway stand-in listening on 127.0.0.1:" + port + ", one JSON package a line");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().length() > 0) {
				gateway.send(frame(line.trim()));
				System.out.println("sent to " + gateway.clientCount() + " client(s): " + line.trim());
			}
		}
	}
}
