/*
 * Serializable per-topic summary (topic, receive count, names) that toString renders as JSON via
 * Gson.
 */
package com.torvaren.msgQueue.DataTransfer;

import com.google.gson.Gson;

import java.util.ArrayList;

public class AllTopicInfo implements java.io.Serializable {
	public String strTopic;
	public int nReceiveNum;
	public ArrayList<String> names;
	/**
	 * Non-null defaults keep all three fields present in the Gson output.
	 */
	public AllTopicInfo(){
		strTopic = "";
		nReceiveNum = 0;
		names = new ArrayList<String>(); 
	}
	@Override
	public String toString(){
		Gson gs = new Gson();
		return gs.toJson(this);
	}
}
