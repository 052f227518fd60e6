package com.torvaren.MI.dataSwitch.historyData;

import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Date;

import org.bson.types.ObjectId;

public class GetHistoryData {
	/**
	 * Shared by all the static methods below. Every entry point except aggregateSum recreates it
	 * first if it is null.
	 */
	private static FromMongodb fmg = new FromMongodb();

	/**
	 * 分页查询某一天的历史数据
	 * @param cellid 基站id
	 * @param dateTime 某一天
	 * @param nSort 排序方式
	 * @param devType 设备类型，RF 表示射频，AE表示电平
	 * @param devId
	 * @param nPageItems ，每页的项目数
	 * @param nPageIndex ,第几页
	 * @return
	 */
	public static PageInfo queryPages(int cellid, Date dateTime, int nSort,
			String devType, int devId, int nPageItems, int nPageIndex) {
		// Copy first so the caller's Date is not changed by the setters. The setters work in the
		// JVM default time zone, so the day starts at local midnight. Only hours, minutes and
		// seconds are reset, so the milliseconds of dateTime stay.
		Date startDate = new Date(dateTime.getTime());
		// 起始时间是00：00：00
		startDate.setHours(0);
		startDate.setMinutes(0);
		startDate.setSeconds(0);
		// 结束时间是23：59：59
		Date endDate = new Date(startDate.getTime() + 24 * 60 * 60 * 1000 - 1);

		return queryPages(cellid, startDate, endDate, nSort, devType, devId,
				nPageItems, nPageIndex);
	}

	/**
	 * 分页查询
	 * @param cellid 基站id
	 * @param startTime 起始时间
	 * @param endTime 结束时间
	 * @param nSort 排序方式
	 * @param devType 设备类型，RF 表示射频，AE表示电平
	 * @param devId
	 * @param nPageItems ,每页的项目数
	 * @param nPageIndex ，第几页
	 * @return
	 */
	public static PageInfo queryPages(int cellid, Date startTime, Date endTime,
			int nSort, String devType, int devId, int nPageItems, int nPageIndex) {
		if(fmg==null){
			fmg = new FromMongodb();
		}
		// The -1 after devId fills the same slot that getValidData sets to 1. All the other
		// methods here pass -1 there.
		return fmg.queryPages(cellid, startTime, endTime, nSort, devType, devId,
				-1, nPageItems, nPageIndex);
	}

	/**
	 * 查询历史数据,查询的是某一天的数据
	 * @param cellid 基站id
	 * @param dateTime 某一天
	 * @param nSort 排序方式
	 * @param devType 设备类型，RF 表示射频，AE表示电平    TB表示温湿度
	 * @return
	 */
	public static ArrayList<DBObject> query(int cellid, Date dateTime,
			int nSort, String devType) {
		Date startDate = new Date(dateTime.getTime());
		startDate.setHours(0);
		startDate.setMinutes(0);
		startDate.setSeconds(0);
		// The end is start plus 86,399,999 ms (24*60*60*1000-1). 86,400,000 fits in an int, so the
		// product cannot overflow before it is added to the long.
		Date endDate = new Date(startDate.getTime() + 24 * 60 * 60 * 1000 - 1);
		return query(cellid, startDate, endDate, nSort, devType);
	}
	/**
	 * 查询某些天的数据
	 * @param cellid 基站id
	 * @param startTime 某一天
	 * @param endTime 结束时间
	 * @param nSort 排序方式
	 * @param devType 设备类型，RF 表示射频，AE表示电平  TB表示温湿度
	 * @return
	 */
	public static ArrayList<DBObject> queryDays(int cellid, Date startTime,
			Date endTime, int nSort, String devType) {
		Date startDate = new Date(startTime.getTime());
		startDate.setHours(0);
		startDate.setMinutes(0);
		startDate.setSeconds(0);
		// The end moves to 23:59:59 on endTime's own day and then 999 ms are added, so that whole
		// last day is included. Both days are taken in the default time zone.
		Date endDate = new Date(endTime.getTime());
		endDate.setHours(23);
		endDate.setMinutes(59);
		endDate.setSeconds(59);
		endDate.setTime(endDate.getTime()+999);
		// A devId of -1 covers every device of the cell, as the seven-argument overload documents.
		return query(cellid, startDate, endDate, nSort, devType,-1,"");
	}

	/**
	 * 查询历史数据
	 * @param cellid 基站id
	 * @param startTime 起始时间
	 * @param endTime 结束时间
	 * @param nSort 排序方式
	 * @param devType 设备类型，RF 表示射频，AE表示电平   TB表示温湿度
	 * @return
	 */
	public static ArrayList<DBObject> query(int cellid, Date startTime,
			Date endTime, int nSort, String devType) {
		return query(cellid, startTime, endTime, nSort, devType, -1,"");
	}
	/**
	 * 查询历史数据
	 * @param cellid 基站id
	 * @param startTime 起始时间
	 * @param endTime 结束时间
	 * @param nSort 排序方式
	 * @param devType 设备类型，RF 表示射频，AE表示电平   TB表示温湿度
	 * @param devId 设备ID，-1表示查询该基站下所有设备
	 * @param event 事件类型
	 * @return
	 */
	public static ArrayList<DBObject> query(int cellid, Date startTime,
			Date endTime, int nSort, String devType, int devId,String event) {
		if(fmg==null){
			fmg = new FromMongodb();
		}
		// In fmg.query the two -1 values are the valid-flag slot and the limit slot. Only
		// getValidData sets the first, to 1, and only the nLimit overload sets the second.
		return fmg.query(cellid, startTime, endTime, nSort, devType, devId, -1,
				-1,event);
	}

	/**查询历史数据
	 * @param cellid 基站id
	 * @param startTime 起始时间
	 * @param endTime 结束时间
	 * @param nSort 排序方式
	 * @param devType 设备类型，RF 表示射频，AE表示电平 TB表示温湿度
	 * @param devId 设备ID，-1表示查询该基站下所有设备
	 * @param event 事件类型
	 * @param nLimit 最多返回的结果数
	 * @return
	 */
	public static ArrayList<DBObject> query(int cellid, Date startTime,
			Date endTime, int nSort, String devType, int devId,String event,
			int nLimit) {
		if(fmg==null){
			fmg = new FromMongodb();
		}
		return fmg.query(cellid, startTime, endTime, nSort, devType, devId, -1,
				nLimit,event);
	}
	
	/**
	 * 设置某条数据的有效状态
	 * @param id 主键
	 */
	public static void setDataValid(String id){
		if(fmg==null){
			fmg = new FromMongodb();
		}
		fmg.setValidData(id);
	}

	/**
	 * 获取某一天的有效标志数据
	 * @param cellid，基站Id
	 * @param day ，某一天
	 * @param nSort 排序方式
	 * @param devType 设备类型，RF 表示射频，AE表示电平
	 * @return
	 */
	public static ArrayList<DBObject> getValidData(int cellid, Date day,
			int nSort, String devType) {
		return getValidData(cellid, day, nSort, devType, -1);
	}
	

	public static ArrayList<DBObject> getValidData(int cellid, Date day,
			int nSort, String devType, int devId) {
		Date startDate = new Date(day.getTime());
		startDate.setHours(0);
		startDate.setMinutes(0);
		startDate.setSeconds(0);
		// Both ends keep the milliseconds of day, because only hours, minutes and seconds are
		// reset. Unlike queryDays, no 999 ms is added to the end.
		Date endDate = new Date(day.getTime());
		endDate.setHours(23);
		endDate.setMinutes(59);
		endDate.setSeconds(59);
		return getValidData(cellid, startDate, endDate, nSort, devType, devId);
	}


	public static ArrayList<DBObject> getValidData(int cellid, Date startTime,
			Date endTime, int nSort, String devType) {
		return getValidData(cellid, startTime, endTime, nSort, devType, -1);
	}

	/**
	 * 获取有效标志数据
	 * @param cellid ，基站Id
	 * @param startTime 起始时间
	 * @param endTime 结束时间
	 * @param nSort 排序方式
	 * @param devType 设备类型，RF 表示射频，AE表示电平
	 * @param devId 设备ID，-1表示查询该基站下所有设备
	 * @return
	 */
	public static ArrayList<DBObject> getValidData(int cellid, Date startTime,
			Date endTime, int nSort, String devType, int devId) {
		if(fmg==null){
			fmg = new FromMongodb();
		}
		// The 1 in the valid-flag slot is the only difference from the plain query.
		return fmg.query(cellid, startTime, endTime, nSort, devType, devId, 1,
				-1,"");
	}

	/**
	 * 获取最新的一条数据
	 * @param cellid ，基站Id
	 * @param devType 设备类型，RF 表示射频，AE表示电平
	 * @param devid 设备id，设置为-1表示含有指定类型的最新数据
	 * @param event 事件类型
	 * @return
	 */
	public static ArrayList<DBObject> getNewestData(int cellid, String devType,
			int devid,String event) {
		if(fmg==null){
			fmg = new FromMongodb();
		}
		return fmg.getNewest(cellid, devType, devid,event);
	}

	/**
	 * 获取指定类型所有设备的最新数据
	 * @param cellid
	 * @param devType
	 * @param event
	 * @return
	 */
	public static ArrayList<DBObject> getNewestData(int cellid, String devType,
			String event) {
		if(fmg==null){
			fmg = new FromMongodb();
		}
		// A devid of -1 asks for the newest data of every device of this type.
		return fmg.getNewest(cellid, devType, -1,event);
	}
/**
 * 查询结果条数
 * @param cellid ，基站ID
 * @param startTime 起始时间
 * @param endTime 结束时间
 * @param devType 设备类型，RF 表示射频，AE表示电平
 * @param devId 设备id，-1表示所有设备
 * @param event  事件类型
 * @param nLimit 表示需要多少条数据
 * @return
 */
	public static int querySize(int cellid, Date startTime,
			Date endTime, String devType, int devId,String event,int nLimit) {
		if(fmg==null){
			fmg = new FromMongodb();
		}
		// Uses the same slot order as fmg.query: -1 for the valid flag, then nLimit, then event.
		return fmg.querySize(cellid, startTime, endTime, devType, devId, -1,
				nLimit,event);
	}

	public static String test() {
		return "helloTest";
	}
	
	public static DBObject aggregateSum(int cellid,Date startTime,Date endTime,String devType,String event){
	   return fmg.aggregateSum(cellid, startTime, endTime, devType, event);
	}
	/**
	 * 测试
	 * @param args
	 */
	public static void main(String[] args) {
		 Date date = DataUtils.parseDate("2014-08-13 17:00:08");
		 Date date1 = DataUtils.parseDate("2014-08-13 17:02:08");

		new ObjectId("0000c3b5544253a00eda0000");
		Date startDt = new Date();
		// Moves the start back 22032*4 = 88,128 seconds, about 24.5 hours. Dividing down to whole
		// seconds also drops the milliseconds.
		long myTime = (long) (startDt.getTime() / 1000 - 22032 * 4);
		startDt.setTime(myTime * 1000);

		Date endDt = new Date();

		aggregateSum(1041, date, date1, "RF", "GD");
		int count = querySize(10000002, startDt, endDt, "TB", -1,"",-1);
		System.out.println("count:"+count);
		
		PageInfo pages = queryPages(20000002, startDt, new Date(), -1, "EL",
				2000000205, 50, 1);
		System.out.println("pages:"+pages.nResultSize);
		// getPage changes the current page only on success. When nextPage finally fails, the
		// position stays on the last page, and the prePage loop walks back from there to page 0.
		while(pages.nextPage()){
			System.out.println("nextPage nResultSize:"+pages.nResultSize+",nStartIndex:"+pages.nStartIndex);
		}
		while(pages.prePage()){
			System.out.println("prePage nResultSize:"+pages.nResultSize+",nStartIndex:"+pages.nStartIndex);
		}
		pages.firstPage();
		System.out.println("firstPage nResultSize:"+pages.nResultSize+",nStartIndex:"+pages.nStartIndex);
		pages.lastPage();
		System.out.println("lastPage nResultSize:"+pages.nResultSize+",nStartIndex:"+pages.nStartIndex);
	}
}
