/*
 * Offers static entry points that each forward their arguments unchanged to one AlarmAnalyseEx
 * instance held in a static field, and return its result as is. Every caller in the process
 * therefore shares that single object and whatever state it keeps. main runs one sample itemized
 * query and prints the result.
 */
package com.torvaren.MI.dataSwitch.historyData;

import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * 历史告警统计
 *
 */
public class AlarmAnalyse {

	//统计数据类
	private static AlarmAnalyseEx singObj = new AlarmAnalyseEx();
	//添加 加压站密集上报数据	
	public static void addData(GatherInfo gi)
	{
		// Reports go to the same shared instance that the aggregate methods below query.
		singObj.addData(gi);
	}
	//耗电图
	public static DBObject aggregate(ArrayList<Integer> cellids, ArrayList<String> types, Date startTime, Date endTime)
	{
		return singObj.aggregate(cellids, types, startTime,endTime);
	}
	//综合统计
	public static DBObject aggregateAll(ArrayList<Integer> cellids, ArrayList<String> types, Date startTime, Date endTime)
	{
		return singObj.aggregateAll(cellids, types, startTime,endTime);
	}
	
	
	//分项统计
	public static DBObject aggregateItems(ArrayList<Integer> cellids, ArrayList<String> types, Date startTime, Date endTime, int alarmValue)
	{
		return singObj.aggregateItems(cellids, types, startTime,endTime,alarmValue);
	}
	
	//分类统计
	public static DBObject aggregateTypes(ArrayList<Integer> cellids, ArrayList<String> types, Date startTime, Date endTime)
	{
		return singObj.aggregateTypes(cellids, types, startTime,endTime);
	}
	
	//初始化告警字典
	public static void getAlarmDic()
	{
		// Delegates to initAlarmDic on the shared instance, so any dictionary it builds is shared
		// by all later calls.
		singObj.initAlarmDic();
	}
	/**
	 * Sample run: two type codes, three cell ids and a window parsed by AlarmAnalyseEx.getDate are
	 * passed to aggregateItems with alarmValue 3.
	 */
	public static void main(String[] args) 
	{
		System.out.println("main starting....");
		ArrayList<String> types = new ArrayList<String>(Arrays.asList("WTS", "AIS"));
		ArrayList<Integer> Cellids = new ArrayList<Integer>(Arrays.asList(23432432, 2000002,112));
		Date startTime = AlarmAnalyseEx.getDate("2014-06-30 00:06:11");
		Date endTime = AlarmAnalyseEx.getDate("2014-06-30 23:07:15");
		DBObject result = aggregateItems(Cellids, types, startTime, endTime,3);
		System.out.println(result);
		
	}
	
	

}
