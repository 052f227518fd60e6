package com.torvaren.MI.dataSwitch.SocketClient;

import java.util.Comparator;

public class ComparatorThreadChache implements Comparator {

	@Override
	public int compare(Object arg0, Object arg1) {
		SocketClientGE.parsePackgeThread stu1 = (SocketClientGE.parsePackgeThread)arg0;
		SocketClientGE.parsePackgeThread stu2 = (SocketClientGE.parsePackgeThread)arg1;
		int flag = 0;
		if(stu1.getChacheSize() > stu2.getChacheSize()){
			flag = 1;
		}else{
			flag = -1;
		}
		return flag;
	}

}
