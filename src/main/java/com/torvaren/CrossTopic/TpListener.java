package com.torvaren.CrossTopic;

/**
 * 订阅主题监听器
 * 
 */

public interface TpListener {
	
	/**
	 * 订阅消息的监听方法
	 * @param strTopic
	 * @param strData
	 */
	void onEvent(String strTopic, String strData) ;

	/**
	 * 主题队列中有待取数据时的监听方法
	 * @param tc
	 */
	void onPEvent(TpCursor tc);

	/**
	 * 错误监听方法
	 * @param e
	 */
	void onError(Exception e);
	
	/**
	 * 初始化完成监听方法
	 */

	void onInitFinished();

}
