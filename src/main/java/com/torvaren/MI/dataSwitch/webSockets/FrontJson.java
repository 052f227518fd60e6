/*
 * Bean holding one function string, set to empty at construction so the getter returns non-null
 * until changed.
 */
package com.torvaren.MI.dataSwitch.webSockets;

public class FrontJson
{
	private String function;  
  
    public FrontJson() {  
        function = "";  
    } 
    public String getfunction() {  
        return function;  
    }  
    public void setfunction(String function) {  
        this.function = function;  
    }  
      
}
