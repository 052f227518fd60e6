/*
 * Orders parse threads by how many packets wait in their queues, smallest first, so sorting puts
 * the least loaded thread at index zero.
 */
package com.torvaren.MI.dataSwitch.SocketClient;

import java.util.Comparator;

public class ComparatorThreadChache implements Comparator<SocketClientGE.parsePackgeThread> {

	@Override
	public int compare(SocketClientGE.parsePackgeThread stu1, SocketClientGE.parsePackgeThread stu2) {
		int flag = 0;
		if(stu1.getChacheSize() > stu2.getChacheSize()){
			flag = 1;
		}else{
			flag = -1;
		}
		return flag;
	}

}
