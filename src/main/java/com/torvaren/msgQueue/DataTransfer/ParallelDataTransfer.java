/*
 * Holds one shared static Transfer and hands it out through getTransferInstance.
 */
package com.torvaren.msgQueue.DataTransfer;

import org.apache.log4j.Logger;

public class ParallelDataTransfer {
	
	/**
	 * 数据Transfer管理
	 */
	/**
	 * transfer
	 */
	private static Transfer mTransfer = new Transfer();
	/**
	 * log管理
	 */
	static Logger log = Logger.getLogger(ParallelDataTransfer.class);
	/**
	 * 获取数据Transfer
	 * @return
	 */
	public static Transfer getTransferInstance()
	{
		// If the field is null, a new Transfer is created and warnings are logged, so the caller
		// gets an instance instead of null.
		if(mTransfer == null)
		{
			log.warn("Transfer getTransferInstance error!!!!");
			log.warn("new Transfer()!!");
			mTransfer = new Transfer();
		}
		return mTransfer;
	}

}
