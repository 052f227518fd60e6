/*
 * Publishes messages to Redis channels through one shared PubClient, wrapping every payload as
 * JSON with a type field and the data. The singleton starts a background watchdog once. The
 * watchdog pings the connection every 10 seconds, records the connection state and rebuilds the
 * client after failures. When counting is switched on, every rPub path adds to a static counter.
 * The counter resets on reaching 10000 or, through the watchdog, after 30 seconds without a
 * publish. Publish methods do not throw; a failure closes the connection, attempts a reconnect and
 * returns false.
 */
package com.torvaren.CrossTopic;

import com.google.gson.Gson;
import com.torvaren.msgQueue.DataTransfer.TopicData;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PublishTopics {

	private static Logger log = Logger.getLogger(PublishTopics.class);
	private PubClient pubClient = null;
	private static PublishTopics instance = null;
	private boolean bConnected = false;
	/**
	 * Static and checked under lockObj, so at most one watchdog thread is started per process.
	 */
	private static boolean isStartupConnectThread = false;
	private static Object lockObj = new Object();

	
	private static boolean countFlag=false;
	private static int iPublishCount=0;
	/**
	 * Time of the last counted publish, read by the watchdog to decide when the counter has been
	 * idle for 30 seconds.
	 */
	private static long lMillSeconds=0;

	/**
	 * A failed connection leaves pubClient null and bConnected false.
	 */
	private PublishTopics() {
		try {
			pubClient = new PubClient();
			bConnected = true;
		} catch (Exception e) {
			log.info("ht发布订阅服务器，连接失败：" + e.getMessage());
			bConnected = false;
		}
	}

	public static synchronized PublishTopics getInstance() {
		if (instance == null) {
			instance = new PublishTopics();
			instance.startupConnectThread();

		}
		return instance;
	}

	private void startupConnectThread() {
		synchronized (lockObj) {
			if (isStartupConnectThread == true) {
				return;
			}

			isStartupConnectThread = true;
		}

		// watchdog: checks the connection every 10s and reconnects on failure
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The first check runs 10 seconds after startup.
					Thread.sleep(10000);
				} catch (Exception e) {
				}
				while (true) {
					try {

						boolean bCon = JedisUtil.getInstance().isConnected(pubClient.getJedis());
						
						if(bCon){
							if (bConnected == false){
								log.info("***********成功连接  上 ht发布订阅服务器！************");
							}
							bConnected = true;								
						}else{
							throw new Exception("无法连接");
						}

						// Example: with counting on and a last publish at time t, the first check
						// at or after t plus 30000 ms clears the counter.
						if((countFlag)&&(iPublishCount>=1)){
							if (System.currentTimeMillis() - lMillSeconds >= 30000) {
								clearCount();
								lMillSeconds = System.currentTimeMillis();
							}
						}

						Thread.sleep(10000);
					} catch (Exception e) {
						log.info("无法连接ht发布订阅服务器！");
						// After a failed check the connection is closed and rebuilt, and the next
						// check follows after 3 seconds instead of 10.
						bConnected = false;
						closeJedis();
						reConnect();
						try {
							Thread.sleep(3000);
						} catch (Exception e1) {
						}
					}
				}

			}

		}).start();
	}

	public boolean rPub(String strTopic, String strData) {
		// Publishers lock on the client object so their calls do not interleave on its single
		// connection.
		synchronized (pubClient) {
			try {
				TopicJson tj=new TopicJson();
				tj.settType("Publish");
				tj.settData(strData);
				Gson gs=new Gson();
				String message=gs.toJson(tj);
				
				pubClient.pub(strTopic, message);
				
				
				if (countFlag) {					
					iPublishCount++;
					lMillSeconds = System.currentTimeMillis();
					// The integer division reaches 1 once the count is 10000, e.g. 10000 / 10000 =
					// 1 clears it while 9999 / 10000 = 0 does not.
					if (iPublishCount / 10000 >= 1) {
						clearCount();						
						return true;
					}																
				}
			   
				
				return true;
			} catch (Exception e) {
				closeJedis();
				reConnect();
				e.printStackTrace();
				return false;
			}
		}
	}

	public boolean rPub(List<TopicData> topicDataAry) {

		synchronized (pubClient) {
			try {
				List<TopicData> alTopData = new ArrayList<TopicData>();

				for (TopicData modData : topicDataAry) {
					String msg = modData.objTpData.toString();

					TopicJson tj = new TopicJson();
					tj.settType("Publish");
					tj.settData(msg);
					Gson gs = new Gson();
					String jsMsg = gs.toJson(tj);

					// Each entry keeps its topic, but its payload is replaced by the JSON envelope
					// before the batch is sent.
					alTopData.add(new TopicData(modData.strTopic, jsMsg));
				}

				int iNum = pubClient.pub(alTopData);
											
				if (countFlag) {					
					iPublishCount=iNum+iPublishCount;
					lMillSeconds = System.currentTimeMillis();
										
					if (iPublishCount / 10000 >= 1) {
						clearCount();
						return true;											
					}									
				}

				return true;
			} catch (Exception e) {
				closeJedis();
				reConnect();
				e.printStackTrace();
				return false;
			}
		}
	}

	public boolean rPub(String strTopic, String[] strContentAry) {

		if (strContentAry == null)
			return false;

		synchronized (pubClient) {
			try {
				String[] topDataAry = new String[strContentAry.length];

				for (int i = 0; i < strContentAry.length; i++) {
					TopicJson tj = new TopicJson();
					tj.settType("Publish");
					tj.settData(strContentAry[i]);
					Gson gs = new Gson();
					String message = gs.toJson(tj);
					topDataAry[i] = message;
				}
				
				// icount is the publish count reported by PubClient for this batch, so the counter
				// grows by that amount.
				int icount = pubClient.pub(strTopic, topDataAry);
				if (countFlag) {					
					iPublishCount += icount;
					lMillSeconds = System.currentTimeMillis();
					if (iPublishCount / 10000 >= 1) {
						clearCount();
						return true;					
					}																		
				}

				return true;
			} catch (Exception e) {
				closeJedis();
				reConnect();
				e.printStackTrace();
				return false;
			}
		}
	}

	public boolean pPub(String strTopic, String strData) {

		synchronized (pubClient) {
			try {
				
				TopicJson tj = new TopicJson();
				tj.settType("PPPublish");
				tj.settData(strTopic);
				
				// The data goes onto a Redis list named after the topic, and the channel message
				// carries only a PPPublish notice with the topic name. This push uses the raw
				// connection without the reconnect check that pub performs.
				pubClient.getJedis().rpush(strTopic, strData);
				
				Gson gs = new Gson();
				String message = gs.toJson(tj);
				pubClient.pub(strTopic, message);
				
				return true;
			} catch (Exception e) {
				closeJedis();
				reConnect();
				e.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * Synchronized on the class like the other static counter methods; it logs the total before
	 * setting it to 0.
	 */
	public static synchronized void clearCount() {
		log.info("已发布" + iPublishCount + "条信息,重新计数！");
		iPublishCount =0;
	}
	
	public static synchronized long getPublishCount() {
		return iPublishCount;
	}
	
	public static synchronized void startCount() {
		countFlag = true;
	}
	
	public boolean getConnectFlag() {

		return bConnected;
	}

	private void closeJedis() {
		JedisUtil jedisUtil = JedisUtil.getInstance();
		if (pubClient != null)
			jedisUtil.closeJedis(pubClient.getJedis());
	}

	/**
	 * A new client is made only when the current one is missing or disconnected; if that fails the
	 * old client stays, and the next failure or watchdog check tries again.
	 */
	private void reConnect() {
		if ((pubClient == null || pubClient.getJedis() == null)
				|| !pubClient.getJedis().isConnected()) {
			try {
				pubClient = new PubClient();
			} catch (Exception e) {
			}
		}
	}
}
