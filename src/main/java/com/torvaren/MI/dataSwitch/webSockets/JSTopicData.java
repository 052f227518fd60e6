/*
 * Pairs a topic name with its payload string, both starting empty. The fields are public and also
 * reached through getters and setters, so both paths read and write the same values.
 */
package com.torvaren.MI.dataSwitch.webSockets;

public class JSTopicData
{
	public String strTopic;  
	public String objTpData; 
    public JSTopicData() {  
    	strTopic = "";  
    	objTpData = "";  
    } 
    public String getstrTopic() {  
        return strTopic;  
    }  
    public void setstrTopic(String strTopic) {  
        this.strTopic = strTopic;  
    }  
    public String getobjTpData() {  
        return objTpData;  
    }  
    public void setobjTpData(String objTpData) {  
        this.objTpData = objTpData;  
    }  
}
