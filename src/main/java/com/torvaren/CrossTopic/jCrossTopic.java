/*
 * Wraps Redis publish/subscribe for callers that supply a TpListener. Only the first jCrossTopic
 * ever built starts a background thread. That thread connects the publisher and subscriber
 * clients, then checks the publisher connection every 10 seconds and reconnects after a 3-second
 * pause when the check fails. rPub sends messages wrapped as JSON of type "Publish". pPub appends
 * raw data to a Redis list named after the topic and then publishes a "PPPublish" notice. pSub
 * first hands topics with non-empty lists to onPEvent, then subscribes through rSub. Errors are
 * reported to the listener's onError.
 */
package com.torvaren.CrossTopic;

import com.google.gson.Gson;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

@Deprecated
public class jCrossTopic {
	
	private PubClient pubClient = null;
	private SubClient subClient = null;
	private PrintListener subListener = null;

	private TpListener tpListener = null;
	
	private boolean bConnected = false;
	
	/**
	 * Static, so later instances skip the thread start in initCrossTopic; only the first
	 * constructed instance connects.
	 */
	private static boolean isStartupConnectThread;
	private static Object lockObj = new Object();
	
	static Logger log = Logger.getLogger(jCrossTopic.class);
	
	//统计用
	private static  boolean countFlag = false;
	/**
	 * Publish statistics are shared by all instances and only change after startCount sets
	 * countFlag.
	 */
	private static  int iPublishCount = 0;
	/**
	 * Time in milliseconds of the last counted publish, read by the monitor thread for its
	 * 30-second idle reset.
	 */
	private static  long lMillSeconds = 0;
	
	public jCrossTopic(TpListener listener) {

		tpListener = listener;
		
		initCrossTopic();

	}

	private void initCrossTopic() {
		// The check and the set happen under one lock, so two constructors running at once cannot
		// both start a monitor thread.
		synchronized(lockObj){
			if(isStartupConnectThread)
				return;
			
			isStartupConnectThread = true;
		}

		//连接检测与重连线程，并在30秒无新消息时清空发布计数
		new Thread(new Runnable() {
			@Override
			public void run() {
				connectRedis();
				
				try{
					Thread.sleep(10000);
				}catch(Exception e){
				}	
				
				while (true){        
					try {  
						// test connection
						boolean bCon = JedisUtil.getInstance().isConnected(pubClient.getJedis());    	
						if(!bCon)
						{  	
							throw new Exception("无法连接");			
						}
						else
						{
							if(bConnected == false)
								log.info("***********成功连接  上 ht发布订阅服务器！************");
							bConnected = true;

							// subListener为空，说明还没有连接成功
							if(subListener == null){
								closeJedis("3");
								connectRedis();   							
							}

							//发布统计开启时，每10秒检查一次计数
							if(countFlag && iPublishCount >= 1){
								long cur = System.currentTimeMillis();

								//超过30秒都没有新的消息，把旧的计数清空
								if((cur - lMillSeconds) >= 30000){
									jCrossTopic.clearCount();
									lMillSeconds = System.currentTimeMillis();
								}
							}

							Thread.sleep(10000);
						}   

					} catch (Exception e) {
						log.info("无法连接ht发布订阅服务器！");
						bConnected = false;

						// Flag "1" closes only the publisher connection; reConnect then rebuilds
						// whichever client is no longer connected.
						closeJedis("1");
						//重连
						reConnect();

						try{
							Thread.sleep(3000);
						}catch(Exception ex){
						}
					}
				}				
			}
		}).start();	
	}

	private void connectRedis() {
		try {
			log.info("jCrossTopic try connect to Server!!");
			pubClient = new PubClient();
			subClient = new SubClient();

			// create listener
			subListener = new PrintListener();

			subListener.addTpListenner(tpListener);

			if (tpListener != null)
				tpListener.onInitFinished();

			bConnected = true;

		} catch (Exception e) {
			bConnected = false;

			e.printStackTrace();

			if (tpListener != null){
				tpListener.onError(e);

			}			
			log.error("connect to redis exception!");
		}		
	}

	public void pSub(String[] strTopics) {

		Jedis j = subClient.getJedis();
		// A topic whose list already holds items is offered to the listener as a TpCursor before
		// subscribing, so data queued earlier is not missed.
		for(int i = 0; i < strTopics.length; i++){
			if(j.llen(strTopics[i]) > 0)
				tpListener.onPEvent(new TpCursor(j,strTopics[i]));
		}

		rSub(strTopics);

	}

	public void pSub(String strTopics) {

		Jedis j = subClient.getJedis();

		if(j.llen(strTopics) > 0)
			tpListener.onPEvent(new TpCursor(j,strTopics));

		rSub(strTopics);

	}

	public void rSub(final String... strTopics) {

		// Runs on its own thread so the caller returns at once. On failure the subscriber
		// connection is closed and rebuilt, but only when a listener is set.
		new Thread(new Runnable() {
			@Override
			public void run() {

				subListener.addTopic(strTopics);

				try {
					subClient.sub(subListener,strTopics);
				} catch (Exception e) {
					if (tpListener != null){
						tpListener.onError(e);
						
						//重连
						closeJedis("2");
						reConnect();
					}						
				}
			}
		}).start();

	}

	public boolean rPub(String strTopic, String strData) {

		// Publishes are serialized on the current pubClient object.
		synchronized (pubClient) {
			try{
				
				TopicJson tj =  new TopicJson();
				tj.settType("Publish");
				tj.settData(strData);
				
				Gson gs = new Gson();
				String message = gs.toJson(tj);
				pubClient.pub(strTopic, message);
				
				//是否统计
				if(countFlag){
					iPublishCount++;
					lMillSeconds = System.currentTimeMillis();

					// Integer division: 9999/10000 is 0, while 10000/10000 is 1 and resets the
					// count.
					if((iPublishCount/10000) >= 1){
						clearCount();
					}
				}

				return true;
			}catch(Exception e){
				
				closeJedis("1");
				//重连
				reConnect();
				
				e.printStackTrace();
				
				if (tpListener != null)
					tpListener.onError(e);
				
				return false;
			}
		}
	}

	public boolean rPub(String strTopic, String[] strContentAry) {
		if (strContentAry == null)
			return false;

		synchronized (pubClient) {
			try{
				String[] topDataAry =new String[strContentAry.length];
				for(int i = 0; i < strContentAry.length; i++){
					TopicJson tj =  new TopicJson();
					tj.settType("Publish");
					tj.settData(strContentAry[i]);
					
					Gson gs = new Gson();
					String message = gs.toJson(tj);
					
					topDataAry[i] = message;
				}

				// The count grows by the value pub returns, not by the array length.
				int icount = pubClient.pub(strTopic, topDataAry);

				//是否统计
				if(countFlag){
					iPublishCount += icount;
					lMillSeconds = System.currentTimeMillis();

					if((iPublishCount/10000) >= 1){
						clearCount();
						return true;
					}
				}

				return true;
			}catch(Exception e){
				closeJedis("1");
				//重连
				reConnect();

				e.printStackTrace();
				
				if (tpListener != null)
					tpListener.onError(e);
				
				return false;
			}
		}
	}

	public boolean pPub(String strTopic, String strData) {

		synchronized (pubClient) {

			try{
				TopicJson tj =  new TopicJson();
				tj.settType("PPPublish");
				tj.settData(strTopic);


				// The data goes into the list first. The notice that follows carries the topic
				// name rather than the data, so subscribers fetch the data from the list.
				pubClient.getJedis().rpush(strTopic, strData);
				
				Gson gs = new Gson();
				String message = gs.toJson(tj);
				pubClient.pub(strTopic,message);

				return true;
			}catch(Exception e){
				
				closeJedis("1");
				reConnect();

				e.printStackTrace();
				if (tpListener != null)
					tpListener.onError(e);

				return false;
			}
		}
	}

	public void unsubscribe(String[] channels) {

		if (subListener != null)
			subListener.unsubscribe(channels);

	}

	public void unsubscribe() {

		if (subListener != null)
			subListener.unsubscribe();

	}
	
	public static synchronized void clearCount(){  
	    log.info("已发布"+iPublishCount+"条信息,重新计数！");
	    
	    iPublishCount = 0;  
	}  
	
	public static synchronized long getPublishCount(){  
	    return iPublishCount;
	}  
	
	public static synchronized void startCount(){  
		countFlag = true;
	 }  
	
	public boolean getConnectFlag(){
		return bConnected;
	}
	
	private void closeJedis(String flag){
		JedisUtil jedisUtil = JedisUtil.getInstance(); 
		// Flag "1" closes the publisher connection, "2" the subscriber connection, and any other
		// value or null closes both.
		if(flag!=null && flag.equals("1"))
		{
			if (pubClient != null && pubClient.getJedis() != null)
				jedisUtil.closeJedis(pubClient.getJedis());	
		}else if(flag!=null && flag.equals("2"))
		{
			if (subClient != null && subClient.getJedis() != null)
				jedisUtil.closeJedis(subClient.getJedis());			
		}else{
			if (pubClient != null && pubClient.getJedis() != null)
				jedisUtil.closeJedis(pubClient.getJedis());

			if (subClient != null && subClient.getJedis() != null)
				jedisUtil.closeJedis(subClient.getJedis());
		}	
	}
	
	
	private void reConnect(){
		// Exceptions from building a new PubClient are swallowed, which keeps the old reference.
		// SubClient construction is not wrapped, so its exceptions reach the caller.
		if (pubClient == null || pubClient.getJedis() == null || !pubClient.getJedis().isConnected()) {
			try {	
				pubClient = new PubClient();
			} catch (Exception e) {
			}
		}

		if (subClient == null || subClient.getJedis() == null || !subClient.getJedis().isConnected())
			subClient = new SubClient();
	}
	
}
