/*
 * Lazily creates one shared MongoClient from the mongoIp and mongoPort settings and returns the
 * database named by mongoDBName.
 */
package com.torvaren.MI.MongodbUtils;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.torvaren.msgQueue.config.Configuration;

import org.apache.log4j.Logger;

/**
 * MongoDB 连接，地址与库名取自 config.properties，每个JVM一个 MongoClient
 */
public class MongoUtils {
	private static MongoClient mongoClient = null;
	static Logger log = Logger.getLogger(MongoUtils.class);

	public DB getDB() {
		Configuration config = Configuration.getInstance();
		try {
			// The class lock makes concurrent first calls build only one client.
			synchronized (MongoUtils.class) {
				if (mongoClient == null) {
					mongoClient = new MongoClient(config.getValue("mongoIp"),
							Integer.parseInt(config.getValue("mongoPort")));
				}
			}
			return mongoClient.getDB(config.getValue("mongoDBName"));
		} catch (Exception e) {
			log.error("connect to mongodb error:" + e);
			// Callers get null on any failure, including a missing or non-numeric mongoPort.
			return null;
		}
	}
}
