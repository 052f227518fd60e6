/*
 * Bridges browser WebSocket clients to a topic message bus: each connection gets its own endpoint
 * instance, and onOpen gives it a TopicReceiver. Incoming text frames are routed by their
 * "function" field to subscribe, unsubscribe or publish. Data for subscribed topics comes back
 * through TopicPerformed, is turned into JSON with Gson and pushed over the connection's session.
 * The instance keeps its own list of subscribed topics so that onClose can unsubscribe all of
 * them. A static set of live endpoints and a synchronized counter track how many connections are
 * open.
 */
package com.torvaren.MI.dataSwitch.webSockets;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.torvaren.msgQueue.Bundle.TopicListener;
import com.torvaren.msgQueue.Bundle.TopicReceiver;
import com.torvaren.msgQueue.DataTransfer.TopicData;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.log4j.Logger;

@ServerEndpoint("/websocketServer")
public class WebSocketServer implements TopicListener{
	/**
	 * Created per connection in onOpen and null until then, so every message handler relies on
	 * onOpen having run first.
	 */
	private TopicReceiver 		tpReceive = null;
	/**
	 * Topics this connection has subscribed, in arrival order and possibly with duplicates;
	 * logOutAllTopic releases them when the connection closes.
	 */
	ArrayList<String>			lRegistedTopic = new ArrayList<String>();
	private boolean 			bClosed = false;
	static Logger log = Logger.getLogger(WebSocketServer.class);	
	//静态变量，用来记录当前在线连接数
	private static int onlineCount = 0;
	//concurrent包的线程安全Set，用来存放每个客户端对应的WebSocketServer对象。
	private static CopyOnWriteArraySet<WebSocketServer> webSocketSet = new CopyOnWriteArraySet<WebSocketServer>();
	
	//与某个客户端的连接会话，需要通过它来给客户端发送数据
	private Session session;
    /**
     * 接收订阅的数据并推送
     */
	@Override
	public void TopicPerformed(TopicData tpData) {
		Gson gson = new Gson();
		String strTpData = gson.toJson(tpData);
		// Runs on whichever thread the TopicReceiver delivers on; a failed send is only printed,
		// so that piece of data is lost for this client.
		try {
			sendMessage(strTpData);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
	
    /**
     * 注册订阅
     * @param strJsonData
     */
    private void registerTopics(String strJsonData) {
		log.info("hashCode:" + this.hashCode() + ",registerTopics");
		// A parse failure throws IllegalArgumentException before anything is registered, and
		// onMessage turns it into an "error" reply.
		ArrayList<String> listTopics = getTopicsFromJson(strJsonData);
		tpReceive.registerTopics(listTopics);
		// Recorded only after the receiver accepts them, so logOutAllTopic can undo exactly these
		// on close.
		lRegistedTopic.addAll(listTopics);
	}
	
    /**
     * 获取订阅主题
     * @param strJson
     * @return
     */
	private ArrayList<String> getTopicsFromJson(String strJson){
		// Stays empty when data holds no Topics array, e.g.
		// {"function":"registerTopics","data":{}} yields [].
		ArrayList<String> listTopic = new ArrayList<String>();
		try {
			JsonReader reader = new JsonReader(new StringReader(strJson));
			String tagName = "";
			// Expected shape is {"function":...,"data":{"Topics":["a","b"],...}}; other keys at
			// either level are skipped.
			reader.beginObject();
			while (reader.hasNext()) {
				tagName = reader.nextName();
				if (tagName.equals("function")) {					
					log.info(reader.nextString());
				} else if (tagName.equals("data")) {
					reader.beginObject();
					while (reader.hasNext()) {
						tagName = reader.nextName();
						if (tagName.equals("Topics")) {
							Gson gson = new Gson();
							listTopic = gson.fromJson(reader, new TypeToken<ArrayList<String>>() {}.getType());  
							// Returns as soon as Topics is read, without consuming the rest of the
							// document, so keys after Topics are never checked.
							return listTopic;
						}else {
							reader.skipValue();
						}
					}
					reader.endObject();
				}  else {
					reader.skipValue();
				}
			}
			reader.endObject(); 
		}catch (Exception e) {
			// Any reader or Gson error, such as a non-object root or a non-string array item, is
			// wrapped together with the raw JSON.
			throw new IllegalArgumentException("topics json error:" + strJson, e);
		}
		return listTopic;
	}
	
	/**
	 * 注销订阅
	 * @param strJsonData
	 */
	private void logOutTopics(String strJsonData) {
		log.info("hashCode:" + this.hashCode() + ",logOutTopics");
		ArrayList<String> listTopics = getTopicsFromJson(strJsonData);
		tpReceive.logOutTopics(listTopics);
		// Removes every matching entry, not just the first: with lRegistedTopic [a,b,a] and
		// listTopics [a], both a's go and [b] remains; the j-- keeps the index on the element that
		// shifted into the removed slot.
		for (int i = 0; i < listTopics.size(); i++) {
			for (int j = 0; j < lRegistedTopic.size(); j++) {
				if (listTopics.get(i).equals(lRegistedTopic.get(j))) {
					lRegistedTopic.remove(j);
					j--;
				}
			}
		}
	}
	
	/**
	 * 注销全部订阅
	 */
	private void logOutAllTopic() {
		Gson gs = new Gson();
		log.info("webSocket logOutAllTopic:" + gs.toJson(lRegistedTopic));
		tpReceive.logOutTopics(lRegistedTopic);
		lRegistedTopic.clear();
	}
	
	/**
     * 发布主题
     * @param strJsonData
     */
	private void publishTopic(String strJsonData) {
		log.info("publishTopic=====" + strJsonData);
		TopicData tpData = makeTopicByJson(strJsonData);
		tpReceive.publishTopic(tpData);
	}
	
	/**
	 * Reads the data object of {"function":...,"data":{...}} into a JSTopicData, then wraps its
	 * strTopic and objTpData in a TopicData; parse errors become IllegalArgumentException carrying
	 * the raw JSON.
	 */
	private TopicData makeTopicByJson(String strJson) {
		JSTopicData		jsTopicData = null;		
		try {
			JsonReader reader = new JsonReader(new StringReader(strJson));
			String tagName = "";
			reader.beginObject();
			while (reader.hasNext()) {
				tagName = reader.nextName();
				if (tagName.equals("function")) {					
					log.info(reader.nextString());
				} else if (tagName.equals("data")) {
					Gson gson = new Gson();
					// If data appears more than once, the last occurrence wins.
					jsTopicData = gson.fromJson(reader, JSTopicData.class);
				} else {
					reader.skipValue();
				}
			}
			reader.endObject(); 
		}catch (Exception e) {
			throw new IllegalArgumentException("topic json error:" + strJson, e);
		}
		TopicData tpData = new TopicData(jsTopicData.strTopic, jsTopicData.objTpData);
		return tpData;
	}
	
    /**
     * 连接建立成功调用的方法
     * @param session  可选的参数。session为与某个客户端的连接会话，需要通过它来给客户端发送数据
     */
    @OnOpen
    public void onOpen(Session session){
        // Assigned before the TopicReceiver is created, because that receiver calls back into
        // TopicPerformed, which sends through this session.
        this.session = session;
        webSocketSet.add(this);     //加入set中
        addOnlineCount();           //在线数加1
        // 初始化订阅通道
        tpReceive = new TopicReceiver(this);
        bClosed = false;
    }
 
    /**
     * 连接关闭调用的方法
     */
    @OnClose
    public void onClose(){
    	// Unsubscribes everything this connection registered before the endpoint leaves the shared
    	// set.
    	logOutAllTopic();
    	log.info("webSocket onClose:" + this.hashCode());
        webSocketSet.remove(this);  //从set中删除
        subOnlineCount();           //在线数减1
        bClosed = true;
    }
    
    /**
     * 发送消息
     * @param msg
     * @throws IOException
     */
    public void sendMessage(String msg) throws IOException{
    	session.getBasicRemote().sendText(msg);
    }
 
    /**
     * 收到客户端消息后调用的方法
     * @param message 客户端发送过来的消息
     * @param session 可选的参数
     */
    @OnMessage
    public void onMessage(String message, Session session) {
    	try {
    		// Messages of zero or one character are treated as heartbeats and echoed back
    		// unchanged, e.g. "p" comes back as "p".
    		if(message.length() <= 1) {
    			log.info("hashCode:" + this.hashCode() + ",browser heartbeat!");
    			sendMessage(message);
    			return ;
    		}
    		Gson gson = new Gson();
    		log.info("receive data=" + message);
    		// Parsed here only to read function; the chosen handler parses the full message again
    		// itself.
    		FrontJson objData = gson.fromJson(message, FrontJson.class); 
    		String strMethod = objData.getfunction();
    		// Matching ignores case; any other function value is dropped with no reply.
    		if (strMethod.equalsIgnoreCase("registerTopics")) {
    			// 订阅消息
    			registerTopics(message);
			} else if (strMethod.equalsIgnoreCase("logOutTopics")) {
				// 注销订阅
				logOutTopics(message);
			} else if (strMethod.equalsIgnoreCase("publishTopic")) {
				// 发布数据
				publishTopic(message);
			}    		
    	}catch (Exception e) {
    		// Any failure while parsing or handling, including a message with no function field,
    		// is logged and answered with the plain text error.
    		log.error("hashCode:" + this.hashCode() + ",message error:" + message, e);
    		String strError = "error";
    		try {
				sendMessage(strError);
			} catch (IOException e1) {
				log.error("hashCode:" + this.hashCode() + ",send error failed", e1);
			}
		}
    	
    }
 
    /**
     * 发生错误时调用
     * @param session
     * @param error
     */
    @OnError
    public void onError(Session session, Throwable error){
    	log.info("发生错误");
        error.printStackTrace();
    }

 
    public static synchronized int getOnlineCount() {
        return onlineCount;
    }
 
    public static synchronized void addOnlineCount() {
        WebSocketServer.onlineCount++;
        log.info("有新连接加入，当前在线人数为"+getOnlineCount());
    }
 
    public static synchronized void subOnlineCount() {
        // Keeps the count from going below zero when a close has no matching open.
        if (WebSocketServer.onlineCount >= 1)
        {
            WebSocketServer.onlineCount--;
        }
        log.info("有连接退出，当前在线人数为"+getOnlineCount());
    }
}
