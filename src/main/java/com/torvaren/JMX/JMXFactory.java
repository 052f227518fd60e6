/*
 * Registers an object with the JVM's platform MBean server under the name
 * com.torvaren.JMX:type=<name>.
 */
package com.torvaren.JMX;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * 把监控对象注册到平台 MBeanServer
 */
public class JMXFactory {
	static Logger log = Logger.getLogger(JMXFactory.class);

	public static void registBean(Object bean, String name) {
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			server.registerMBean(bean, new ObjectName("com.torvaren.JMX:type=" + name));
		} catch (Exception e) {
			// Any failure, such as a duplicate name or an object that is not a valid MBean, is
			// only logged.
			log.error("registBean " + name + " error:" + e);
		}
	}
}
