/*
 * Buffers publish requests in a queue and sends them in batches from one background thread.
 * getInstance lazily creates the singleton and starts that thread. rPub only appends to the queue
 * under writeLock. The thread drains the whole queue into a list and hands it to
 * PublishTopics.rPub; on failure it puts the batch back at the front and retries after a pause.
 * main starts counting in PublishTopics and enqueues 1000 copies of a sample message.
 */
package com.torvaren.Test;

import com.torvaren.CrossTopic.PublishTopics;
import com.torvaren.msgQueue.DataTransfer.TopicData;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class PublishThreadExample {
	/**
	 * Shared between rPub callers and the publish thread, and accessed only while holding
	 * writeLock.
	 */
	private static LinkedList<TopicData> 	writeQueue = new LinkedList<TopicData>(); 
	private Object 						writeLock = new Object(); 
	private static Logger log = Logger.getLogger(PublishThreadExample.class);
	private static PublishThreadExample instance = null;
	
	private PublishThreadExample() {
	}
	
	public static synchronized PublishThreadExample getInstance() {
		if(instance == null) {
			instance = new PublishThreadExample();
			// Started inside the synchronized getInstance, and the constructor is private, so only
			// one publish thread is ever created.
			instance.startupPublish();
		}
		return instance;
	}
	
	/**
	 * 启动发布线程
	 */
	private void startupPublish() {
		// When created from main the thread is not a daemon, and since rPubInfo never returns, the
		// JVM keeps running after main finishes.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				rPubInfo();
			}
		}).start();
	}
	
	/**
	 * 启动发布测试
	 */
	public void startupCount() {
		PublishTopics.startCount();
	}
	
	public void rPub(String channelNo,String context) {
		synchronized (writeLock) {
			writeQueue.add(new TopicData(channelNo, context));	
		}
	}
	
	/**
	 * 发布队列中的信息
	 */
	private void rPubInfo() {
		List<TopicData> dataList = null;
		while(true) {
			try {
				boolean bEmpty;
				synchronized (writeLock) {
					// Only the check happens under the lock; the 500 ms sleep runs outside it so
					// producers are never blocked meanwhile.
					bEmpty = writeQueue.size() <= 0;
				}
				if(bEmpty) {
					writeSleep();	
				}else {
					dataList = new ArrayList<TopicData>();
					synchronized (writeLock) {
						TopicData dataMsg = null;
						// Takes everything queued so far as one batch, e.g. 100 messages added
						// during a sleep go out in a single rPub call.
						while((dataMsg = writeQueue.poll()) != null) {
							dataList.add(dataMsg);
						}
					}
					PublishTopics pubTd=PublishTopics.getInstance();
					if(!pubTd.rPub(dataList)) {
						log.error("发布数据失败，稍后重发");
						synchronized (writeLock) {
							// Reinserted at index 0 so the failed batch is sent before anything
							// added meanwhile, which keeps the original order.
							writeQueue.addAll(0, dataList);
						}
						writeSleep();
					}
				}
			} catch (Exception e) {
				// Exceptions are only logged, and the loop goes on to its next pass.
				log.error("发布数据失败，" + e.getMessage());
			}			
		}
	}
	
	private void writeSleep() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) throws Exception {
		PublishThreadExample publish=PublishThreadExample.getInstance();
		String msgData="{\"Cmd\": 33,\"Cmd_desc\": \"0x21\",\"Event\": \"GATHER_INFO\",\"TimeSpan\": \"2016-01-22 16:57:45.311\",\"D_type\": \"JSON\",\"C_Type\": \"Front\",\"AREA_ID\":\"ZZZZZ861001\",\"CHNL_NO\":\"ZZZZZ861001KKA02\",\"I_E_TYPE\":\"E\",\"SEQ_NO\":\"05621601221657162697\",\"Data\": {\"CAR\":{\"VE_NAME\":\"\",\"CAR_EC_NO\":\"\",\"CAR_EC_NO2\":\"\",\"VE_CUSTOMS_NO\":\"\",\"VE_WT\":\"\"},\"CIMCESEAL\":{\"CIMC_ESEALDATA\":\"\"},\"CONTA\":{\"CIVE_NAME\":\"\",\"CONTA_NUM\":\"\",\"CONTA_RECO\":\"\",\"CONTA_ID_F\":\"\",\"CONTA_ID_B\":\"\"},\"IC\":{\"DR_IC_NO\":\"0900072015\",\"IC_NO\":\"\",\"IC_SEQUENCE\":\"\",\"IC_VEHICLE_NO\":\"\",\"IC_BUSI_MESS\":\"\",\"IC_VEHICLE_TYPE\":\"\",\"IC_ISSUE_TIME\":\"\",\"IC_VALID_TIME\":\"\",\"IC_WEIGHT_INFO\":\"\",\"IC_GOODS_WT\":\"\",\"IC_TRANS_MODE\":\"\",\"TOTAL_AMOUNT\":\"\",\"TRANSFER_DATA\":\"\",\"IS_DIRECT\":\"\",\"TIANKEDATA\":\"\",\"HUADONGDATA\":\"\",\"CIQ_IC_TYPE\":\"\",\"GOODSICTEMPNO\":\"\",\"IC_BILL_NO\":\"\",\"IC_CONTA_ID\":\"\",\"IC_CO_CUSTOMS_NO\":\"\",\"IC_DR_CUSTOMS_NO\":\"\",\"IC_ESEAL_ID\":\"\",\"IC_GROSS_WT\":\"\",\"IC_VE_CUSTOMS_NO\":\"\",\"IC_VE_NAME\":\"\"},\"PIC\":{\"PICNAME\":\"\"},\"SEAL\":{\"ESEAL_ID\":\"\"},\"VENOIDENTIFY\":{\"VIVE_NAME\":\"\",\"VePICNAME1\":\"\",\"VePICNAME2\":\"\"},\"WEIGHT\":{\"GROSS_WT\":\"\"},\"YTTMVideoCard\":{\"BVEHICLENO\":\"\",\"CVEHICLENO\":\"\",\"FVEHICLENO\":\"\"},\"CHNL_TYPE\":\"\",\"FILE_TIME\":\"\",\"GATHER_FLAG\":\"\",\"USERID\":\"\",\"YWTYPE\":\"\"}}";
		publish.startupCount();

		// Because i%100==0 at 0, 100, ..., 900, main makes ten one-second pauses, the first right
		// after the first message.
		for(int i=0;i<1000;i++){
			publish.rPub("whp/test/01",msgData);
			if(i%100==0){
				Thread.sleep(1000);
			}
		}
		// Printed once enqueuing ends, not once the background thread has sent everything.
		System.out.println("发布完成！");
	 }
}
