/*
 * Turns alarm events from gathered sensor messages into time-span records in a MongoDB collection,
 * and answers summary queries over those records. Callers hand messages to addData, and this
 * object's own thread drains that queue. The thread is started by the constructor once the config
 * periods, the database handle and the alarm dictionary are loaded. For each "AE" message the
 * thread routes every device by its type and alarm value: it inserts a record whose start and end
 * both equal the gather time, stretches one bound of a nearby matching record, merges two nearby
 * records, or deletes a short-lived record. The aggregate methods select records that overlap a
 * time window in the given cells and alarm types, and count them by cell, by alarm type or by
 * device.
 */
package com.torvaren.MI.dataSwitch.historyData;

import com.torvaren.MI.MongodbUtils.MongoUtils;
import com.torvaren.msgQueue.config.Configuration;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * There is a single consumer: only run, on this thread, calls getData, so run's size check
 * followed by pop cannot find the buffer emptied in between. Constructing an instance starts the
 * thread, and its loop has no exit condition.
 */
public class AlarmAnalyseEx extends Thread
{
	
	/**
	 * FIFO of incoming messages, guarded by Lock together with its wait/notify signalling; addData
	 * appends at the tail and getData pops from the head.
	 */
	private LinkedList<GatherInfo> gatherBuffer = new LinkedList<GatherInfo>();
	private Object Lock = new Object(); // 互斥锁
	
	private DB db;
	/**
	 * Stays null when the database handle is null. In that case every query made from run throws
	 * NullPointerException, which run's catch logs before moving on to the next message.
	 */
	private DBCollection AlarmDurationAnalysis; //cellId：核心站id; devType:设备类型;devId:设备id; alarmValue:报警类型; StartTime:开始时间;EndTime:结束时间
	private DBCollection AlarmDic; // ALARM_TYPE ALARM_VALUE DESC,字典表
	/**
	 * Field names of the documents in AlarmDurationAnalysis. insertNewData, the find helpers and
	 * all aggregation pipelines share these names, so changing one changes which stored field is
	 * both written and read.
	 */
	private String CELL_ID ="cellId";
	private String CELL_TYPE ="cellType";
	private String DEV_ID = "devId";
	private String DEV_TYPE = "devType";
	private String ALARM_VALUE = "alarmValue";
	private String ALARM_TYPE = "alarmType";
	private String START_TIME = "StartTime";
	private String END_TIME = "EndTime";
	private String DESC = "DESC"; // 报警描述
	/**
	 * AR, PW and TM are compared against a device's devType. AIS, DIS and AES are only written as
	 * alarmType by insertNewData. WTS is matched against the end of devType.
	 */
	private String AR = "AR"; // 红外
	private String PW = "PW"; // 电流
	private String TM = "TM"; // 温度
	private String DIS = "DIS"; // 门禁输出
	private String WAS = "WAS"; // 水位
	private String OWS = "OWS"; // 落水预警
	private String WTS = "WTS"; //水泵事件
	private String AIS	= "AIS"; // 自动报警
	private String AES = "AES"; //环境事件
	private String _ID = "_id";
	
	/**
	 * The periods below are milliseconds; they are defaults that initConfigure may overwrite. The
	 * AIS, AES and WTS cycles are passed to doDurationAlarm as the half-width of the search window
	 * around an event.
	 */
	private int AlarmCycleAIS = 31000; // 人侵报警周期（31秒）
	/**
	 * A value-1 AR record is deleted by a later value-0 event when the record started less than
	 * this many milliseconds before that event.
	 */
	private int InvalidAISAlarm = 6000; // 无效报警
	/**
	 * 3*60*1000+1000 = 181000 ms, one second over three minutes; used for PW and TM devices in OW
	 * cells.
	 */
	private int AlarmCycleAES = 3*60*1000+1000; // 环境事件（3分钟）
	private int AlarmCycleWTS = 31000;// 水泵事件 31秒
	
	

	static Logger log = Logger.getLogger(AlarmAnalyseEx.class);
	/**
	 * Device type → (alarm value → description). It is filled by initAlarmDic before start() and
	 * only read afterwards, so the thread needs no lock for it.
	 */
	private HashMap<String, HashMap<Integer, String>> AlarmDics = new HashMap<String, HashMap<Integer, String>>();
	
	/**
	 * The order matters: config periods, the collection and the dictionary must all be set before
	 * start(), because run reads them without locking.
	 */
	public AlarmAnalyseEx()
	{
		initConfigure();
		initMongodb();
		initAlarmDic();
		start();
		
	}
	private void initMongodb()
	{
		MongoUtils instance = new MongoUtils();
        db = instance.getDB();
        
        if (db != null)
		{
			AlarmDurationAnalysis = db.getCollection("AlarmDurationAnalysis");
		}		
	}
	/**
	 * Keys are parsed one after another. A missing or non-numeric value makes parseInt throw, and
	 * the catch leaves that field and all later ones at their defaults. Example: AlarmCycleAIS
	 * "20000" with InvalidAISAlarm absent gives AIS 20000, while the others stay 6000, 181000 and
	 * 31000.
	 */
	public void initConfigure()
	{
		try
		{
			Configuration rc = Configuration.getInstance();		
			if(rc !=null)
			{
				String strAlarmCycleAIS = rc.getValue("AlarmCycleAIS");
				String strInvalidAISAlarm= rc.getValue("InvalidAISAlarm");
				String strAlarmCycleAES= rc.getValue("AlarmCycleAES");
				String strAlarmCycleWTS= rc.getValue("AlarmCycleWTS");
				
				log.info("strAlarmCycleAIS:"+strAlarmCycleAIS);
				log.info("strInvalidAISAlarm:"+strInvalidAISAlarm);
				log.info("strAlarmCycleAES:"+strAlarmCycleAES);
				log.info("strAlarmCycleWTS:"+strAlarmCycleWTS);
				
				
				AlarmCycleAIS = Integer.parseInt(strAlarmCycleAIS);
				InvalidAISAlarm = Integer.parseInt(strInvalidAISAlarm);
				AlarmCycleAES = Integer.parseInt(strAlarmCycleAES);
				AlarmCycleWTS = Integer.parseInt(strAlarmCycleWTS);
				
				
			}
		}
		catch (Exception e)
        {
            log.error(e.getMessage());
            log.error(e.getStackTrace());
        }
	}
	
	/**
	 * A later row with the same type and value overwrites the earlier description. ALARM_VALUE
	 * must be stored as a 32-bit integer, since the cast unboxes an Integer and any other type
	 * throws out of the constructor. With no database or no rows the dictionary stays empty, and
	 * run's fallback branch then skips every device.
	 */
	public void initAlarmDic() // 初始化报警表
	{
		if (db != null)
		{
			AlarmDic = db.getCollection("AlarmDic");
			if (AlarmDic != null)
			{
				DBCursor cur = AlarmDic.find();
				if (cur != null)
				{
					while (cur.hasNext())
					{
						DBObject oneItem = cur.next();
						String strAlarmType = (String) oneItem.get("ALARM_TYPE");
						int nAlarmValue = (int) oneItem.get("ALARM_VALUE");
						String strAlarmDesc = (String) oneItem.get("DESC");

						addItemToAlarmMap(strAlarmType, nAlarmValue, strAlarmDesc);
					}
				}
			}
		}
	}

	public HashMap<Integer, String> getAlarmDicByType(String type) // 获取该设备类型的报警字典
	{
		return AlarmDics.get(type);
	}

	/**
	 * Returns "" when the type has no dictionary, but null when the type exists and the key is
	 * absent. run's fallback branch checks for null, while the PW/TM branch passes either result
	 * on as the description.
	 */
	public String getAlarmDesc(HashMap<Integer, String> mapOneDic, int key) // 根据key获取报警描述
	{
		if (mapOneDic == null)
			return "";
		return mapOneDic.get(key);
	}

	public void addItemToAlarmMap(String strAlarmType, int nAlarmValue, String strAlarmDesc)
	{
		HashMap<Integer, String> mapOneDic = AlarmDics.get(strAlarmType);
		if (mapOneDic == null)
		{
			mapOneDic = new HashMap<Integer, String>();
			AlarmDics.put(strAlarmType, mapOneDic);
		}
		mapOneDic.put(nAlarmValue, strAlarmDesc);
	}

	/**
	 * Matches only a record whose StartTime equals this gather time exactly, for the same device
	 * and alarm value, in any cell. The event's own value is used when alarmValue is zero or less.
	 * run only counts the hits, so a repeated value-4 message with the same timestamp does not
	 * insert a second record.
	 */
	private DBCursor findSameAlarm(SensorGatherData devAlarm, int alarmValue)
	{
		Date alarmTime = getDate(devAlarm.gatherTime);

		BasicDBObject condition = new BasicDBObject();
		condition.append(DEV_ID, devAlarm.devId);
		condition.append(DEV_TYPE, devAlarm.devType);
		
		if (alarmValue > 0)
		{
			condition.append(ALARM_VALUE, alarmValue);
		}
		else
		{
			condition.append(ALARM_VALUE, devAlarm.devData.alarm.value);
		}
		Date time1 = new Date(alarmTime.getTime());
		condition.append(START_TIME, time1);

		DBCursor cur = AlarmDurationAnalysis.find(condition).sort(new BasicDBObject(END_TIME, -1));
		return cur;
	}


	/**
	 * The EndTime bound is gather time minus timeRange, so the −2 passed from run gives gather
	 * time + 2 ms. Example: an event at 10:00:05 accepts records ending at or before 10:00:05.002.
	 * Sorting by EndTime descending with nLimit 1 leaves at most the latest-ending record; an
	 * nLimit of zero or less returns all matches.
	 */
	private DBCursor findAlarmDevice(int nCellid, SensorGatherData devAlarm, int alarmValue, int timeRange, int nLimit)
	{
		Date alarmTime = getDate(devAlarm.gatherTime);

		BasicDBObject condition = new BasicDBObject();
		condition.append(CELL_ID, nCellid);
		condition.append(DEV_ID, devAlarm.devId);
		condition.append(DEV_TYPE, devAlarm.devType);
		
		if (alarmValue > 0)
		{
			condition.append(ALARM_VALUE, alarmValue);
		}
		else
		{
			condition.append(ALARM_VALUE, devAlarm.devData.alarm.value);
		}
		Date time1 = new Date(alarmTime.getTime() - timeRange);
		condition.append(END_TIME, new BasicDBObject("$lte", time1)); //小于等于

		DBCursor cur = null;
		if (nLimit > 0)
		{
			cur = AlarmDurationAnalysis.find(condition).sort(new BasicDBObject(END_TIME, -1)).limit(nLimit);
		}
		else
		{
			cur = AlarmDurationAnalysis.find(condition).sort(new BasicDBObject(END_TIME, -1));
		}
		return cur;
	}
	

	private DBCursor findSensorAlarm(int nCellid, SensorGatherData devAlarm, int timeRange)
	{
		Date alarmTime = getDate(devAlarm.gatherTime);

		BasicDBObject condition = new BasicDBObject();
		condition.append(CELL_ID, nCellid);
		condition.append(DEV_ID, devAlarm.devId);
		condition.append(DEV_TYPE, devAlarm.devType);
		// 与insertNewData一致：电流、温度存result，其它存value
		if (devAlarm.devType.equals(PW) || devAlarm.devType.equals(TM))
		{
			condition.append(ALARM_VALUE, devAlarm.devData.alarm.result);
		}
		else
		{
			condition.append(ALARM_VALUE, (int) devAlarm.devData.alarm.value);
		}

		// For r ≥ 0, the two $or branches together accept any record with StartTime ≤ t+r and
		// EndTime ≥ t−r, i.e. one whose span overlaps [t−r, t+r]. Example: t = 10:00:00 and r =
		// 31000; a record spanning 09:59:20–09:59:40 matches because 09:59:40 ≥ 09:59:29, while
		// one ending at 09:59:20 does not.
		Date time1 = new Date(alarmTime.getTime() - timeRange);
		Date time2 = new Date(alarmTime.getTime() + timeRange);

		BasicDBList conTime = new BasicDBList();
		BasicDBObject lte1 = new BasicDBObject(START_TIME, new BasicDBObject("$lte",time1));
		lte1.append(END_TIME, new BasicDBObject("$gte",time1));
		conTime.add(lte1);
		
		BasicDBObject lte2 = new BasicDBObject(START_TIME, new BasicDBObject("$lte",time2));
		lte2.append(END_TIME, new BasicDBObject("$gte",time1));
		conTime.add(lte2);

		condition.append("$or", conTime);
		DBCursor curOr = AlarmDurationAnalysis.find(condition);
		return curOr;
	}

	/**
	 * notifyAll wakes the consumer early if it is blocked in waitNotify.
	 */
	public void addData(GatherInfo gi)
	{
		synchronized (Lock)
		{
			gatherBuffer.addLast(gi);
			Lock.notifyAll();
		}
	}

	/**
	 * pop throws NoSuchElementException on an empty list, so a caller must first see a non-zero
	 * size; run does this.
	 */
	private GatherInfo getData()
	{
		synchronized (Lock)
		{
			GatherInfo info = gatherBuffer.pop();
			return info;
		}
	}

	public int getChacheSize()
	{
		synchronized (Lock)
		{
			return gatherBuffer.size();
		}
	}

	/**
	 * Waits at most 3 s. An item added between run's size check and this wait brings no wake-up,
	 * so the timeout bounds that delay. An interrupt is printed and the loop simply continues.
	 */
	private void waitNotify()
	{
		synchronized (Lock)
		{
			try
			{
				Lock.wait(1000 * 3);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run()
	{		
		while (true)
		{
			try
			{
				if (getChacheSize() == 0)
				{
					waitNotify();
					continue;
				}
				GatherInfo data = getData();
				// Messages whose Event is not "AE" are removed from the queue without any effect.
				if (data.Event.equals("AE"))
				{
					for (int i = 0; i < data.CData.dev.size(); i++)
					{
						SensorGatherData devAlarm = data.CData.dev.get(i);
						double alarmValue = devAlarm.devData.alarm.value;
						int alarmResult = devAlarm.devData.alarm.result;
						
						if (devAlarm.devType.equals(AR)) // 红外
						{
							// A value-4 record is inserted as a single instant and is never merged
							// with neighbours here; a later value-5 event can stretch its end.
							if (alarmValue == 4) // 入侵报警
							{
								DBCursor cur = findSameAlarm(devAlarm,-1);
								if (cur.size() == 0)
								{
									insertNewData(devAlarm, data.CID,data.CellType,"人员闯入");
								}
							}
							else if (alarmValue == 2 || alarmValue == 3 || alarmValue ==1)
							{
								String AlarmDesc= alarmValue+"";
								if(alarmValue == 2)
								{
									AlarmDesc = "阀门拆卸报警";
								}
								else if(alarmValue == 3)
								{
									AlarmDesc = "阀门剪线报警";
								}
								else if(alarmValue == 1)
								{
									AlarmDesc = "阀门开启报警";
								}
								// Values 1–3 are merged into spans by doDurationAlarm, using
								// AlarmCycleAIS as the window half-width.
								doDurationAlarm(devAlarm, data,AlarmDesc,AlarmCycleAIS);
							}
							else if (alarmValue == 0)
							{
								// Value 0 looks up this device's latest value-1 record in this
								// cell that ended by the event time.
								DBCursor cur = findAlarmDevice(data.CID, devAlarm, 1, -2, 1);
								if (cur.size() > 0)
								{
									DBObject item = cur.next();
									Date startTime = (Date) item.get(START_TIME);
									Date endTime = (Date) item.get(END_TIME);
									Date devAlarmTime = getDate(devAlarm.gatherTime);
									// Example: a record starting at 10:00:00 and a 0 event at
									// 10:00:04 give 4000 < 6000, so the record is deleted. A 0
									// event at 10:00:10 gives 10000, so the record is kept.
									if (devAlarmTime.getTime() - startTime.getTime() < InvalidAISAlarm)
									{
										deleteItem(item);
									}
									// Only a record that is still a single instant is stretched;
									// updateTime then moves its end to this event's time.
									if(startTime.getTime() == endTime.getTime())
									{
										updateTime(item,devAlarm);
									}
								}

							}
							else if (alarmValue == 5)
							{
								// Value 5 closes this device's latest value-4 record the same way,
								// but without the short-record deletion.
								DBCursor cur = findAlarmDevice(data.CID, devAlarm, 4, -2, 1);
								if (cur.size() > 0)
								{
									DBObject item = cur.next();
									Date startTime = (Date) item.get(START_TIME);
									Date endTime = (Date) item.get(END_TIME);
									if(startTime.getTime() == endTime.getTime())
									{
										updateTime(item,devAlarm);
									}
								}
							}
							else
							{
								log.info("unknown alarm Type:"+devAlarm.devType+",value:"+alarmValue);
								// 未知报警值时放弃本条消息中剩余的设备
								break;
							}
							
						}
						else if(  (devAlarm.devType.equals(PW) ||devAlarm.devType.equals(TM)  )&& data.CellType.equalsIgnoreCase("OW"))
						{
							HashMap<Integer, String> alarmDic = getAlarmDicByType(devAlarm.devType);
							String desc = getAlarmDesc(alarmDic,alarmResult );
							doDurationAlarm(devAlarm, data,desc,AlarmCycleAES);
						}
						else // 静电 门禁输出 其它
						{
							// Every other device type, including PW and TM outside OW cells, is
							// looked up by its truncated value. A device whose type or value is
							// missing from the dictionary is skipped.
							HashMap<Integer, String> alarmDic = getAlarmDicByType(devAlarm.devType);
							if (alarmDic != null)
							{
								String desc = getAlarmDesc(alarmDic, (int) alarmValue);
								if (desc != null)
								{
									// Any devType ending in WTS gets merged spans; every other
									// type gets one new instant record per event.
									if(devAlarm.devType.endsWith(WTS))
									{
										doDurationAlarm(devAlarm, data,desc,AlarmCycleWTS);
									}
									else
									{
										insertNewData(devAlarm, data.CID,data.CellType,desc);
									}
									
								}
							}
						}
					}
				}
			} // of try
			catch (Exception e)
			{
				// 出现异常时记录，放弃这条数据，继续处理后面的数据
				log.error("AlarmAnalyse error:" + e, e);
			}
		} // of while(true)

	} // of run

	/**
	 * The outcome depends on how many records overlap the window: with 0 a new instant record is
	 * inserted, with 1 that record is stretched to the gather time, with 2 the two are merged
	 * without applying this event's time, and with more the records are only logged.
	 */
	private void doDurationAlarm(SensorGatherData devAlarm, GatherInfo data,String alarmDesc,int timeRange)
	{
		DBCursor cur = findSensorAlarm(data.CID, devAlarm,timeRange);
		int curSize = cur.size();
		switch (curSize)
		{
		case 0:
			insertNewData(devAlarm, data.CID, data.CellType,alarmDesc);
			break;
		case 1:
			updateTime(cur.next(), devAlarm);
			break;
		case 2:
			mergeItems(cur);
			break;
		default:
			log.error("error:cur size error,"+cur.size());
			while (cur.hasNext())
			{
				log.error("error:"+cur.next());
			}
			break;
		}
	}

	/**
	 * The cursor is unsorted, so which record is item1 depends on database order. The record with
	 * the earlier end is kept and takes the later end; the other is deleted, and the kept record's
	 * start is untouched. Example: 10:00:00–10:00:20 and 10:00:40–10:01:00 become a single record
	 * spanning 10:00:00–10:01:00. Equal ends change nothing.
	 */
	private void mergeItems(DBCursor cur)
	{
		DBObject item1 = cur.next();
		DBObject item2 = cur.next();

		Date endTime1 = (Date) item1.get(END_TIME);
		Date endTime2 = (Date) item2.get(END_TIME);
		if (endTime2.getTime() > endTime1.getTime())
		{
			updateEndTime(item1, (Date) item2.get(END_TIME));
			deleteItem(item2);
		}
		else if (endTime1.getTime() > endTime2.getTime())
		{
			updateEndTime(item2, (Date) item1.get(END_TIME));
			deleteItem(item1);
		}
	}

	/**
	 * Removes by _id only; the passed object is not modified.
	 */
	private void deleteItem(DBObject item2)
	{
		BasicDBObject dbo = new BasicDBObject(_ID, item2.get(_ID));
		AlarmDurationAnalysis.remove(dbo);	
	}

	/**
	 * Returns null when parsing fails. Callers then throw NullPointerException on getTime, and
	 * run's catch logs it and gives up the rest of that message. A new formatter per call means
	 * this static method shares no formatter state between threads.
	 */
	public static Date getDate(String strDate)
	{
		DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try
		{
			date = format1.parse(strDate);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		return date;

	}
	
	public static String formatDate(Date date)
	{
		String strRet = "";
		DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		strRet = format1.format(date);
		return strRet;
	}

	/**
	 * Start and end are both the gather time, so the record begins as an instant that updateTime
	 * or mergeItems may widen later.
	 */
	private void insertNewData(SensorGatherData devAlarm, int cID, String cellType, String alarmDesc)
	{
		BasicDBObject document = new BasicDBObject();
		document.append(CELL_ID, cID);
		document.append(CELL_TYPE, cellType);
		document.append(DEV_TYPE, devAlarm.devType);
		document.append(DEV_ID, devAlarm.devId);

		document.append(START_TIME, getDate(devAlarm.gatherTime));
		document.append(END_TIME, getDate(devAlarm.gatherTime));
		document.append(DESC, alarmDesc);
		
		if (devAlarm.devType.equals(AR))
		{
			document.append(ALARM_VALUE, (int) devAlarm.devData.alarm.value);
			// The double value is truncated when stored. AR values 0–3 get AIS and 4–5 get DIS;
			// any other value is stored without an alarmType field.
			if (devAlarm.devData.alarm.value < 4 && devAlarm.devData.alarm.value >= 0)
			{
				document.append(ALARM_TYPE, AIS);
			}
			else if (devAlarm.devData.alarm.value >= 4 && devAlarm.devData.alarm.value <= 5)
			{
				document.append(ALARM_TYPE, DIS);
			}			
		} 
		else if (devAlarm.devType.equals(PW) || devAlarm.devType.equals(TM))
		{
			document.append(ALARM_TYPE, AES);
			document.append(ALARM_VALUE, devAlarm.devData.alarm.result);
		}
		
		else
		{
			document.append(ALARM_TYPE, devAlarm.devType);
			document.append(ALARM_VALUE, (int) devAlarm.devData.alarm.value);
		}

		AlarmDurationAnalysis.insert(document);
		
	}
	
	/**
	 * Moves at most one bound: an earlier time sets the start, a later time sets the end, and a
	 * time inside the span writes nothing. Example: span 10:00:00–10:00:10 with gather 10:00:25
	 * gives an end of 10:00:25. Writes go by _id, and the passed item is not refreshed.
	 */
	private void updateTime(DBObject item, SensorGatherData devAlarm)
	{
		Date startTime = (Date) item.get(START_TIME);
		Date endTime = (Date) item.get(END_TIME);
		Date gatherTime = getDate(devAlarm.gatherTime);
		if (startTime.getTime() > gatherTime.getTime())
		{
			updateStartTime(item, gatherTime);
		}
		else if (endTime.getTime() < gatherTime.getTime())
		{
			updateEndTime(item, gatherTime);
		}
	}
	
	private void updateStartTime(DBObject item, Date startTime)
	{
		BasicDBObject conditions = new BasicDBObject();
		conditions.append(_ID, item.get(_ID));

		BasicDBObject dbStartTime = new BasicDBObject(START_TIME, startTime);
		BasicDBObject update = new BasicDBObject("$set", dbStartTime);
		AlarmDurationAnalysis.update(conditions, update);
	}
	
	private void updateEndTime(DBObject item,Date endTime)
	{
		BasicDBObject conditions = new BasicDBObject();
		conditions.append(_ID, item.get(_ID));
		
		BasicDBObject dbEndTime = new BasicDBObject(END_TIME, endTime);
		BasicDBObject update = new BasicDBObject("$set", dbEndTime);
		AlarmDurationAnalysis.update(conditions, update);
	}

	/**
	 * Stages: match cells and time overlap, match alarm types, count per (cell, device, device
	 * type, value, alarm type, description), flatten the group key, sort, then regroup per cell.
	 * Each output document has the form {cellId, devs:[{alarmValue, devId, devType, DESC, num,
	 * alarmType}]}.
	 */
	public DBObject aggregate( final ArrayList<Integer> cellids,final ArrayList<String> types,final Date startTime,final Date endTime)
	{
		//match
		BasicDBObject condMatch = new BasicDBObject();	
				
		BasicDBList cells = new BasicDBList();		
		cells.addAll(cellids);
		
		BasicDBObject in = new BasicDBObject();
		in.append("$in", cells);
		
		//二者有交叉就可以
		BasicDBObject Time1 = new BasicDBObject("$lte",endTime);
		Time1.append("$gte", startTime);
		BasicDBList condOr = new BasicDBList();		
		BasicDBObject condTime1 = new BasicDBObject();
		condTime1.append(START_TIME, Time1);
		condOr.add(condTime1);
		
		BasicDBObject condTime2 = new BasicDBObject();
		condTime2.append(END_TIME, Time1);
		condOr.add(condTime2);
		
		BasicDBObject t1 =  new BasicDBObject("$lte",startTime);
		BasicDBObject condTime3 = new BasicDBObject(START_TIME, t1); //两端都在范围之外
		BasicDBObject t2 = new BasicDBObject("$gte",endTime);
		condTime3.append(END_TIME, t2);		
		condOr.add(condTime3);
		
		condMatch.append("$or", condOr);
		condMatch.append(CELL_ID, in);
		
		DBObject match = new BasicDBObject("$match",condMatch);
		
		//matchTypes
		BasicDBObject inTypes = new BasicDBObject();
		inTypes.append("$in", types);
		
		BasicDBObject condMatchTypes = new BasicDBObject();
		condMatchTypes.append(ALARM_TYPE, inTypes);
		
		DBObject matchTypes = new BasicDBObject("$match",condMatchTypes);
		//-----------------------group通过查通过聚类，同类事件下报警信息数量，注意不计时间-------------------------------
		BasicDBObject keys = new BasicDBObject(CELL_ID, "$"+CELL_ID);
		keys.append(DEV_ID, "$"+DEV_ID);
		keys.append(DEV_TYPE, "$"+DEV_TYPE);
		keys.append(ALARM_VALUE, "$"+ALARM_VALUE);
		keys.append(ALARM_TYPE, "$"+ALARM_TYPE);
		keys.append(DESC, "$"+DESC);

		BasicDBObject condGroup = new BasicDBObject("_id", keys);
		condGroup.append("num", new BasicDBObject("$sum",1));

		DBObject group = new BasicDBObject("$group", condGroup);

		//-----------------------------------------------------------------

		BasicDBObject project = new BasicDBObject();
		BasicDBObject projectKeys = new BasicDBObject();
		projectKeys.append(CELL_ID, "$_id."+CELL_ID);
		projectKeys.append(DEV_ID, "$_id."+DEV_ID);
		projectKeys.append(DEV_TYPE, "$_id."+DEV_TYPE);
		projectKeys.append(ALARM_VALUE, "$_id."+ALARM_VALUE);
		projectKeys.append(ALARM_TYPE, "$_id."+ALARM_TYPE);
		projectKeys.append(DESC, "$_id."+DESC);
		projectKeys.append("_id", 0);
		projectKeys.append("num", 1);
		project.append("$project", projectKeys);

		// --------------------------Sort---------------------------
		BasicDBObject conSort = new BasicDBObject(DEV_TYPE,-1); 
		conSort.append(DEV_ID, -1);
		BasicDBObject sort = new BasicDBObject("$sort",conSort);
		//---------------------------------------------------
		//group2
		BasicDBObject group2 = new BasicDBObject();
		BasicDBObject group2Keys = new BasicDBObject(CELL_ID, "$"+CELL_ID);		
		BasicDBObject condGroup2 = new BasicDBObject("_id", group2Keys);
		
		BasicDBObject devs = new BasicDBObject(ALARM_VALUE, "$"+ALARM_VALUE);
		devs.append(DEV_ID, "$"+DEV_ID);
		devs.append(DEV_TYPE, "$"+DEV_TYPE);
		devs.append(DESC, "$"+DESC);		
		devs.append("num", "$num");		
		devs.append(ALARM_TYPE, "$"+ALARM_TYPE);
		
		condGroup2.append("devs", new BasicDBObject("$push",devs));
		group2.append("$group", condGroup2);
		//-------------------------------------------------
		BasicDBObject project2 = new BasicDBObject();
		BasicDBObject project2Keys = new BasicDBObject();
		project2Keys.append(CELL_ID, "$_id."+CELL_ID);
		project2Keys.append("_id", 0);
		project2Keys.append("devs", 1);
		
		project2.append("$project", project2Keys);
		
		log.info("group:"+group);			
		log.info("match:"+match);			
		log.info("matchTypes:"+matchTypes);			
		log.info("project:"+project);
		log.info("group2:"+group2);
		log.info("project2:"+project2);
		//--------------------------下面数据按核心站Id分类-------------------------
		AggregationOutput output = AlarmDurationAnalysis.aggregate(match,matchTypes,group,project,sort,group2,project2);
		DBObject result = (DBObject) output.results();
		log.info(result.toString());
		
		return result;
	}
	
	/**
	 * Produces one document per cell, {cellId, num}, counting that cell's records that overlap the
	 * window and match the types.
	 */
	public DBObject aggregateAll( final ArrayList<Integer> cellids,final ArrayList<String> types,final Date startTime,final Date endTime)
	{
		//match
		BasicDBObject condMatch = new BasicDBObject();	
				
		BasicDBList cells = new BasicDBList();		
		cells.addAll(cellids);
		
		BasicDBObject in = new BasicDBObject();
		in.append("$in", cells);
		
		//二者有交叉就可以
		BasicDBObject Time1 = new BasicDBObject("$lte",endTime);
		Time1.append("$gte", startTime);
		BasicDBList condOr = new BasicDBList();		
		BasicDBObject condTime1 = new BasicDBObject();
		condTime1.append(START_TIME, Time1);
		condOr.add(condTime1);
		
		BasicDBObject condTime2 = new BasicDBObject();
		condTime2.append(END_TIME, Time1);
		condOr.add(condTime2);
		
		BasicDBObject t1 =  new BasicDBObject("$lte",startTime);
		BasicDBObject condTime3 = new BasicDBObject(START_TIME, t1); //两端都在范围之外
		BasicDBObject t2 = new BasicDBObject("$gte",endTime);
		condTime3.append(END_TIME, t2);		
		condOr.add(condTime3);
		
		condMatch.append("$or", condOr);
		condMatch.append(CELL_ID, in);
		
		DBObject match = new BasicDBObject("$match",condMatch);
		
		//matchTypes
		BasicDBObject inTypes = new BasicDBObject();
		inTypes.append("$in", types);
		
		BasicDBObject condMatchTypes = new BasicDBObject();
		condMatchTypes.append(ALARM_TYPE, inTypes);
		
		DBObject matchTypes = new BasicDBObject("$match",condMatchTypes);
		
		//----------------------------------------------------------------------------------------
		//group
		BasicDBObject keys = new BasicDBObject(CELL_ID, "$"+CELL_ID);
		

		BasicDBObject condGroup = new BasicDBObject("_id", keys);
		condGroup.append("num", new BasicDBObject("$sum",1));

		DBObject group = new BasicDBObject("$group", condGroup);
		
		BasicDBObject project = new BasicDBObject();
		BasicDBObject projectKeys = new BasicDBObject();
		projectKeys.append(CELL_ID, "$_id."+CELL_ID);
		projectKeys.append("_id", 0);
		projectKeys.append("num", 1);
		project.append("$project", projectKeys);
		
		
		log.info("group:"+group);			
		log.info("match:"+match);									
		log.info("project:"+project);
		
		//--------------------------下面数据按核心站Id分类-------------------------
		AggregationOutput output = AlarmDurationAnalysis.aggregate(match,matchTypes,group,project);
		DBObject result = (DBObject) output.results();
		log.info(result.toString());
		
		return result;
	}
	
	/**
	 *  输入参数:时间范围或核心站，或核心站和时间范围
	 *  接收模块输出：核心站报警信息  //接收模块按报警类型分类
	 *  核心站1，报警类型 恶劣天气：10         雷电：5       环境阈值超出：20
	 */
	public DBObject aggregateTypes( final ArrayList<Integer> cellids,final ArrayList<String> types,final Date startTime,final Date endTime)
	{
		//match
		BasicDBObject condMatch = new BasicDBObject();	
				
		BasicDBList cells = new BasicDBList();		
		cells.addAll(cellids);
		
		BasicDBObject in = new BasicDBObject();
		in.append("$in", cells);
		
		//二者有交叉就可以
		BasicDBObject Time1 = new BasicDBObject("$lte",endTime);
		Time1.append("$gte", startTime);
		BasicDBList condOr = new BasicDBList();		
		BasicDBObject condTime1 = new BasicDBObject();
		condTime1.append(START_TIME, Time1);
		condOr.add(condTime1);
		
		BasicDBObject condTime2 = new BasicDBObject();
		condTime2.append(END_TIME, Time1);
		condOr.add(condTime2);
		
		BasicDBObject t1 =  new BasicDBObject("$lte",startTime);
		BasicDBObject condTime3 = new BasicDBObject(START_TIME, t1); //两端都在范围之外
		BasicDBObject t2 = new BasicDBObject("$gte",endTime);
		condTime3.append(END_TIME, t2);		
		condOr.add(condTime3);
		
		condMatch.append("$or", condOr);
		condMatch.append(CELL_ID, in);
		
		DBObject match = new BasicDBObject("$match",condMatch);
		
		//matchTypes
		BasicDBObject inTypes = new BasicDBObject();
		inTypes.append("$in", types);
		
		BasicDBObject condMatchTypes = new BasicDBObject();
		condMatchTypes.append(ALARM_TYPE, inTypes);
		
		DBObject matchTypes = new BasicDBObject("$match",condMatchTypes);
		
		//----------------------------------------------------------------------------------------
		//group
		BasicDBObject keys = new BasicDBObject(CELL_ID, "$"+CELL_ID);
		keys.append(ALARM_TYPE, "$"+ALARM_TYPE);

		BasicDBObject condGroup = new BasicDBObject("_id", keys);
		condGroup.append("num", new BasicDBObject("$sum",1));

		DBObject group = new BasicDBObject("$group", condGroup);
		
		BasicDBObject project = new BasicDBObject();
		BasicDBObject projectKeys = new BasicDBObject();
		projectKeys.append(CELL_ID, "$_id."+CELL_ID);
		projectKeys.append(ALARM_TYPE, "$_id."+ALARM_TYPE);
		projectKeys.append("_id", 0);
		projectKeys.append("num", 1);
		project.append("$project", projectKeys);
		
		
		log.info("group:"+group);			
		log.info("match:"+match);									
		log.info("project:"+project);
		
		//--------------------------下面数据按核心站Id分类-------------------------
		AggregationOutput output = AlarmDurationAnalysis.aggregate(match,matchTypes,group,project);
		DBObject result = (DBObject) output.results();
		log.info(result.toString());
		
		return result;
	}
	
	/**
	 * Builds the same pipeline as aggregateAll, so its counts are per cell and not per alarm type.
	 */
	public DBObject aggregateAlarmTypes( final ArrayList<Integer> cellids,final ArrayList<String> types,final Date startTime,final Date endTime)
	{
		//match
		BasicDBObject condMatch = new BasicDBObject();	
				
		BasicDBList cells = new BasicDBList();		
		cells.addAll(cellids);
		
		BasicDBObject in = new BasicDBObject();
		in.append("$in", cells);
		
		//二者有交叉就可以
		BasicDBObject Time1 = new BasicDBObject("$lte",endTime);
		Time1.append("$gte", startTime);
		BasicDBList condOr = new BasicDBList();		
		BasicDBObject condTime1 = new BasicDBObject();
		condTime1.append(START_TIME, Time1);
		condOr.add(condTime1);
		
		BasicDBObject condTime2 = new BasicDBObject();
		condTime2.append(END_TIME, Time1);
		condOr.add(condTime2);
		
		BasicDBObject t1 =  new BasicDBObject("$lte",startTime);
		BasicDBObject condTime3 = new BasicDBObject(START_TIME, t1); //两端都在范围之外
		BasicDBObject t2 = new BasicDBObject("$gte",endTime);
		condTime3.append(END_TIME, t2);		
		condOr.add(condTime3);
		
		condMatch.append("$or", condOr);
		condMatch.append(CELL_ID, in);
		
		DBObject match = new BasicDBObject("$match",condMatch);
		
		//matchTypes
		BasicDBObject inTypes = new BasicDBObject();
		inTypes.append("$in", types);
		
		BasicDBObject condMatchTypes = new BasicDBObject();
		condMatchTypes.append(ALARM_TYPE, inTypes);
		
		DBObject matchTypes = new BasicDBObject("$match",condMatchTypes);
		
		//----------------------------------------------------------------------------------------
		//group
		BasicDBObject keys = new BasicDBObject(CELL_ID, "$"+CELL_ID);
		

		BasicDBObject condGroup = new BasicDBObject("_id", keys);
		condGroup.append("num", new BasicDBObject("$sum",1));

		DBObject group = new BasicDBObject("$group", condGroup);
		
		BasicDBObject project = new BasicDBObject();
		BasicDBObject projectKeys = new BasicDBObject();
		projectKeys.append(CELL_ID, "$_id."+CELL_ID);
		projectKeys.append("_id", 0);
		projectKeys.append("num", 1);
		project.append("$project", projectKeys);
		
		
		log.info("group:"+group);			
		log.info("match:"+match);									
		log.info("project:"+project);
		
		//--------------------------下面数据按核心站Id分类-------------------------
		AggregationOutput output = AlarmDurationAnalysis.aggregate(match,matchTypes,group,project);
		DBObject result = (DBObject) output.results();
		log.info(result.toString());
		
		return result;
	}
	
	public DBObject aggregateItems( final ArrayList<Integer> cellids,final ArrayList<String> types,final Date startTime,final Date endTime,final int alarmValue)
	{
		//match
		BasicDBObject condMatch = new BasicDBObject();	
				
		BasicDBList cells = new BasicDBList();		
		cells.addAll(cellids);
		
		BasicDBObject in = new BasicDBObject();
		in.append("$in", cells);
		
		//二者有交叉就可以
		BasicDBObject Time1 = new BasicDBObject("$lte",endTime);
		Time1.append("$gte", startTime);
		BasicDBList condOr = new BasicDBList();		
		BasicDBObject condTime1 = new BasicDBObject();
		condTime1.append(START_TIME, Time1);
		condOr.add(condTime1);
		
		BasicDBObject condTime2 = new BasicDBObject();
		condTime2.append(END_TIME, Time1);
		condOr.add(condTime2);
		
		BasicDBObject t1 =  new BasicDBObject("$lte",startTime);
		BasicDBObject condTime3 = new BasicDBObject(START_TIME, t1); //两端都在范围之外
		BasicDBObject t2 = new BasicDBObject("$gte",endTime);
		condTime3.append(END_TIME, t2);		
		condOr.add(condTime3);
		
		condMatch.append("$or", condOr);
		condMatch.append(CELL_ID, in);
		// Unlike the other aggregations, this one also requires an exact stored alarmValue.
		condMatch.append(ALARM_VALUE, alarmValue);
		
		DBObject match = new BasicDBObject("$match",condMatch);
		
		//matchTypes
		BasicDBObject inTypes = new BasicDBObject();
		inTypes.append("$in", types);
		
		BasicDBObject condMatchTypes = new BasicDBObject();
		condMatchTypes.append(ALARM_TYPE, inTypes);
		
		DBObject matchTypes = new BasicDBObject("$match",condMatchTypes);
		//-----------------------group通过查通过聚类，同类事件下报警信息数量，注意不计时间-------------------------------
		BasicDBObject keys = new BasicDBObject(CELL_ID, "$"+CELL_ID);
		keys.append(DEV_ID, "$"+DEV_ID);
		keys.append(DEV_TYPE, "$"+DEV_TYPE);
		keys.append(ALARM_VALUE, "$"+ALARM_VALUE);
		keys.append(ALARM_TYPE, "$"+ALARM_TYPE);
		keys.append(DESC, "$"+DESC);

		BasicDBObject condGroup = new BasicDBObject("_id", keys);
		condGroup.append("num", new BasicDBObject("$sum",1));

		DBObject group = new BasicDBObject("$group", condGroup);

		//-----------------------------------------------------------------

		BasicDBObject project = new BasicDBObject();
		BasicDBObject projectKeys = new BasicDBObject();
		projectKeys.append(CELL_ID, "$_id."+CELL_ID);
		projectKeys.append(DEV_ID, "$_id."+DEV_ID);
		projectKeys.append(DEV_TYPE, "$_id."+DEV_TYPE);
		projectKeys.append(ALARM_VALUE, "$_id."+ALARM_VALUE);
		projectKeys.append(ALARM_TYPE, "$_id."+ALARM_TYPE);
		projectKeys.append(DESC, "$_id."+DESC);
		projectKeys.append("_id", 0);
		projectKeys.append("num", 1);
		project.append("$project", projectKeys);

		// --------------------------Sort---------------------------
		BasicDBObject conSort = new BasicDBObject(DEV_TYPE,-1); 
		conSort.append(DEV_ID, -1);
		BasicDBObject sort = new BasicDBObject("$sort",conSort);
		//---------------------------------------------------
		//group2
		BasicDBObject group2 = new BasicDBObject();
		BasicDBObject group2Keys = new BasicDBObject(CELL_ID, "$"+CELL_ID);		
		BasicDBObject condGroup2 = new BasicDBObject("_id", group2Keys);
		
		BasicDBObject devs = new BasicDBObject(ALARM_VALUE, "$"+ALARM_VALUE);
		devs.append(DEV_ID, "$"+DEV_ID);
		devs.append(DEV_TYPE, "$"+DEV_TYPE);
		devs.append(DESC, "$"+DESC);		
		devs.append("num", "$num");		
		devs.append(ALARM_TYPE, "$"+ALARM_TYPE);
		
		condGroup2.append("devs", new BasicDBObject("$push",devs));
		group2.append("$group", condGroup2);
		//-------------------------------------------------
		BasicDBObject project2 = new BasicDBObject();
		BasicDBObject project2Keys = new BasicDBObject();
		project2Keys.append(CELL_ID, "$_id."+CELL_ID);
		project2Keys.append("_id", 0);
		project2Keys.append("devs", 1);
				
		project2.append("$project", project2Keys);
		
		log.info("group:"+group);			
		log.info("match:"+match);			
		log.info("matchTypes:"+matchTypes);			
		log.info("project:"+project);
		log.info("group2:"+group2);
		log.info("project2:"+project2);
		//--------------------------下面数据按核心站Id分类-------------------------
		AggregationOutput output = AlarmDurationAnalysis.aggregate(match,matchTypes);
		DBObject result = (DBObject) output.results();
		log.info(result.toString());
		
		return result;
	}
	

}
