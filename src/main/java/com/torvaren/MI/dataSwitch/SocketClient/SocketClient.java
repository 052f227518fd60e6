/*
 * Keeps one TCP connection to a gateway host and port alive and repairs it from a background
 * thread. The constructor starts a watcher that checks every 2 seconds: while the socket is
 * missing or closed it reconnects, and once an open socket follows a failure it calls the
 * listener's connected callback, then sends the heartbeat bytes every 20 seconds. connect and
 * sendData synchronize on the instance, while receiveData blocks on the stream that connect
 * opened. When receiveData closes the socket on end of stream, the watcher picks up the reconnect.
 * setSocketChange must be called before the watcher first reaches a callback.
 */
package com.torvaren.MI.dataSwitch.SocketClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

public class SocketClient {
	private Socket m_Socket = null;
	private String m_strServerIP = "";
	private int m_nServerPort = 0;
	private InputStream dataIn = null;
	private SocketChange scFunction = null;
	/**
	 * Sent unchanged by the watcher every 20 seconds while connected; null or empty turns the
	 * heartbeat off.
	 */
	private byte[] bHeartBeatData = null;
	public SocketClient(String serverIp,int nServerPort){
		m_strServerIP = serverIp;
		m_nServerPort = nServerPort;
		initCheckConnectThread();
	}
	
	public void setHeartBeatData(byte[] data){
		bHeartBeatData = data;
	}
	
	private void initCheckConnectThread(){
		
		Thread checkTh = new Thread(new Runnable(){
			@Override
			public void run() {
				// Counts reconnect attempts and heartbeat failures since the last good connection;
				// the first pass always reconnects because the socket starts null, so a later pass
				// with an open socket fires connected once and resets the count.
				int nError = 0;
				for (;;){
					try {
						
						if ((nError>0)&&(m_Socket!=null)&&(!m_Socket.isClosed())){
							nError = 0;
							scFunction.connected();
						}
						if ((m_Socket == null)||(m_Socket.isClosed())){
							reconnect();
							nError ++;
							
						}else{
							try {
								if ((bHeartBeatData!=null)&&(bHeartBeatData.length > 0)){
									sendData(bHeartBeatData);
								}
								
							} catch (IOException e) {
								e.printStackTrace();
								nError ++;
								reconnect();
								scFunction.connectClose();
								bHeartBeatData = null;
							}
							// Skips the 2-second sleep at the bottom, so a healthy connection is
							// checked every 20 seconds.
							Thread.sleep(20000);
							continue;
						}
							
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
			}
			
		});
		
		checkTh.start();
	}
	
	/**
	 * The old socket is closed first; otherwise connect would still see it as connected and open
	 * and return early without a new socket.
	 */
	private void reconnect(){
		try {
			if (m_Socket!=null){
				m_Socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		connect();
	}
	
	/**
	 * Returns true without any change when the current socket is usable. Otherwise it opens a new
	 * socket with a 1 MiB receive buffer, Nagle off and keepalive on, and repoints dataIn. If the
	 * Socket constructor throws, m_Socket keeps its old value and the method returns false.
	 */
	public synchronized boolean connect(){
		try {
			if ((m_Socket!=null)&&m_Socket.isConnected()&&(!m_Socket.isClosed())){
				System.out.println("connected@@@");
				return true;
			}
			else{
				System.out.println(m_strServerIP+":"+m_nServerPort);
				m_Socket = new Socket(m_strServerIP,m_nServerPort);				
				m_Socket.setReceiveBufferSize(1024*1024);
				System.out.println("ReceiveBufferSize:"+m_Socket.getReceiveBufferSize());
				m_Socket.setTcpNoDelay(true);
				m_Socket.setKeepAlive(true);
				dataIn = m_Socket.getInputStream();
			}
			return true;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * A Java socket keeps reporting isConnected after it is closed, so isClosed has to be checked
	 * first.
	 */
	public boolean isConnect(){
		if (m_Socket == null){
			return false;
		}
		if (m_Socket.isClosed()){
			return false;
		}
		return m_Socket.isConnected();
	}
	
	
	public synchronized boolean sendData(byte[] data) throws IOException{
		if (data == null){
			return false;
		}
		// Makes one connect attempt when disconnected and reports failure as false, not as an
		// exception.
		if (!isConnect() && !connect()){
			return false;
		}
		
		OutputStream dataOut = null;
		try {
			dataOut = m_Socket.getOutputStream();
			dataOut.write(data, 0, data.length);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}	
		return true;
	}
	
	/**
	 * Reads into a buffer of at least 1024 bytes, or larger if more bytes are already available,
	 * and returns a copy trimmed to the bytes read. It returns null before the first connect, on
	 * an IOException, or on end of stream.
	 */
	public byte[] receiveData(){
		if (dataIn != null){
			try {
				   byte[] buffer = new byte[Math.max(dataIn.available(),1024)];
				   int nRead = dataIn.read(buffer);//阻塞到有数据或连接断开
				   if (nRead < 0){
					   m_Socket.close();//网关已断开，检查线程重连
					   return null;
				   }
				   return Arrays.copyOf(buffer, nRead);	
			   } catch (IOException e) {
				   e.printStackTrace();
			   }
		}
		return null;
	}
	
	public void setSocketChange(SocketChange sc){
		scFunction = sc;
	}
	
	/**
	 * Callbacks invoked from the watcher thread, not from the caller's thread.
	 */
	interface SocketChange{
		void connectClose();
		void connected();
	}
}
