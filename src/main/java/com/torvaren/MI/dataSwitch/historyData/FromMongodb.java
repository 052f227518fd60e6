/*
 * Reads and updates device history records in the MongoDB collection GatherHistoryData. Each query
 * method first reconnects if the collection handle is still null, then builds an id-range filter
 * with makeCondition, adds optional Event, devId and valid filters, and runs either a find or an
 * aggregation pipeline. The range treats record ids as cellid bytes, then device-type bytes, then
 * a seconds timestamp, so records of one cell and type fall between two ObjectId bounds. Find
 * results have their _id turned from an ObjectId into a hex string before being returned.
 */
package com.torvaren.MI.dataSwitch.historyData;

import com.torvaren.MI.MongodbUtils.MongoUtils;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.WriteResult;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class FromMongodb {
	private MongoClient mg;
	private DB db;
	private DBCollection GatherHistoryData;//历史数据
	static Logger log = Logger.getLogger(FromMongodb.class);
	
	public FromMongodb()
	{
		initMongodb();
	}
	/**
	 * When MongoUtils yields no DB the collection handle stays null, and the query methods call
	 * this again before giving up.
	 */
	private void initMongodb() {
		db = new MongoUtils().getDB();
		if(db != null)
			GatherHistoryData = db.getCollection("GatherHistoryData");
	}
	
	//根据日期获取年月
	private int getMonth(Date d)
	{
		// format() is called for the log line, and it also sets the formatter's calendar to d in
		// GMT, which the next lines read.
		DateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		log.info(format.format(d));
		Calendar calendar = format.getCalendar();
		// Calendar.MONTH is zero-based, so March (index 2) of year Y gives Y*100+3.
		return calendar.get(Calendar.YEAR)*100+calendar.get(Calendar.MONTH)+1 ;
	}
	
	//根据查询条件设置条件
	//id 由 cellid、设备类型、时间戳拼接而成，按 id 范围查询
	private BasicDBObject makeCondition(int cellid,Date startTime,Date endTime,
										String devType,int devId, int valid){
		// bId is a scratch buffer where the id prefix is assembled; nByteLength tracks how many
		// bytes are filled.
		int nByteLength = 0;
		byte[] bCellId = DataUtils.intToByteArray(cellid);
		byte[] bId = new byte[128];
		System.arraycopy(bCellId, 0, bId, 0,bCellId.length);
		nByteLength += bCellId.length;

		log.info("startTime:"+startTime);
		int nStartTime = 0;
		// A null startTime leaves 0, so the lower bound starts at the earliest timestamp.
		if(startTime!=null)
			nStartTime = (int)(startTime.getTime()/1000L);
		// getBytes() uses the platform default charset, so the prefix bytes depend on it for
		// non-ASCII device types.
		byte[] bDevType = devType.getBytes();
		System.arraycopy(bDevType, 0, bId, nByteLength,bDevType.length);
		nByteLength += bDevType.length;
				
		byte[] bStartTime = DataUtils.intToByteArray(nStartTime);
		System.arraycopy(bStartTime, 0, bId, nByteLength,bStartTime.length);
		nByteLength += bStartTime.length;
		
		
		byte[] bIndex = new byte[12];
		// Only the filled prefix is copied into the 12-byte ObjectId; the rest stay zero, making
		// this the smallest id with that prefix. A prefix longer than 12 bytes makes arraycopy
		// throw.
		System.arraycopy(bId, 0, bIndex, 0,nByteLength);
		ObjectId startId = new ObjectId(bIndex);				
					
		byte[] bIndex2 = new byte[12];
		System.arraycopy(bId, 0, bIndex2, 0,nByteLength);
		// A null endTime falls back to this fixed constant as the upper time value.
		int nEndTime = 0XEFFFFFFF;
		if(endTime!=null)
			nEndTime = (int)(endTime.getTime()/1000L);
		byte[] bEndTime = DataUtils.intToByteArray(nEndTime);
		log.info("endTime:"+endTime);
		// The end time always overwrites bytes 6 to 9, whatever the prefix length. With a 4-byte
		// cellid and a 2-byte devType, the start time also sits at offset 6, so the two bounds
		// differ only in the time field.
		System.arraycopy(bEndTime, 0, bIndex2, 6,bEndTime.length);
		ObjectId endId = new ObjectId(bIndex2);
		
		BasicDBObject t0 = new BasicDBObject();
		t0.append("$gte",startId);
		t0.append("$lte",endId);
							
		BasicDBObject condition  = new BasicDBObject("id",t0);
		
		// devId of 0 or less and valid of -1 each mean no filter on that field.
		if(devId >0)
		{
			condition.append("devId", devId);
		}
		if(valid!=-1)
		{
			condition.append("valid", valid);
		}
		
		return condition;
	}

	//查询
	public ArrayList<DBObject> query(int cellid,Date startTime,Date endTime,
										int nSort, 
										String devType,int devId, int valid,int nLimit,String event)
	{		
		// Returns an empty list, not null, when the collection cannot be obtained. event must be
		// non-null; an empty string adds no Event filter.
		ArrayList<DBObject> datas = new ArrayList<DBObject>();
		if(GatherHistoryData == null)
		{
			initMongodb();
			if(GatherHistoryData==null)
			{
				log.error("error:get GatherHistoryData instance error");
				return datas;
			}
		}
		//查询条件设置		
		BasicDBObject cd = makeCondition(cellid ,startTime,endTime,devType,devId,valid);
		
		if(event.length()>0)
		{
			cd.append("Event", event);
		}
		
		log.info("query:"+cd);
		//按记录ID排序
		BasicDBObject obj3 = new BasicDBObject("id", nSort);		
			
		// nSort is used directly as the sort direction on id.
		BasicDBObject  obj2 = new BasicDBObject();
		obj2.append("id", 0);
		
		DBCursor cur = null;
		// Limited queries drop only id. Unlimited ones also drop TimeStamp and devData.Volt from
		// each document.
		if(nLimit>0)
		{
			cur = GatherHistoryData.find(cd,obj2).sort(obj3).limit(nLimit);
		}
		else{
			BasicDBObject  obj4 = new BasicDBObject();
			obj4.append("id", 0);
			obj4.append("TimeStamp", 0);	
			obj4.append("devData.Volt", 0);	
			cur = GatherHistoryData.find(cd,obj4).sort(obj3);
		}
		if(cur!=null){
			
			// explain() and size() each send an extra command to the server before the cursor is
			// iterated.
			log.info("history query"+ cur.explain());				    	 
			    					   
	    	 log.info("cur size:"+cur.size());
		     while(cur.hasNext()){
		    	 DBObject data = cur.next();
		    	 // The ObjectId is replaced by its hex string. A document without _id is added
		    	 // unchanged.
		    	 ObjectId oid = (ObjectId)data.get("_id");
		    	 if(oid!=null)
		    	 {
		    		 String strOid  = oid.toHexString();
		    		 data.put("_id", strOid);
		    	 }
				datas.add(data);
		     }		
		 }
		return datas;
	}
	
	//查询总条数
	public int querySize(int cellid,Date startTime,Date endTime,
			String devType,int devId, int valid,int nLimit,String event)
	{		
		// Returns -1 when the collection is unavailable. No sort is applied, since only the count
		// is used.
		if(GatherHistoryData == null)
		{
			initMongodb();
			if(GatherHistoryData==null)
			{
				log.error("error:get GatherHistoryData instance error");
				return -1;
			}
		}
		//查询条件设置		
		BasicDBObject cd = makeCondition(cellid ,startTime,endTime,devType,devId,valid);
		
		if(event.length()>0)
		{
			cd.append("Event", event);
		}
		
		log.info("query:"+cd);
		
		DBCursor cur = null;
		if(nLimit>0)
		{
			BasicDBObject  obj2 = new BasicDBObject();
			obj2.append("id", 0);
			cur = GatherHistoryData.find(cd,obj2).limit(nLimit);
		}
		else{
			BasicDBObject  obj4 = new BasicDBObject();
			obj4.append("id", 0);
			obj4.append("TimeStamp", 0);	
			obj4.append("devData.Volt", 0);	
			cur = GatherHistoryData.find(cd,obj4);
		}
		

		if(cur!=null){
			
			log.info("history query"+ cur.explain());				    	 
					    					   
	    	 log.info("cur size:"+cur.size());
	    	 // DBCursor.size() honours the limit, so with nLimit 10 and 25 matches it returns 10.
	    	 return cur.size();
		 }
		
		 return -1;
	}
	
	//查询 分页
	public PageInfo queryPages(int cellid ,Date startTime,Date endTime,
										 int nSort, 
										 String devType,int devId, int valid,
										 int nPageItems,int nPageIndex){
		
		// Returns null when the collection is unavailable. Unlike query, no Event filter is
		// applied.
		if(GatherHistoryData == null)
		{
			initMongodb();
			if(GatherHistoryData==null)
			{
				log.error("error:get GatherHistoryData instance error");
				return null;
			}
		}
		//查询条件设置		
		BasicDBObject cd = makeCondition(cellid ,startTime,endTime,devType,devId,valid);
		log.info("query:"+cd);
		
		
		DBCursor cur = null;
		
		BasicDBObject keys = new BasicDBObject("id", 0);
		BasicDBObject sort = new BasicDBObject("id", nSort);
				
		cur = GatherHistoryData.find(cd,keys).sort(sort);
		
		// PageInfo receives the same filter, projection, sort and collection; the cursor here is
		// used only for the total size.
		PageInfo pageInfo = new PageInfo(cd, 
				  						 keys, 
				  						 sort, 
				  						 GatherHistoryData);
		pageInfo.nPageItems = nPageItems;
		if(cur!=null){
			log.info("history query"+ cur.explain());				    	 
			    					   
	    	log.info("cur size:"+cur.size());
	    	pageInfo.nTotalSize = cur.size();
	    	// The counting cursor is closed before the requested page is fetched.
	    	cur.close();
	    	pageInfo.getPage(nPageIndex);
		 }
		else
		{
			return pageInfo;
		}
		
		return pageInfo;

	}
	
	//获取最新数据
	public ArrayList<DBObject> getNewest(int cellid,String devType,int devid, String event)
	{
		ArrayList<DBObject> datas;
		// Null times and valid -1 cover the whole time range for any valid value. Sorting id
		// descending with limit 1 picks the largest id, the latest timestamp for that prefix. The
		// result has zero or one element.
		if(GatherHistoryData == null)
		{
			initMongodb();
			if(GatherHistoryData==null)
			{
				log.error("error:get GatherHistoryData instance error");
				return new ArrayList<DBObject>();
			}
		}
		//查询条件设置		
		BasicDBObject cd = makeCondition(cellid ,null,null,devType,devid,-1);
		if(event.length() > 0)//事件条件
		{
			cd.append("Event", event);
		}
		DBCursor result = GatherHistoryData.find(cd,new BasicDBObject("id",0)).sort(new BasicDBObject("id",-1)).limit(1);
		datas = new ArrayList<DBObject>();
		if(result.hasNext())
		{
			DBObject data = result.next();
			ObjectId oid = (ObjectId)data.get("_id");
	    	String strOid  = oid.toHexString();
	    	data.put("_id", strOid);
			datas.add(data);
		}
		result.close();
		return datas;
	}
	
	//设置有效数据
	public void setValidData(String id)
	{
		// id must be a 24-character hex string or the ObjectId constructor throws. With upsert and
		// multi both false, at most one document is changed and none is inserted.
		BasicDBObject b = new BasicDBObject("_id",new ObjectId(id));
		BasicDBObject u = new BasicDBObject("$set",new BasicDBObject("valid",1));
		log.info("b:"+b);
		log.info("u:"+u);
		WriteResult  result = GatherHistoryData.update(b,u, false, false);
		log.info("result:"+result);
	}
	
	public void countAlarm()
	{
		// Each range has equal lower and upper bounds, so it matches one exact id. The two ranges
		// are joined with $or and combined with Event "AE".
		BasicDBObject  c1 = new BasicDBObject("$gte",new ObjectId("000000ca544d5354a7820000"));//开始
        c1.append("$lte",new ObjectId("000000ca544d5354a7820000"));//结束
		
		BasicDBObject idCondition = new BasicDBObject("id",c1);
		
		c1 = new BasicDBObject("$gte",new ObjectId("000000ca544d5354a7830000"));//开始
        c1.append("$lte",new ObjectId("000000ca544d5354a7830000"));//结束
		
		BasicDBObject idCondition1 = new BasicDBObject("id",c1);
		
		BasicDBList orList = new BasicDBList();
		orList.add(idCondition);
		orList.add(idCondition1);
		
		idCondition = new BasicDBObject("$or",orList);
		
		//过滤
		BasicDBObject match = new BasicDBObject("$match",idCondition.append("Event", "AE"));
		log.info("match:"+match);
		//分组
		BasicDBObject group = new BasicDBObject("$group", 
				new BasicDBObject("_id", "$devId")
					.append("count", new BasicDBObject("$sum",1))
				);
		log.info("group:"+group);
		
		//投影
		BasicDBObject fields = new BasicDBObject("devId", 1);
		fields.append("_id", 0);
		fields.append("devType", 1);
		fields.append("devData", 1);
		// The projection keeps devId so that the following $group stage can key on it. The results
		// are only logged, never returned.
		BasicDBObject project = new BasicDBObject("$project", fields);
		
		log.info("project:"+project);		
		//保存游标
		AggregationOutput output = GatherHistoryData.aggregate(match,project,group);
		log.info("getCommandResult:"+ output.toString());
		
		Iterable<DBObject> c=  output.results();
		log.info("Result:"+c);
	}
	
	//生产诊断--耗电
	public DBObject aggregateSum(int cellid,
								 Date startTime,
								 Date endTime,
								 String devType,
								 String event)
	{
		if(GatherHistoryData == null)
		{
			initMongodb();
			if(GatherHistoryData==null)
			{
				log.error("error:get GatherHistoryData instance error");
				return new BasicDBObject();
			}
		}
		//查询条件设置		
		BasicDBObject id = makeCondition(cellid ,startTime,endTime,devType,-1,-1);
		//过滤
		BasicDBObject match = new BasicDBObject("$match",id);
		log.info("match:"+match);
		
		//投影
		BasicDBObject fields = new BasicDBObject("devId", 1);
		fields.append("_id", 0);
		fields.append("devType", 1);
		// The nested devData.data.value is lifted to a top-level value field so that $sum can
		// address it as $value.
		fields.append("value", "$devData.data.value");
		BasicDBObject project = new BasicDBObject("$project", fields);
		
		log.info("project:"+project);
		//分组
		
		BasicDBObject keys = new BasicDBObject("_id", "$devId");	
		DBObject sum = new BasicDBObject("$sum", "$value");
		keys.append("sum", sum);
		DBObject group = new BasicDBObject("$group", keys);
		
		//投影
		BasicDBObject fields1 = new BasicDBObject();
		fields1.append("sum", 1);
		// The group key in _id is renamed back to devId, and _id itself is suppressed.
		fields1.append("devId", "$_id");
		fields1.append("_id", 0);
		BasicDBObject project1 = new BasicDBObject("$project", fields1);
		
		
		//保存游标
		AggregationOutput output = GatherHistoryData.aggregate(match,project,group,project1);
		
		DBObject result = (DBObject)output.results();
		return result;
	}
}
