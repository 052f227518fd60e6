/*
 * When the web application starts, the servlet container calls contextInitialized, which
 * constructs four module objects in a fixed order: SocketClientGE, CellRelations, SaveHistoryData,
 * then SubcriberToWebsocketExample.
 */
package com.torvaren.MI.dataSwitch;

import com.torvaren.MI.CellRelations.CellRelations;
import com.torvaren.MI.dataSwitch.SocketClient.SocketClientGE;
import com.torvaren.MI.dataSwitch.historyData.SaveHistoryData;
import com.torvaren.Test.SubcriberToWebsocketExample;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.apache.log4j.Logger;

/**
 * 数据交换启动：与 WebSocketServer 同一JVM中启动各模块，使其数据进入主题总线
 */
@WebListener
public class DataSwitchStartup implements ServletContextListener {
	static Logger log = Logger.getLogger(DataSwitchStartup.class);

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		log.info("start SocketClientGE");
		// No reference to these instances is kept, so nothing here can stop them later.
		new SocketClientGE();
		log.info("start CellRelations");
		new CellRelations();
		log.info("start SaveHistoryData");
		new SaveHistoryData();
		log.info("start SubcriberToWebsocketExample");
		new SubcriberToWebsocketExample();
	}

	/**
	 * Shutdown does nothing, so the modules started above are not stopped here.
	 */
	@Override
	public void contextDestroyed(ServletContextEvent sce) {
	}
}
