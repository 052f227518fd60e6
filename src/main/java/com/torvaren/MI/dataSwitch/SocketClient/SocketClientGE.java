/*
 * Receives framed packets from the gateway connection and turns valid data packets into published
 * topics. On each connection the connected callback starts a socketThread, which reads raw chunks
 * and queues them to ParseRawDataThread. That thread cuts frames between 0x7e markers and hands
 * each one to the parsePackgeThread with the shortest queue. The parse thread unescapes the frame
 * and checks the header, ID, length, XOR checksum and end marker, then publishes through
 * TopicReceiver. Each queue is a LinkedList guarded by its own lock object; adds notify, and
 * takers use timed waits.
 */
package com.torvaren.MI.dataSwitch.SocketClient;

import com.torvaren.msgQueue.Bundle.TopicListener;
import com.torvaren.msgQueue.Bundle.TopicReceiver;
import com.torvaren.msgQueue.DataTransfer.TopicData;
import com.torvaren.msgQueue.config.Configuration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

public class SocketClientGE implements TopicListener,SocketClient.SocketChange {

	private SocketClient socketClient = null;
	private TopicReceiver tpReceive = null;
	/**
	 * Holds a single parse thread, added in the constructor; getIdleThread reorders this list in
	 * place.
	 */
	private ArrayList<parsePackgeThread> listParseDataThread = new ArrayList();
	private ComparatorThreadChache comparator = new ComparatorThreadChache();
	private ParseRawDataThread parseRawDataThread;
	private socketThread receiveThread = null;

	public SocketClientGE() {
		tpReceive = new TopicReceiver(this);
		listParseDataThread.add(new parsePackgeThread("parsePackgeThread"));
		initSocket();
	}

	public static void main(String[] args) {
		SocketClientGE scTest = new SocketClientGE();
		String ss = "{\"CellType\": \"OW\",\"CID\":\"123\",\"Event\":\"G\",\"FROM\":\"Gid123\",\"TO\":\"11\",\"QNO\":\"001\",\"QOS\":\"0\",\"ENCODE\":\"ENCODEtype\",\"TimeStamp\": \"2014-02-14\",\"CData\": {}}";
		scTest.makeTopic(ss);
		for (;;){
			try {
				Thread.sleep(1*1000);
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void TopicPerformed(TopicData tpData) {
		
	}
	
	/**
	 * The gateway address comes from Configuration keys gateWayIp and gatewayPort. If the port
	 * value is not a decimal integer, parseInt throws and construction fails.
	 */
	private void initSocket(){
		Configuration rc = Configuration.getInstance();
		
		String strGateWayIp = rc.getValue("gateWayIp");
		
		String strGateWayPort = rc.getValue("gatewayPort");		
		int nGateWayPort = Integer.parseInt(strGateWayPort);
		socketClient = new SocketClient(strGateWayIp,nGateWayPort);
		socketClient.setSocketChange(this);
		parseRawDataThread = new ParseRawDataThread( "parseRawDataThread");
	}
	
	/**
	 * Installs a fixed 15-byte frame, delimited by 0x7e, as the heartbeat; the parse thread calls
	 * it when a c0 08 packet arrives.
	 */
	private void setHeartBeatData(){
			byte[] bs = new byte[15];			
			bs[0] = 0x7e;
			bs[1] = (byte)0xc0;
			bs[2] = 0x09;
			bs[8] = 0x11;
			bs[9] = 0x11;
			bs[10] = 0x11;
			bs[11] = 0x69;
			bs[12] = (byte)0xaf;
			bs[13] = 0x1e;
			bs[14] = 0x7e;
			socketClient.setHeartBeatData(bs);
	}
	
	/**
	 * Wraps a 14-byte body with its XOR checksum between 0x7e markers. The frame is sent only if
	 * the socket is connected, but it is always installed as the heartbeat, so the watcher keeps
	 * resending it every 20 seconds.
	 */
	private void sendRegistData(){
		byte[] registData = new byte[14];
		registData[0] = (byte)0xc0;
		registData[3] = 0x02;
		registData[7] = 0x11;
		registData[8] = 0x11;
		registData[9] = 0x11;
		registData[11] = 0x01;
		registData[12] = 0x12;
		registData[13] = 0x14;
		byte sum = checkSum(registData);
		
		System.out.println("sum Right");
		// 1 start marker + 14 body + 1 checksum + 1 end marker = 17 bytes.
		byte[] sendBytes = new byte[1+registData.length+1+1];
		sendBytes[0] = 0x7e;
		System.arraycopy(registData, 0, sendBytes, 1, registData.length);
		sendBytes[1+registData.length] = sum;
		sendBytes[1+registData.length+1] = 0x7e;
		
		if (socketClient.isConnect()){
			try {
				socketClient.sendData(sendBytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		socketClient.setHeartBeatData(sendBytes);
	}
	
	/**
	 * Sorts by queue size, ascending, and returns the first thread. The raw-data thread calls this
	 * once per frame.
	 */
	public parsePackgeThread getIdleThread(){
		Collections.sort(listParseDataThread, comparator);		
		return listParseDataThread.get(0);
	}
	
	/**
	 * XOR of every byte, for example {0x12, 0x14} gives 0x06; an empty array gives 0. Only the low
	 * 8 bits are kept.
	 */
	private byte checkSum(byte[] b){
		int nLength = b.length;
		int bCheckSum = 0;
		for (int i = 0; i < nLength; i++)   
		{
			bCheckSum = (byte)((bCheckSum^b[i])&0xff);
		}

		return (byte)(bCheckSum&0xff);
	}
	
	public String  makeTopic(String json){
		return MakeGatherTopicFactory.makeGatherTopic(json);
	}
	
	/**
	 * Starts itself in its constructor and consumes its own queue of whole frames, which are still
	 * escaped.
	 */
	public class parsePackgeThread  extends Thread{
		private LinkedList<byte[]> socketDataChache = new LinkedList();
		private Object LockSocketDataChache = new Object();
		/**
		 * Outcome counters updated by run; only OKpackageNum is exposed, through getPackageNum.
		 */
		private int OKpackageNum = 0;
		private int errpackageNum = 0;
		private int lenerrpackageNum = 0;
		private int checksumError = 0;
		private int headerError = 0;
		private int allpackageNum = 0;
		private int endError = 0;
		private int heartBeat = 0;
		public int getPackageNum(){
			return OKpackageNum;
		}
		
		public parsePackgeThread(String name) {			
			super(name);
			this.start();
		}
		
		private void add2SocketDataChache(byte[] bData){
			synchronized (LockSocketDataChache){
				socketDataChache.addLast(bData);
				LockSocketDataChache.notify();
			}
		}
		
		/**
		 * Takes from the head, so frames are parsed in arrival order. pop throws on an empty list,
		 * so run calls this only after seeing a nonzero size.
		 */
		private byte[] getOneSocketData(){
			synchronized (LockSocketDataChache){
				return socketDataChache.pop();
			}
		}
		
		public int getChacheSize(){
			synchronized (LockSocketDataChache){
				return socketDataChache.size();
			}
		}
		
		
		/**
		 * Undoes escaping: 0x7d 0x01 becomes 0x7d+0x01-1 = 0x7d, and 0x7d 0x02 becomes 0x7e. The
		 * buffer's limit is the shortened length j. Frames from the raw thread end in 0x7e, so
		 * b[i+1] is never read past the end.
		 */
		private ByteBuffer Transcoding(byte[] b){
			byte[] bCoding = new byte[b.length];
			int j = 0;
			for (int i=0; i<b.length;i++){
				if ((b[i] == 0x7d) && ((b[i+1]==0x01) || (b[i+1]==0x02))){
					bCoding[j] = (byte)(b[i]+b[i+1]-1);
					i++;
				}else{
					bCoding[j]=b[i];
				}
				j++;
			}
			return ByteBuffer.wrap(bCoding,0,j);
		}
		
		public void run(){
			long time = System.currentTimeMillis();
			for(;;){
				try {
					
					// The size is rechecked around each 3-second wait, so a notify that arrives
					// before wait only delays the frame and does not lose it.
					while (getChacheSize()==0){
						if ((System.currentTimeMillis()-time) >3000){
							time = System.currentTimeMillis();
						}
						synchronized (LockSocketDataChache){
							LockSocketDataChache.wait(3000);
						}
						
					}
					byte[] socketData = getOneSocketData();
					ByteBuffer bf = Transcoding(socketData);
					byte[] MarkHead = new byte[1];
					byte[] bID = new byte[2];
					byte[] bLength = new byte[2];
					byte[] bOtherData = new byte[10];
					byte[] bChecksum = new byte[1];
					byte[] byteTmp = new byte[1];
					// Layout: 0x7e, 2-byte ID, then for data packets a 2-byte big-endian length,
					// 10 further bytes, the content, the checksum and 0x7e.
					bf.get(MarkHead);
					allpackageNum++;
					if (MarkHead[0] == 0x7e){
						bf.get(bID);
						if ((bID[0] ==(byte)0xc0)&&(bID[1]==0x08)){ //set HeartBeat
							setHeartBeatData();
						}
						else if((bID[0] ==(byte)0xc0)&&(bID[1]==0x10)){//server heartBeat
							heartBeat++;
						}
						else if((bID[0] ==(byte)0xd0)&&(bID[1]==0x03)||
								(bID[0] ==(byte)0xd0)&&(bID[1]==0x43)){ //data package
							bf.get(bLength);
							bf.get(bOtherData);
							// Bytes 0x01 0x2c give a length of 256 + 44 = 300.
							int nLength = (bLength[0]<<8);
							nLength += (bLength[1]&0xff);
							byte[] bContent = new byte[nLength];
							// 17 fixed bytes (1 head + 2 ID + 2 length + 10 other + 1 checksum + 1
							// end) leave at most limit-17 bytes for the content.
							if (nLength>(bf.limit()-17)){
								lenerrpackageNum++;
								continue;
							}
							bf.get(bContent);
							bf.get(bChecksum);
							
							// The checksum covers everything between the start marker and the
							// checksum byte: 2 + 2 + 10 + content.
							byte[] bCheckSumData = new byte[nLength+14];
							System.arraycopy(bID, 0, bCheckSumData, 0, bID.length);
							System.arraycopy(bLength, 0, bCheckSumData, bID.length, bLength.length);
							System.arraycopy(bOtherData, 0, bCheckSumData, bID.length+bLength.length, bOtherData.length);
							System.arraycopy(bContent, 0, bCheckSumData, bID.length+bLength.length+bOtherData.length, bContent.length);
							byte sum = checkSum(bCheckSumData);
							if (sum == bChecksum[0]){
								bf.get(byteTmp);
								if (byteTmp[0] == 0x7e){
									OKpackageNum++;
									// Decodes the content with the platform default charset.
									String strContent = new String(bContent);
									String strTopic = makeTopic(strContent);
									TopicData tpData = new TopicData(strTopic,strContent);
									tpReceive.publishTopic(tpData);
								}else{
									endError++;
									System.out.println("package error!!!");
								}
							}else{
								checksumError++;
							}
						}
					}else{
						headerError++;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Reassembles the byte stream into frames delimited by 0x7e, carrying unfinished bytes across
	 * chunks.
	 */
	public class ParseRawDataThread extends Thread {
		private LinkedList<byte[]> RawDataChache = new LinkedList();
		private Object LockRawDataChache = new Object();
		public ParseRawDataThread(String name) {			
			super(name);
			this.start();
		}
		
		private void add2RawDataChache(byte[] bData){
			synchronized (LockRawDataChache){
				RawDataChache.addLast(bData);
				LockRawDataChache.notify();
			}
		}
		
		private byte[] getOneRawData(){
			synchronized (LockRawDataChache){
				return RawDataChache.pop();
			}
		}
		
		public int getChacheSize(){
			synchronized (LockRawDataChache){
				return RawDataChache.size();
			}
		}
		
		public void wait4Notify(){
			synchronized (LockRawDataChache){				
				try {
					LockRawDataChache.wait(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		public void run(){
			int nOriginPackageNum = 0;
			int nAllRecByte = 0;
			// The tail of the previous buffer, from its last frame start, is prepended to the next
			// chunk.
			byte[] bLastData = null;
			long lTime = System.currentTimeMillis();
			for(;;){
				try {
					int nPackageHead = -1;
					int nPackageEnd = -1;
					byte[] bufferByte = null;
					if (System.currentTimeMillis() - lTime > 3000){
						lTime = System.currentTimeMillis();
						System.out.println("recByteLength:"+nAllRecByte);
						System.out.println("nOriginPackageNum:"+nOriginPackageNum);								
					}
					// A timed wait can end with nothing queued, so the size is checked again
					// before popping.
					if (getChacheSize() == 0){
						wait4Notify();
						if (getChacheSize() ==0){
							continue;
						}	
					}	
						byte[] recByte = getOneRawData();
						
						nAllRecByte += recByte.length;
						
						if ((bLastData!=null)&&(bLastData.length>0)){
							bufferByte = new byte[recByte.length+bLastData.length];
							System.arraycopy(bLastData, 0, bufferByte, 0, bLastData.length);
							System.arraycopy(recByte, 0, bufferByte, bLastData.length, recByte.length);
						}else{
							bufferByte = recByte;
						}
						int nChacheLen =bufferByte.length; 
						// The first 0x7e opens a frame. A later 0x7e at least 14 bytes on closes
						// it; a closer one becomes the new start. For example, markers at 0 and 5
						// move the start to 5, and a marker at 20 then yields a 16-byte frame from
						// 5 to 20.
						for(int i=0;i<nChacheLen;i++){
							if (bufferByte[i] != (byte)0x7e){
								continue;
							}
							else if(nPackageHead == -1){
								nPackageHead = i;
							}
							else if(nPackageEnd == -1){
								nPackageEnd = i;
								if ((nPackageEnd - nPackageHead)<14){
									nPackageEnd = -1;
									nPackageHead = i;
								}
							}
							if ((nPackageHead != -1)&&(nPackageEnd != -1)){
								nOriginPackageNum++;
								int nPkgLen = nPackageEnd-nPackageHead+1;
								byte[] onePackage = new byte[nPkgLen];
								System.arraycopy(bufferByte, nPackageHead, onePackage, 0, nPkgLen);
								add2PackageChache(onePackage);
								// The end marker becomes the next start. Frames sharing one
								// delimiter therefore work, and a separate leading 0x7e right
								// after it simply moves the start forward.
								nPackageHead = i;
								nPackageEnd = -1;
							}
						}
						
						// After the scan only an open start can remain, since each end is cleared
						// once it is used. A 30-byte buffer with a frame at 0..16 keeps bytes
						// 16..29; a buffer with no 0x7e is dropped entirely.
						if ((nPackageHead!=-1)&&(nPackageEnd==-1)){//last
							int nLastLen = nChacheLen - nPackageHead;
							if (nLastLen > 0){
								bLastData = new byte[nLastLen];
								System.arraycopy(bufferByte, nPackageHead, bLastData, 0, nLastLen);
							}
						}else{
							bLastData = null;
						}
						
					
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	private void add2PackageChache(byte[] b){
		getIdleThread().add2SocketDataChache(b);
	}
	
	/**
	 * Sums the valid-packet counts across all parse threads.
	 */
	public void checkPackageNum(){
		int sum = 0;
		for (int i=0;i<listParseDataThread.size();i++){
			sum += listParseDataThread.get(i).getPackageNum();
		}
		System.out.println("PackageNum:"+sum);
	}
	/**
	 * Starts itself at maximum priority and opens ./packages.log, replacing its contents. It then
	 * reads from the socket until the connection drops.
	 */
	public class socketThread extends  Thread {
		private int nreceiveDataErr = 0;
		FileOutputStream fos = null;
		public socketThread(String name){
			super(name);
			try {
				fos = new FileOutputStream(new File("./packages.log"));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			this.setPriority(MAX_PRIORITY);
			this.start();
		}
		public void writeFile(byte[] b){
			try {
				for (int i=0; i < b.length;i++){
					// Each byte is written as unpadded hex with no separator, so 0x0a becomes "a"
					// and 0x7e becomes "7e".
					fos.write(Integer.toHexString(b[i]&0xff).getBytes());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		public void run(){
			try{
				for (;;){
					byte[] recByte = socketClient.receiveData();
					
			        // An empty read while the socket is still up is retried after 10 ms. Once the
			        // socket is down the thread ends, and the next connected callback starts a new
			        // one.
			        if ((recByte == null)||(recByte.length == 0)){
			        	Thread.sleep(10);
			        	if (!socketClient.isConnect()){
			        		break;
			        	}
			        	else {
			        		continue;
			        	}	           
			        }
			        parseRawDataThread.add2RawDataChache(recByte);
		       }	
		   	   
			 } catch (Exception e) {

				   e.printStackTrace();
				   try {
					Thread.sleep(3000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			   } finally {
				   try {
					   if (fos != null){
						   fos.close();
					   }
				   } catch (IOException e) {
					   e.printStackTrace();
				   }
			   }
		}

	}
	public void connectClose(){
		
	}

	/**
	 * Runs on the watcher thread after each successful reconnect and sends the registration again
	 * every time.
	 */
	@Override
	public void connected() {
		if ((receiveThread == null)||(!receiveThread.isAlive())){//原接收线程仍在时由它读取新连接
			receiveThread = new socketThread("socketReceiveThread");
		}
		sendRegistData();
	}

}
