/*
 * Mutable holder for a topic type and its data, both starting empty rather than null.
 */
package com.torvaren.CrossTopic;

public class TopicJson  {

	String tType="";
	String tData="";

	public String gettType() {
		return tType;
	}

	public void settType(String type) {
		this.tType = type;
	}

	public String gettData() {
		return tData;
	}

	public void settData(String data) {
		this.tData = data;
	}

}
