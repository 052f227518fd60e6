/*
 * Parses a JSON string with Gson into a GatherTopic and joins its CellType, CID and Event values
 * with slashes, so {"CellType":"A","CID":"7","Event":"up"} gives "A/7/up".
 */
package com.torvaren.MI.dataSwitch.SocketClient;

import com.google.gson.Gson;

import org.apache.log4j.Logger;

public class DefaultGatherTopicMaker implements BaseGatherTopicMaker{
	static Logger log = Logger.getLogger(DefaultGatherTopicMaker.class);

	@Override
	public String makeTopic(String strJsonData) {
		Gson gson = new Gson();
		String strTopic = "";
		GatherTopic gatherInfo = null;
		try {
			gatherInfo = gson.fromJson(strJsonData, GatherTopic.class);
			strTopic = gatherInfo.getCellType()+"/"+gatherInfo.getCID()+"/"+gatherInfo.getEvent();
		} catch (Exception e) {
			log.error("strJsonData:"+strJsonData);
				// Any failure, including a null parse result that throws on the getter call, logs
				// the input and returns the literal "error".
				return "error";
		}
		return strTopic;
	}

}
