/*
 * Holds one RedisToMongoDB instance, created whenever a SaveHistoryData is constructed.
 */
package com.torvaren.MI.dataSwitch.historyData;

public class SaveHistoryData {
	private RedisToMongoDB R2M = null;
	public SaveHistoryData(){
		R2M=new RedisToMongoDB();
	}
}
