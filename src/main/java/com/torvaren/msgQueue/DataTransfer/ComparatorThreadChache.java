/*
 * Orders distribution threads by ascending queue length, so sorting with it puts the least loaded
 * thread first.
 */
package com.torvaren.msgQueue.DataTransfer;

import java.util.Comparator;

public class ComparatorThreadChache implements Comparator<Transfer.DistributeThread>{

	@Override
	public int compare(Transfer.DistributeThread dt1, Transfer.DistributeThread dt2) {
		int flag = 0;
		if (dt1.getChacheSize() > dt2.getChacheSize()) {
			flag = 1;
		} else {
			flag = -1;
		}

		return flag;
	}

}
