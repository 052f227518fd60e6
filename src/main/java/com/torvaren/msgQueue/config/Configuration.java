/*
 * Loads config.properties from the classpath once into a lazily created singleton and answers
 * lookups by key.
 */
package com.torvaren.msgQueue.config;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 读取 classpath 中的 config.properties
 */
public class Configuration {
	private static Configuration instance = null;
	private Properties properties = new Properties();
	static Logger log = Logger.getLogger(Configuration.class);

	private Configuration() {
		try (InputStream in = Configuration.class.getClassLoader().getResourceAsStream("config.properties")) {
			// A missing file or a read error is only logged, so getValue then returns null for
			// settings that were not loaded.
			if (in != null) {
				properties.load(in);
			} else {
				log.error("config.properties not found in classpath");
			}
		} catch (Exception e) {
			log.error("read config.properties error:" + e.getMessage());
		}
	}

	/**
	 * Synchronized so that concurrent first calls construct only one instance, and the file is
	 * never reread after that.
	 */
	public static synchronized Configuration getInstance() {
		if (instance == null) {
			instance = new Configuration();
		}
		return instance;
	}

	/**
	 * 取配置项的值，没有该项时返回null
	 */
	public String getValue(String key) {
		return properties.getProperty(key);
	}
}
