/*
 * Builds topics by lazily creating a DefaultGatherTopicMaker from its class name on first use,
 * caching it in a static field and passing each request to it.
 */
package com.torvaren.MI.dataSwitch.SocketClient;

import org.apache.log4j.Logger;

public class MakeGatherTopicFactory{
	private static BaseGatherTopicMaker gatherTopicMaker = null;
	private static Class clazz;
	static Logger log = Logger.getLogger(MakeGatherTopicFactory.class);
	
	public static String makeGatherTopic(String strJsonData){
		String strRet = "";
		if (gatherTopicMaker == null){
			try {
				log.info("new gatherTopicMaker!!");
				String strClassName = "com.torvaren.MI.dataSwitch.SocketClient.DefaultGatherTopicMaker";
				ClassLoader loader = MakeGatherTopicFactory.class.getClassLoader();	
				try {
					clazz = loader.loadClass(strClassName);
				} catch (ClassNotFoundException e1) {
					e1.printStackTrace();
				} 
				// If instantiation fails, the cache stays null, so this call returns an empty
				// string and the next call tries again.
				gatherTopicMaker = (BaseGatherTopicMaker)clazz.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		// Without a maker, the initial empty string is returned instead of a topic.
		if (gatherTopicMaker!=null){
			strRet = gatherTopicMaker.makeTopic(strJsonData);
		}
		return strRet;
	}
	
}
