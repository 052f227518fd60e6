/*
 * Keeps three MongoDB collections in step with device registrations. "CellRelationsData" holds one
 * nested item tree per cell, "CellVersionData" holds per-cell RTU entries with a version and
 * sensor ids, and "ExPropety" holds per-item text and extra-property overrides. A registration
 * enters through updateRelations. It either writes a fresh tree built from the RegInfo, or prunes
 * the sensors last recorded for the sending RTU and merges the new nodes in; then it rewrites that
 * RTU's version entry. Reads parse each stored tree into linked CellRelationData nodes, overlay
 * ExPropety values and rebuild the nested items.
 */
package com.torvaren.MI.MongodbUtils;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.torvaren.MI.CellRelations.CellNode;
import com.torvaren.MI.CellRelations.RegInfo;
import com.torvaren.MI.CellRelations.Sensor;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.io.StringReader;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class MongoCellRelations {
	/**
	 * Field names used both to query the ExPropety collection and to write overrides into rebuilt
	 * item objects.
	 */
	private String CELL_ID = "cellid";
	private String TEXT = "text";
	private String EX_PROPETY = "exPropety";
	/**
	 * Collection handles stay null until initMongoDB gets a database; most public methods test
	 * them and retry initialisation before touching MongoDB.
	 */
	private DB db;
	private DBCollection DBCellRelationsData;
	private DBCollection DBCellVersionData;
	private DBCollection DBExPropety;
	static Logger log = Logger.getLogger(MongoCellRelations.class);
	/**
	 * A connection failure here is only printed, so the handles stay null and the next call that
	 * checks them tries again.
	 */
	public MongoCellRelations()
	{
		try {
			initMongoDB();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * When MongoUtils returns no database nothing is assigned, so the null checks in the callers
	 * stay true. The inner null test only logs, and any handles already obtained are kept.
	 */
	private void initMongoDB() throws UnknownHostException	{
		db=new MongoUtils().getDB();
		if(db!=null){
			DBCellVersionData=db.getCollection("CellVersionData");
			DBCellRelationsData=db.getCollection("CellRelationsData");
			DBExPropety=db.getCollection("ExPropety");
			if(DBCellVersionData==null||DBCellRelationsData==null||DBExPropety==null){
				log.error("error:get GatherHistoryData instance error");
				return;
			}
		}
	}
	/*
	 * 1.从Mongodb中按照CID取其原来的集合
	 * 2.根据新的ＣＩＤ数据更新
	 * */
	public void updateVersion(RegInfo regInfo,ArrayList<String> sensorIds){
		// Unlike the other entry points this does not retry initialisation, so it depends on the
		// caller having a live DBCellVersionData. cur.size() counts every document with this
		// cellid.
		DBCursor cur = this.DBCellVersionData.find(new BasicDBObject("cellid",regInfo.CID));
		log.info("Relations size:" + cur.size());
		if(cur.size()>0){
			updateCellVersion(regInfo.CID,regInfo.FROM,regInfo.cdata.version,sensorIds);
		}else{
			addCellVersion(regInfo.CID,regInfo.FROM,regInfo.cdata.version,sensorIds);
		}
	}
	/**
	 * Entry point for one registration from the RTU named in regInfo.FROM, whose current sensor
	 * ids are sensorIds.
	 */
	public void updateRelations(RegInfo regInfo,ArrayList<String> sensorIds){
		if(DBCellVersionData==null||DBCellRelationsData==null||DBExPropety==null){
			try {
				initMongoDB();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		if(DBCellRelationsData==null){
			return;
		}
		DBCursor cur = this.DBCellRelationsData.find(new BasicDBObject("cellid",regInfo.CID));
		log.info("Relations size:" + cur.size());
		// The tree is updated before the version entry on purpose. updateCellRelation reads the
		// RTU's previous sensor list from CellVersionData to know what to prune, and updateVersion
		// replaces that list with sensorIds.
		if(cur.size()>0){
			updateCellRelation(regInfo);	
			updateVersion(regInfo, sensorIds);
		}else{
			addCellRelations(regInfo);
			updateVersion(regInfo, sensorIds);
		}
	}
	/**
	 * 判断CELLID类型，如果是传感器类型，返回，true，如果是其他，返回false
	 * @param versionData
	 * @param CellID
	 * @return
	 */
	private boolean isSensor(CellRtuVersionData versionData,String CellID){
		boolean bRet = false;
		if(versionData!=null){
			for(int k=0;k<versionData.rtus.size();k++){
				for(int j=0;j<versionData.rtus.get(k).sensorID.size();j++){
					String sID = versionData.rtus.get(k).sensorID.get(j);
					
					if(CellID.equals(sID)){
						bRet =true;
						break;
					}
				}
			}
		}
		return bRet;
	}
	/*
	 * 1.从DBCellVersionData取出ＲＵＴ对应的传感器ＩＤ组，并从原关系中剔除
	 * 2.与新的ＣＩＤ数据合并后保存
	* */	
	public void updateCellRelation(RegInfo regInfo){
		if(DBCellVersionData==null||DBCellRelationsData==null||DBExPropety==null){
			try {
				initMongoDB();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		if(DBCellRelationsData==null){
			return;
		}
		//step1: 从DBCellVersionData取出ＲＵＴ对应的传感器ＩＤ组
		CellRtuVersionData cd = getCellData(regInfo.CID,regInfo.FROM);
		// dbo already has ExPropety overrides applied by addExPropety, so its text values are the
		// overridden ones. Removals below edit the items list held inside dbo in place.
		DBObject dbo = getCellRelationDBObject(regInfo.CID);
		if(cd!=null){
			for(int k=0;k<cd.rtus.size();k++){
				if(regInfo.FROM.equals(cd.rtus.get(k).rtuid)){
					for(int j=0;j<cd.rtus.get(k).sensorID.size();j++){
						String sID = cd.rtus.get(k).sensorID.get(j);
						BasicDBList dbo1 = (BasicDBList) dbo.get("items");
						deleteOneSensor(dbo1,sID,cd);
					}
				}
			}
		}
		//step2: 与新的ＣＩＤ数据合并
		BasicDBList dbo1 = (BasicDBList) dbo.get("items");
		// If pruning emptied the tree, the stored document is simply replaced by one built from
		// the registration alone.
		if(dbo1.size()>0){
			String json = dbo.toString();
			JsonReader reader = new JsonReader(new StringReader(json));
			ArrayList<CellRelationData> cellList = new ArrayList<CellRelationData>();
			getCellRelationList(reader,cellList,null);
			ArrayList<CellRelationData> regCellList = new ArrayList<CellRelationData>();
			regInfo2CellRelationData(regInfo,regCellList);
			// Starting at the root cellid, both lists hold that id, so the merge descends into the
			// registration's top-level children with the stored root as their parent.
			joinCellList(cellList,regCellList,regInfo.CID,null);
	        BasicDBObject newCell = CellRelationData2Items(cellList);
			// newCell is built from scratch and carries no _id, so save inserts; removing first
			// keeps one document per cellid.
			this.DBCellRelationsData.remove(new BasicDBObject("cellid",regInfo.CID));
			this.DBCellRelationsData.save(newCell);
		}else{
			this.DBCellRelationsData.remove(new BasicDBObject("cellid",regInfo.CID));
			addCellRelations(regInfo);
		}
	}
	/**
	 * 取得指定CID的内容
	 */
	private CellRelationData getCellRelationData(ArrayList<CellRelationData> cellList,String cID){
		CellRelationData cellRelationData = null;
		for(int i=0;i<cellList.size();i++){
			if(cellList.get(i).cellid.equals(cID)){
				cellRelationData = cellList.get(i);
			}
		}
		return cellRelationData;
	}
	/**
	 * 把cellList2中的数据合并到cellList1中
	 */
	private void joinCellList(ArrayList<CellRelationData> cellList1,ArrayList<CellRelationData> cellList2,String cID,CellRelationData parent){
		CellRelationData cellRelationData1 = this.getCellRelationData(cellList1, cID);
		CellRelationData cellRelationData2 = this.getCellRelationData(cellList2, cID);
		if(cellRelationData2!=null&&cellRelationData1==null){
			if(parent!=null){
				cellRelationData2.parent = parent;
				parent.child.add(cellRelationData2);
				cellList1.add(cellRelationData2);
				joinCellListChild(cellList1,cellRelationData2);
			}
		}else if(cellRelationData2!=null&&cellRelationData1!=null){
			for(int i=0;i<cellRelationData2.child.size();i++){
				joinCellList(cellList1,cellList2,cellRelationData2.child.get(i).cellid,cellRelationData1);
			}
		}
	}
	/**
	 * Adds every descendant depth-first; the caller has already added the node itself.
	 */
	private void joinCellListChild(ArrayList<CellRelationData> cellList1,CellRelationData cellRelationData){
		for(int i=0;i<cellRelationData.child.size();i++){
			CellRelationData crd = cellRelationData.child.get(i);
			cellList1.add(crd);	
			joinCellListChild(cellList1,crd);
		}
	}
	/**
	 * Builds the registration as linked nodes in the same shape makeItems(RegInfo) writes. The
	 * root takes the CID with CellType as both type and text, top-level nodes go beneath it, and
	 * root-level devices become direct children of the root.
	 */
	private void regInfo2CellRelationData(RegInfo regInfo,ArrayList<CellRelationData> cellList){
		ArrayList<CellNode> nodes = regInfo.cdata.nodes;
		CellRelationData crd = new CellRelationData();
		//FRAM
		crd.cellid = regInfo.CID;
		crd.celltype = regInfo.CellType;
		crd.text = regInfo.CellType;
		cellList.add(crd);
		//SITE
		for(int i=0;i<nodes.size();i++){
			CellNode cNode = nodes.get(i);
			// Nested nodes are reached through their parent's child list, so taking only
			// parentless nodes here avoids adding any node twice.
			if(cNode.parent==null){
				r2cRelaDataChild(cNode,cellList,crd);
			}
		}
		//RTU
		if(regInfo.cdata.dev.size()>0){
			for(int i=0;i<regInfo.cdata.dev.size();i++){
				Sensor ss = regInfo.cdata.dev.get(i);
				CellRelationData crd1 = new CellRelationData();
				crd1.parent = crd;
				crd1.cellid = ss.devId;
				crd1.celltype = ss.devType;
				crd1.text = ss.devType;
				cellList.add(crd1);
				crd.child.add(crd1);
			}
		}
	}
	/**
	 * Devices are linked before child nodes, and each device uses devType for both celltype and
	 * text.
	 */
	private void r2cRelaDataChild(CellNode cNode,ArrayList<CellRelationData> cellList,CellRelationData parent){
		CellRelationData crd = new CellRelationData();
		crd.cellid = cNode.NodeID;
		crd.celltype = cNode.NodeType;
		crd.text = cNode.NodeName;
		crd.parent = parent;
		if(parent!=null){
			parent.child.add(crd);
		}
		cellList.add(crd);
		for(int i = 0;i<cNode.dev.size();i++){
			Sensor ss = cNode.dev.get(i);
			CellRelationData crd1 = new CellRelationData();
			crd1.parent = crd;
			crd1.cellid = ss.devId;
			crd1.celltype = ss.devType;
			crd1.text = ss.devType;
			crd.child.add(crd1);
			cellList.add(crd1);
		}
		for(int i=0;i<cNode.child.size();i++){
			r2cRelaDataChild(cNode.child.get(i),cellList,crd);
		}
	}
	/**
	 * 遍历每一项，cellid以传感器ID结尾的项剔除；
	 * 子项被全部剔除后，若该项本身不是传感器，也一并剔除
	 * @param dbo
	 */
	private void deleteOneSensor(BasicDBList dbo,String id,CellRtuVersionData cd){
		for(int i=0;i<dbo.size();i++){
			BasicDBObject onItem = (BasicDBObject)dbo.get(i);
			String strID = (String)onItem.get("cellid");
            BasicDBList items = (BasicDBList)onItem.get("items");
			if(strID.endsWith(id)){
				dbo.remove(i);
				// Steps back so the element that shifted into slot i is not skipped.
				i--;
			}else{
				if((items!=null)&&(items.size()>0)){
					deleteOneSensor(items,id,cd);
					if(items.size()==0){
						onItem.remove("items");
						// Re-read after removing the key, so items is now null and the leaf test
						// below applies.
						strID = (String)onItem.get("cellid");
						items = (BasicDBList)onItem.get("items");
						if((items==null)&&(!isSensor(cd,strID))){
							dbo.remove(i);
							i--;
						}
					}
				}
			}
		}
	}
	/**
	 * Returns the first matching document rebuilt with ExPropety overrides, or null. The rebuild
	 * keeps only cellid, celltype, text, exPropety and items, so _id and any other stored field
	 * are absent.
	 */
	public DBObject getCellRelationDBObject(String cellid){
		if(DBCellVersionData==null||DBCellRelationsData==null||DBExPropety==null){
			try {
				initMongoDB();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		if(DBCellRelationsData==null){
			return null;
		}
		BasicDBObject document = new BasicDBObject("cellid",cellid);
		DBCursor cur = this.DBCellRelationsData.find(document);
		if(cur.hasNext()){
			DBObject dbObj = cur.next();
			cur.close();
			dbObj = this.addExPropety(dbObj);
			return dbObj;
		}else
			return null;
	}
	/**
	 * 取得设备关系的JSON数据
	 * @return
	 */
	public String getCellRelationJson(){
		// The empty string means no celltype filter.
		return getCellRelationJson("");
	}
	public String getCellRelationJson(String cellType){
		BasicDBObject document = null;
		if(DBCellVersionData==null||DBCellRelationsData==null||DBExPropety==null){
			try {
				initMongoDB();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		if(DBCellRelationsData==null){
			return "";
		}
		if(cellType.length()>0){
			document = new BasicDBObject("celltype",cellType);
		}else{
			document = new BasicDBObject();
		}
		ArrayList<DBObject> lRelations = new ArrayList<DBObject>();
		// Every matching tree gets the ExPropety overlay before the whole list is serialised by
		// Gson into one JSON array.
		DBCursor cur = this.DBCellRelationsData.find(document);
		while(cur.hasNext()){
			DBObject dbObj = cur.next();
			lRelations.add(this.addExPropety(dbObj));
		}
		cur.close();
		Gson gs = new Gson();
		return gs.toJson(lRelations);
	}
	/**
	 * Runs one ExPropety query per node in the tree. A non-null stored text replaces the node's
	 * text, and the exPropety sub-document is attached; when that field is absent the node gets
	 * null and no exPropety is written.
	 */
	private BasicDBObject addExPropety(DBObject dbObj){
		String json = dbObj.toString();
		JsonReader reader = new JsonReader(new StringReader(json));
		ArrayList<CellRelationData> cellList = new ArrayList<CellRelationData>();
		this.getCellRelationList(reader,cellList,null);
		
		for(int i=0;i<cellList.size();i++){
			CellRelationData crd=cellList.get(i);
			DBCursor cur = this.DBExPropety.find(new BasicDBObject(this.CELL_ID,crd.cellid));
			if(cur.hasNext()){
				DBObject db=cur.next();
				String ss = (String)db.get(this.TEXT);
				if(ss!=null){
					crd.text = ss;
				}
				crd.ExPropety = (BasicDBObject)db.get(this.EX_PROPETY);
			}
			cur.close();
		}
		return CellRelationData2Items(cellList);
	}
	/**
	 * Returns the first RTU whose sensor list contains sensorID, or "" when the cell or the sensor
	 * is not found.
	 */
	public String getRtuID(String cellID,String sensorID){
		String strRet = "";
		CellRtuVersionData cd = getCellData(cellID,"");
		if(cd!=null){
			for(int i=0;i<cd.rtus.size();i++){
				Rtus rtu = cd.rtus.get(i);
				for(int j=0;j<rtu.sensorID.size();j++){
					if(rtu.sensorID.get(j).equals(sensorID)){
						return rtu.rtuid;
					}
				}
			}
		}
		return strRet;
	}
    public void updateCellVersion(String cellid,String from,int version,ArrayList<String> sensorIds){
    	if(DBCellVersionData==null||DBCellRelationsData==null||DBExPropety==null){
			try {
				initMongoDB();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
    		log.info("error:get GatherHistoryData instance error");
    	}
    	if(DBCellVersionData==null){
    		return;
    	}
		// $pull removes every rtus entry with this rtuid and $push appends the new one. This
		// happens in two separate updates, so between them the RTU has no entry and afterwards it
		// sits at the end of the array. Other RTUs' entries are untouched.
		BasicDBObject rtu4Remove = new BasicDBObject("rtuid",from);
		BasicDBObject pull = new BasicDBObject("$pull",new BasicDBObject("rtus",rtu4Remove));
		DBCellVersionData.update(new BasicDBObject("cellid",cellid), pull);
		
		BasicDBObject rtuAdd = new BasicDBObject();
		rtuAdd.append("rtuid",from);
		rtuAdd.append("version",version);
		rtuAdd.append("sensorID",sensorIds);	
		BasicDBObject push = new BasicDBObject("$push",new BasicDBObject("rtus",rtuAdd));
		DBCellVersionData.update(new BasicDBObject("cellid",cellid), push);
    }
	public void addCellVersion(String cellid,String from,int version,ArrayList<String> sensorIds){
    	if(DBCellVersionData==null||DBCellRelationsData==null||DBExPropety==null){
			try {
				initMongoDB();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			log.error("error:get GatherHistoryData instance error");
    	}
    	if(DBCellVersionData==null){
    		return;
    	}
		// New version document with a single RTU entry; later RTUs are added by updateCellVersion.
		BasicDBObject document = new BasicDBObject();
		BasicDBObject OneRtu = new BasicDBObject();
		OneRtu.append("rtuid",from);
		OneRtu.append("version",version);
		OneRtu.append("sensorID",sensorIds);
		document.put("cellid", cellid);
		BasicDBList rtus = new BasicDBList();
		rtus.add(OneRtu);
		document.append("rtus", rtus);
		log.info("addCellVersion:" + cellid);
		this.DBCellVersionData.save(document);
	}
	/**
	 * 根据设备注册，生成　设备关系数据
	 * @param regInfo
	 */
	public void addCellRelations(RegInfo regInfo){
    	if(DBCellVersionData==null||DBCellRelationsData==null||DBExPropety==null){
			try {
				initMongoDB();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
    	}
    	if(DBCellRelationsData==null){
    		return;
    	}
		// The root's text defaults to CellType; overrides are applied later from ExPropety on
		// read.
		BasicDBObject cell = new BasicDBObject();
		cell.append("cellid",regInfo.CID);
		cell.append("celltype",regInfo.CellType);
		cell.append("text",regInfo.CellType);
		BasicDBList items = new BasicDBList();
		this.makeItems(regInfo, items);
		cell.append("items", items);
		log.info("DBCellRelationsData.save data:" + regInfo.CID);
		this.DBCellRelationsData.save(cell);
	}
	/**
	 * Takes the last parentless node as root; in lists from getCellRelationList only the first
	 * node has no parent.
	 */
	private BasicDBObject CellRelationData2Items(ArrayList<CellRelationData> cellList){
		CellRelationData rootCell = null;
		for(int i=0;i<cellList.size();i++){
			if(cellList.get(i).parent==null){
				rootCell = cellList.get(i);
			}
		}
		BasicDBObject cell = new BasicDBObject();
		cell.append("cellid",rootCell.cellid);
		cell.append("celltype",rootCell.celltype);
		cell.append("text",rootCell.text);
		if(rootCell.ExPropety!=null){
		    cell.append(this.EX_PROPETY,rootCell.ExPropety);
		}
		BasicDBList items = new BasicDBList();
		makeItems(rootCell.child,items);
		cell.append("items", items);
		return cell;
	}
	
	private void makeItems(ArrayList<CellRelationData> cellList,BasicDBList items){
		for(int i=0;i<cellList.size();i++){
		    BasicDBObject item=new BasicDBObject();
		    CellRelationData cell = cellList.get(i);
		    item.append("cellid",cell.cellid);
		    item.append("celltype",cell.celltype);
		    item.append("text",cell.text);
		    if(cell.ExPropety!=null){
		    	item.append(this.EX_PROPETY,cell.ExPropety);
		    }
		    // The items key is written only for nodes with children. deleteOneSensor relies on
		    // this and treats a missing items list as a leaf.
		    if(cell.child.size()>0){
		    	BasicDBList items1 = new BasicDBList();
		    	item.append("items", items1);
		    	makeItems(cell.child,items1);
		    }
		    items.add(item);
			
		}
	}
	/**
	 * 构造“设备关系”的Mongodb数据结构
	 * @param items 返回的数据结果
	 */
	private void makeItems(RegInfo regInfo,BasicDBList items){
		for(int i=0;i<regInfo.cdata.nodes.size();i++){
			CellNode node = regInfo.cdata.nodes.get(i);
			if(node.parent==null){
			    BasicDBObject item=new BasicDBObject();
			    item.append("cellid",node.NodeID);
			    item.append("celltype",node.NodeType);
			    item.append("text",node.NodeName);
			    if(node.child.size()>0){
			    	BasicDBList items1 = new BasicDBList();
			    	item.append("items", items1);
			    	makeItemsChild(node.child,items1);
			    }
			    if(node.dev.size()>0){//如果站下面有设备，则做设备参数
			    	// Reuses the child-node list when present so nodes and devices share one items
			    	// array; the append below then re-puts that same list.
			    	BasicDBList lDevItems = item.containsField("items") ? (BasicDBList)item.get("items") : new BasicDBList();
				   	for(int j=0;j<node.dev.size();j++){
				   		Sensor ss = node.dev.get(j);
				   		BasicDBObject onedev = new BasicDBObject();
				   		onedev.append("cellid",ss.devId);
				   		onedev.append("text",ss.devType);
				   		onedev.append("celltype",ss.devType);
				   		lDevItems.add(onedev);
				   	}
				   	item.append("items", lDevItems);
			    }		
			    items.add(item);
			}
		}	
		for(int i=0;i<regInfo.cdata.dev.size();i++){
			Sensor ss = regInfo.cdata.dev.get(i);
		    BasicDBObject item=new BasicDBObject();
		    item.append("cellid",ss.devId);
		    item.append("celltype",ss.devType);
		    item.append("text",ss.devType);
		    items.add(item);
		}	
	}
	/**
	 * The order is the opposite of makeItems above: devices go in first and child nodes are added
	 * to the same list after them.
	 */
	private void makeItemsChild(ArrayList<CellNode> child,BasicDBList lItems){
		for(int i=0;i<child.size();i++){
			CellNode node = child.get(i);
		    BasicDBObject item=new BasicDBObject();
		    item.append("cellid",node.NodeID);
		    item.append("celltype",node.NodeType);
		    item.append("text",node.NodeName);
		    if(node.dev.size()>0){
		    	BasicDBList lDevItems = new BasicDBList();
			   	for(int j=0;j<node.dev.size();j++){
			   		Sensor ss = node.dev.get(j);
			   		BasicDBObject onedev = new BasicDBObject();
			   		onedev.append("cellid",ss.devId);
			   		onedev.append("text",ss.devType);
			   		onedev.append("celltype",ss.devType);
			   		lDevItems.add(onedev);
			   	}
			   	item.append("items", lDevItems);
		    }
		    if(node.child.size()>0){
		    	BasicDBList items1 = item.containsField("items") ? (BasicDBList)item.get("items") : new BasicDBList();
		    	item.append("items", items1);
		    	makeItemsChild(node.child,items1);
		    }
		    lItems.add(item);
		}
	}
	/**
	 * 按CELL ID，取得其对应的设备信息
	 * @param cellid
	 * @param rtuid
	 * @return
	 */
	private CellRtuVersionData getCellData(String cellid,String rtuid){
    	if(DBCellVersionData==null||DBCellRelationsData==null||DBExPropety==null){
			try {
				initMongoDB();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
    		log.error("error:get GatherHistoryData instance error");
    	}
    	if(DBCellVersionData==null){
    		return null;
    	}
		BasicDBObject document = new BasicDBObject("cellid",cellid);
		DBCursor cur = this.DBCellVersionData.find(document);
		if(cur.hasNext()){
			String ss =cur.next().toString();
			Gson gson = new Gson();
			CellRtuVersionData cd = gson.fromJson(ss, CellRtuVersionData.class);
			cur.close();
			return cd;
		}else{
			return null; 
		}
	}
	/**
	 * 按RTU ID，取得其对应的版本信息
	 * @param cellid
	 * @param rtuid
	 * @return
	 */
	public int getVersion(String cellid,String rtuid){

		// -1 means no entry for this rtuid; with several matching entries, the last one's version
		// wins.
		int nRet = -1;
		CellRtuVersionData cd = getCellData(cellid,rtuid);
		if(cd!=null){
			for(int i=0;i<cd.rtus.size();i++){
				if(cd.rtus.get(i).rtuid.equals(rtuid)){
					nRet = cd.rtus.get(i).version;
				}
			}
		}
		return nRet;
	}
	/**
	 * Recursive descent over one JSON object. Each node is added to the list before its children,
	 * so the list is in pre-order with the root first. Fields other than cellid, celltype, text
	 * and items are skipped, including _id and exPropety. On a parse error the stack trace is
	 * printed and the partly filled list is left as is.
	 */
	private void getCellRelationList(JsonReader reader,ArrayList<CellRelationData> cellList,CellRelationData parent)
	{
		CellRelationData cellRelationData = new CellRelationData();
		cellList.add(cellRelationData);
		cellRelationData.parent = parent;
		if(parent!=null){
			parent.child.add(cellRelationData);
		}
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String tagName = reader.nextName();
				if (tagName.equals("cellid")) {
					cellRelationData.cellid = reader.nextString();
				} else if (tagName.equals("celltype")) {
					cellRelationData.celltype = reader.nextString();
				} else if (tagName.equals("text")) {
					cellRelationData.text = reader.nextString();
				} else if (tagName.equals("hasChildren")) {
					 reader.skipValue();
				} else if (tagName.equals("items")) {
					//解析ITEM项的数据，否则跳过
					reader.beginArray();
			        while (reader.hasNext()) {
			        	getCellRelationList(reader,cellList,cellRelationData);
			        }
					reader.endArray();
				} else {
					reader.skipValue();
	            }
	       }
		   reader.endObject();
		} catch (Exception e) {
			e.printStackTrace();	    	
		}
	}
	
    /**
     * cellID is not used. The override is keyed by itemID alone, so it applies to that id in every
     * cell tree. The final true makes findAndModify upsert, creating the ExPropety document when
     * none exists.
     */
    public void setRelationTextByID(String cellID,String itemID,String txt){
		if(DBCellVersionData==null||DBCellRelationsData==null||DBExPropety==null){
			try {
				initMongoDB();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
    	}
    	if(DBExPropety==null){
    		return;
    	}
	    BasicDBObject bdboQuery = new BasicDBObject(this.CELL_ID,itemID);  	
    	BasicDBObject setText=new BasicDBObject(this.TEXT,txt); 
    	BasicDBObject bdboUpdate=new BasicDBObject().append("$set", setText); 
    	DBExPropety.findAndModify(bdboQuery, new BasicDBObject(), 
    	         new BasicDBObject(), false, bdboUpdate, false, true);  
    }
    public void setRelationExPropetyByID(String  itemID, String propety,String value){
		if(DBCellVersionData==null||DBCellRelationsData==null||DBExPropety==null){
			try {
				initMongoDB();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
    	}
    	if(DBExPropety==null){
    		return;
    	}
	    BasicDBObject bdboQuery = new BasicDBObject(this.CELL_ID,itemID);  	
    	// The dotted path sets one key inside the exPropety sub-document and leaves its other keys
    	// unchanged; this also upserts.
    	BasicDBObject setExPropety=new BasicDBObject(this.EX_PROPETY+"."+propety,value); 
    	BasicDBObject bdboUpdate=new BasicDBObject().append("$set", setExPropety); 
    	DBExPropety.findAndModify(bdboQuery, new BasicDBObject(), 
    	         new BasicDBObject(), false, bdboUpdate, false, true);  
    }
    /**
     * Returns the last matching document, or an empty object when none matches or the collection
     * is unavailable.
     */
    public DBObject getRelationExPropetyByID(String  cellID){
		if(DBCellVersionData==null||DBCellRelationsData==null||DBExPropety==null){
			try {
				initMongoDB();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
    	}
    	DBObject retDbo = new BasicDBObject();
    	if(DBExPropety==null){
    		return retDbo;
    	}
    	BasicDBObject bdboQuery = new BasicDBObject(this.CELL_ID,cellID);  	
		DBCursor cur = this.DBExPropety.find(bdboQuery);
		while(cur.hasNext()){
			retDbo = cur.next();
		}
		return retDbo;
    }
}
