package com.torvaren.msgQueue.DataTransfer;

import java.util.Comparator;

public class ComparatorThreadChache implements Comparator{

	@Override
	public int compare(Object arg0, Object arg1) {
		Transfer.DistributeThread dt1 = (Transfer.DistributeThread)arg0;
		Transfer.DistributeThread dt2 = (Transfer.DistributeThread)arg1;
		int flag = 0;
		if (dt1.getChacheSize() > dt2.getChacheSize()) {
			flag = 1;
		} else {
			flag = -1;
		}

		return flag;
	}

}
