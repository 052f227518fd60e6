/*
 * Provides static access to one shared MongoCellRelations store: reading versions, relations and
 * extended properties, and writing relations, text and properties. Every method takes the same
 * lock, creates the store on first use, and then delegates, so creation happens once and calls
 * never overlap. main prints the relations for cell type "OW".
 */
package com.torvaren.MI.MongodbUtils;

import com.torvaren.MI.CellRelations.RegInfo;
import com.mongodb.DBObject;

import java.util.ArrayList;

public class CellRelationsDataUtils {
	/**
	 * This field is created lazily and is read or assigned only while holding obj, which removes
	 * any need for a separate initialisation call.
	 */
	private static MongoCellRelations cellRelationsUtils = null;
	private static Object obj = new Object();
	public static int getRtuVersion(String cellid,String rtuid)
	{
		// The -1 default is always overwritten by getVersion's result, because an exception
		// propagates instead of returning.
		int version =-1;
		 synchronized(obj)
		  {
			  if(cellRelationsUtils == null)
			  {
				  cellRelationsUtils = new MongoCellRelations();
			  }
			  version = cellRelationsUtils.getVersion(cellid, rtuid);
		  }
		  return version;
	}
	
	public static DBObject getRelationExPropetyByID(String cellid)
	{
		 DBObject ExPropety=null;
		
		 synchronized(obj)
		  {
			  if(cellRelationsUtils == null)
			  {
				  cellRelationsUtils = new MongoCellRelations();
			  }
			  ExPropety = cellRelationsUtils.getRelationExPropetyByID(cellid);
		  }
		  return ExPropety;
	}
	public static void updateCellRelations(RegInfo regInfo,ArrayList<String> sensorIds)
	{
		synchronized(obj)
		{
		    if(cellRelationsUtils == null)
		    {
		    	cellRelationsUtils = new MongoCellRelations();
		    }
		    cellRelationsUtils.updateRelations(regInfo,sensorIds);
		}
	}
	public static String getRTUID(String cellid,String sensorID)
	{
		String id = "";
		synchronized(obj)
		{
		    if(cellRelationsUtils == null)
		    {
		    	cellRelationsUtils = new MongoCellRelations();
		    }
		    id = cellRelationsUtils.getRtuID(cellid, sensorID);
		}
		return id;
	}
	
	/**
	 * This method returns an empty string when no document matches the id, and otherwise returns
	 * the DBObject's toString form.
	 */
	public static String getRelationByCellID(String strID)
	{
		 synchronized(obj)
		  {
			  if(cellRelationsUtils == null)
			  {
				  cellRelationsUtils = new MongoCellRelations();
			  }
			  String strRet = "";
			  DBObject dbobj = cellRelationsUtils.getCellRelationDBObject(strID);
			  if(dbobj != null)
			  {
				  strRet = dbobj.toString();
			  }
			  return strRet;
		  }
	}
	
	public static String getRelations()
	{
		String strRet = "";
		 synchronized(obj)
		  {
			  if(cellRelationsUtils == null)
			  {
				  cellRelationsUtils = new MongoCellRelations();
			  }
			  strRet = cellRelationsUtils.getCellRelationJson();
		  }
		  return strRet;
	}
	
	/**
	 * The cellType is passed unchanged to the store, while the no-argument overload returns
	 * getCellRelationJson() without a filter.
	 */
	public static String getRelations(String cellType)
	{
		String strRet = "";
		synchronized(obj)
		{
			 if(cellRelationsUtils == null)
			 {
				 cellRelationsUtils = new MongoCellRelations();
			 }
			 strRet = cellRelationsUtils.getCellRelationJson(cellType);
		}
		return strRet;
	}
	
	/**
	 * The lock serialises writes with all reads, so a reader never runs at the same time as this
	 * update.
	 */
	public static void setRelationText(String cellID,String itemID,String txt)
	{
		 synchronized(obj)
		  {
			  if(cellRelationsUtils == null)
			  {
				  cellRelationsUtils = new MongoCellRelations();
			  }
			  cellRelationsUtils.setRelationTextByID(cellID,itemID, txt);
		  }
	}
	
	public static void setRelationExPropety(String itemID,String propety,String value)
	{
		 synchronized(obj)
		  {
			  if(cellRelationsUtils == null)
			  {
				  cellRelationsUtils = new MongoCellRelations();
			  }
			  cellRelationsUtils.setRelationExPropetyByID(itemID, propety, value);
		  }
	}
	
	
	/**
	 * This entry point prints the "OW" relations and, as its first call, also creates the store.
	 */
	public  static  void  main(String[] args)
	  {
		    System.out.println(getRelations("OW"));
	  }
}
