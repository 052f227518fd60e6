/*
 * Package-private cell tree node with an optional BasicDBObject of extra properties.
 */
package com.torvaren.MI.MongodbUtils;

import com.mongodb.BasicDBObject;

import java.util.ArrayList;

public class CellRelationData {
	 String  cellid = "";//节点ID
	 String celltype ="";//节点类型
	 String text="";//节点名称
	 /**
	  * Null until set.
	  */
	 BasicDBObject ExPropety = null;
	 CellRelationData parent = null;
	 ArrayList<CellRelationData> child = new ArrayList<CellRelationData>();
}
