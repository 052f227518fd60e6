/*
 * Holds the three values Gson reads from a message; JSON keys must match the field names exactly,
 * and an absent key leaves an empty segment in the topic.
 */
package com.torvaren.MI.dataSwitch.SocketClient;

public class GatherTopic {
	private String CellType = "";
	private String CID = "";
	private String Event = "";
	public String getCellType() {
		return CellType;
	}
	public void setCellType(String cellType) {
		CellType = cellType;
	}
	public String getCID() {
		return CID;
	}
	public void setCID(String cID) {
		CID = cID;
	}
	public String getEvent() {
		return Event;
	}
	public void setEvent(String event) {
		Event = event;
	}
}
