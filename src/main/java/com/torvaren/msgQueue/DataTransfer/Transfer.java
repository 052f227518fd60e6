/*
 * Routes published messages to subscribed receivers through a pool of distribution threads, and
 * exposes topic and backlog figures through JMX. publishTopic sorts the pool by queue length and
 * appends the message to the shortest queue. That thread pops the message, expands its
 * slash-separated topic into wildcard patterns and calls receiveTopic on every receiver registered
 * under any pattern. mapReceiver maps each exact topic or pattern string to its receivers and is
 * used only under lockReceiver. The pool list is sorted and read under lockDataChache.
 */
package com.torvaren.msgQueue.DataTransfer;

import com.torvaren.JMX.JMXFactory;
import com.torvaren.msgQueue.Bundle.TopicReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

public class Transfer implements TransferMBean{

	/**
	 * 订阅注册管理 Map<topic,TopicReceiver>
	 */
	private Map<String, ArrayList<TopicReceiver>> mapReceiver = new HashMap<String, ArrayList<TopicReceiver>>();
	/**
	 * 接收者lock
	 */
	private Object lockReceiver = new Object();
	/**
	 * 分发线程列表lock
	 */
	private Object lockDataChache = new Object();

	/**
	 * DistributeThread分发线程
	 */
	private ArrayList<DistributeThread> listDistributeThread = new ArrayList<DistributeThread>();
	private ComparatorThreadChache comparator = null;
	/**
	 * log管理
	 */
	static Logger log = Logger.getLogger(TransferMBean.class);

	public Transfer() {
		comparator = new ComparatorThreadChache();
		// The pool holds a single thread. It is started here, before the object is registered as
		// an MBean under the name "Transfer".
		int nThreadNum = 1;
		for (int i = 0; i < nThreadNum; i++) {
			DistributeThread distributeThread = new DistributeThread();
			this.listDistributeThread.add(distributeThread);
			distributeThread.start();
		}
		JMXFactory.registBean(this, "Transfer");

	}

	/**
	 * 注册订阅
	 */

	public boolean registerTopic(String strTopic,
			TopicReceiver receiver) {
		boolean bRet = false;
		// 加锁
		synchronized (lockReceiver) {
			ArrayList<TopicReceiver> listReceiver = mapReceiver
					.get(strTopic);

			int nSize = 0;
			if (listReceiver != null)
				nSize = listReceiver.size();
			// A receiver already present for this topic, compared by identity, is rejected with a
			// warning and false. Otherwise it is appended, or a new list is created for a topic
			// with no receivers yet.
			if (nSize > 0) {
				for (int i = 0; i < nSize; i++) {
					if (receiver == listReceiver.get(i)) {
						// 发现重复注册
						String strLog = "listReceiver find a same topicReceive:"
								+ strTopic;
						log.warn(strLog);
						return false;
					}
				}
				listReceiver.add(receiver);
				mapReceiver.put(strTopic, listReceiver);
				bRet = true;
			} else {
				// new list and add info
				ArrayList<TopicReceiver> listReceiv = new ArrayList<TopicReceiver>();
				listReceiv.add(receiver);
				mapReceiver.put(strTopic, listReceiv);
				bRet = true;
			}
		}
		return bRet;
	}

	/**
	 * 注销订阅
	 */
	public boolean logOutTopic(String strTopic,
			TopicReceiver receiver) {
		boolean bRet = false;
		// 加锁
		synchronized (lockReceiver) {
			ArrayList<TopicReceiver> listReceiver = mapReceiver
					.get(strTopic);

			int nSize = 0;
			if (listReceiver != null)
				nSize = listReceiver.size();
			if (nSize > 0) {
				int i = 0;
				for (i = 0; i < nSize; i++) {
					if (receiver == listReceiver.get(i)) {
						// 找到对应的注册
						listReceiver.remove(i);
						break;
					}
				}
				// i equals nSize only when the loop ran to the end without a match. After a
				// removal the map entry is dropped once its list is empty, so no topic is left
				// with zero receivers.
				if (nSize == i) {
					// 没有发现注册
					return false;
				}
				bRet = true;
				// 重新赋值
				if (listReceiver.size() > 0) {
					mapReceiver.put(strTopic, listReceiver);
				} else {
					// 清空，删除对应的即可
					mapReceiver.remove(strTopic);
				}

			} else {
				// 列表为空 直接返回
				return bRet;
			}
		}
		return bRet;
	}

	/**
	 * 接收发送
	 */
	public void publishTopic(TopicData topic) {
		// 找到最闲的thread插入
		DistributeThread idleThread = this.getIdleThread();

		// 加锁
		idleThread.addData(topic);

	}

	/**
	 * 最闲的Thread
	 * 
	 * @return
	 */
	private DistributeThread getIdleThread() {
		// Sorting reads each thread's current queue size. The sizes can change right after the
		// lock is released, so the chosen thread reflects a snapshot.
		synchronized (lockDataChache) {
			Collections.sort(listDistributeThread, this.comparator);
			return listDistributeThread.get(0);
		}
	}

	/**
	 * 数据分发线程
	 */
	public class DistributeThread extends Thread {
		private LinkedList<TopicData> topicList = new LinkedList<TopicData>();
		private Object lockData = new Object();

		@Override
		public void run() {
			while (true) {
				try {
					int nlistTopicChacheSize = 0;
					TopicData tpData = null;
					// 得到data
					synchronized (lockData) {
						nlistTopicChacheSize = topicList.size();
						if (nlistTopicChacheSize == 0) {
							try {
								lockData.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						// The size is rechecked after a wait, since a wake-up may still find the
						// list empty. In that case continue restarts the loop.
						if (topicList.size() > 0) {
							// 从list中取出
							tpData = topicList.pop();
						} else {
							continue;
						}
					}

					if (tpData == null) {
						continue;
					}

					// Delivery runs outside lockData so addData is not blocked while receivers are
					// called. The list returned is newly built, so registrations that change
					// meanwhile do not alter this loop.
					ArrayList<TopicReceiver> listReceiver = getReceiverByTopic(tpData.strTopic);

					if (listReceiver != null) {
						int nlistSize = listReceiver.size();
						for (int i = 0; i < nlistSize; i++) {
							listReceiver.get(i).receiveTopic(tpData);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public int getChacheSize() {
			int size = 0;
			synchronized (lockData) {
				size = this.topicList.size();
			}
			return size;
		}

		public void addData(TopicData topic) {
			synchronized (lockData) {
				this.topicList.addLast(topic);
				lockData.notify();
			}
		}
	}

	/**
	 * 从数据获取到订阅监听
	 * 
	 * @param strTopic
	 */

	private ArrayList<TopicReceiver> getReceiverByTopic(
			String strTopic) {
		ArrayList<TopicReceiver> listReceiver = new ArrayList<TopicReceiver>();

		String[] sTopicInfo = getTopicInfo(strTopic);

		// 每一位对应一段主题，置位的段替换为通配符"*"
		ArrayList<String[]> allMatchTopic = new ArrayList<String[]>();
		int nCnt = sTopicInfo.length;
		int nBit = -1 >>> (32 - nCnt);
		for (int i = 1; i <= nBit; i++) {
			String[] str = sTopicInfo.clone();
			for (int j = 0; j < nCnt; j++) {
				// Shifting bit j into the sign position and then arithmetic-shifting right by 31
				// gives -1 exactly when bit j of i is set.
				if (((i << (31 - j)) >> 31) == -1) {
					str[j] = "*";
				}
			}
			allMatchTopic.add(str);
		}
		allMatchTopic.add(sTopicInfo);

		synchronized (lockReceiver) {
			int nTopicLength = sTopicInfo.length;

			for (int i = 0; i < allMatchTopic.size(); i++) {
				String topic = "";
				for (int j = 0; j < nTopicLength; j++) {
					topic = topic + allMatchTopic.get(i)[j];
					if (j != nTopicLength - 1) {
						topic = topic + "/";
					}

				}
				ArrayList<TopicReceiver> list = mapReceiver
						.get(topic);

				if (null != list && list.size() > 0) {
					// A receiver registered under several matching patterns is added once per
					// pattern, so it receives the message that many times.
					listReceiver.addAll(list);
				}

			}

			return listReceiver;
		}

	}

	public static void main(String[] args) {
		Transfer t = new Transfer();
		t.getReceiverByTopic("123/456/789");
	}

	/**
	 * 获取主题信息
	 * 
	 * @param strTopic
	 */
	public String[] getTopicInfo(String strTopic) {

		String[] listTopicInfo = strTopic.split("/");

		return listTopicInfo;
	}

	@Override
	public ArrayList<AllTopicInfo> topics() {
		ArrayList<AllTopicInfo> lAllTopicInfo=new ArrayList<AllTopicInfo> ();
		synchronized (lockReceiver) {
			Iterator<Map.Entry<String, ArrayList<TopicReceiver>>> iter = mapReceiver.entrySet().iterator();
			while(iter.hasNext()){
				AllTopicInfo atpInfo=new AllTopicInfo();
				Map.Entry<String, ArrayList<TopicReceiver>> entry = iter.next();
				atpInfo.strTopic=entry.getKey();
				ArrayList<TopicReceiver> tls=entry.getValue();
				atpInfo.nReceiveNum=tls.size();
				for(int i=0;i<atpInfo.nReceiveNum;i++){
					
					atpInfo.names.add(tls.get(i).getListenerName());
				}
				lAllTopicInfo.add(atpInfo);
			}
			return lAllTopicInfo;
		}
	}

	@Override
	public int topicChache() {
		int num=0;
		synchronized (lockDataChache) {
			for(int i=0;i<listDistributeThread.size();i++){
				num += listDistributeThread.get(i).getChacheSize();
			}
			
			
			return num;
		}
	}
}
