/*
 * Wraps one data string, starting empty, behind a getter and setter pair.
 */
package com.torvaren.MI.dataSwitch.webSockets;

public class Topics
{
	private String data;  
    
    public Topics() {  
        data = "";  
    } 
    public String getdata() {  
        return data;  
    }  
    public void setdata(String data) {  
        this.data = data;  
    }  
      
}
