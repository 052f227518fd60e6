/*
 * Receives gathered-data JSON messages from a subscribed channel, keeps only AE and GD events, and
 * inserts one document per device into the GatherHistoryData collection. Each document gets a
 * 12-byte key built from cell id, device type and gather time in seconds. The static helpers build
 * and take apart the same key. onPEvent retries a message until doData reports it handled. A true
 * return means stored or deliberately dropped; only a failed insert returns false. The
 * subscription is made only after the topic client reports that it is ready, in onInitFinished.
 */
package com.torvaren.MI.dataSwitch.historyData;

import com.google.gson.Gson;
import com.torvaren.CrossTopic.TpCursor;
import com.torvaren.CrossTopic.TpListener;
import com.torvaren.CrossTopic.jCrossTopic;
import com.torvaren.MI.MongodbUtils.MongoUtils;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class RedisToMongoDB implements TpListener {
	private jCrossTopic jc = null;
	private MongoClient mg;
	private DB db;
	private DBCollection GatherHistoryData;
	static Logger log = Logger.getLogger(RedisToMongoDB.class);
	public RedisToMongoDB() {
		log.info("start history data FromRedis");
		// Mongo is set up before the topic client is created. If this fails, GatherHistoryData
		// stays null and updateGatherData tries initMongodb again on each message.
		initMongodb();
		initRedis();
	}

	// 初始化
	private void initRedis() {
		try {
			jc = new jCrossTopic(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 订阅频道
	private void subChannel() {
		String channel1 = "HT_PLATFORM";
		// This is a pattern subscription, and its messages arrive through onPEvent rather than
		// onEvent.
		jc.pSub(channel1);
	}

	/**
	 * Looks through the existing indexes for one whose key includes id, and creates an ascending
	 * id index only when none is found. This keeps the constructor from adding it again on every
	 * start.
	 */
	private void createIndex() {
		boolean bFind = false;
		List<DBObject> indexInfo = GatherHistoryData.getIndexInfo();
		log.info(indexInfo);
		for (int i = 0; i < indexInfo.size(); i++) {
			DBObject indexi = indexInfo.get(i);
			DBObject keyObj = (DBObject) indexi.get("key");
			Integer id = (Integer) keyObj.get("id");
			if (id != null) {
				log.info("id:" + id);
				bFind = true;
				break;
			}
		}
		if (!bFind) {
			GatherHistoryData.createIndex(new BasicDBObject("id", 1));
		}
	}

	private void initMongodb() {
		MongoUtils mongoUtils;
		try {
			mongoUtils = new MongoUtils();
			db = mongoUtils.getDB();
			if (db != null) {
				GatherHistoryData = db.getCollection("GatherHistoryData");
				createIndex();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 当订阅的频道产生事件是回调
	@Override
	public void onPEvent(TpCursor tpCursor) {
		try {
			String strData = tpCursor.getNext();
			// A message that fails is retried every 2 seconds with the same strData, and the loop
			// moves to the next message only after success. An interrupt stops the loop but
			// restores the flag. The cursor is closed on every path.
			while (true) {
				if (doData(strData)) {
					strData = tpCursor.getNext();
					if (strData == null) {
						break;
					}
				} else {
					log.error("Save History Error,try again in 2 seconds");
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
		} finally {
			tpCursor.close();
		}
	}

	// 对订阅的数据处理
	public boolean doData(String strData) {
		boolean bRet = false;
		// 将Json串封装成GatherInfo
		GatherInfo gi = getGatherInfo(strData);
		if (gi == null) {
			log.info("getGatherInfo is null");
			// JSON that fails to parse returns true, so the message is dropped rather than retried
			// forever.
			return true;
		}
		// 先忽略其他事件的数据
		if ("AE".equals(gi.Event) || "GD".equals(gi.Event)) {
			// A bad device type would also fail on every retry, so it is logged and dropped.
			if (!hasValidDevTypes(gi)) {
				log.error("RedisToMongoDB throw a data with invalid devType,data:"
						+ strData);
				return true;
			}
			// 更新，也就是将数据插入到Mongodb中
			bRet = updateGatherData(gi);
			if (bRet && gi.Event.equals("AE")) { // 保存失败时重试，成功后才交给报警分析
				AlarmAnalyse.addData(gi);
			}
		} else {
			log.info("RedisToMongoDB throw a data,event:" + gi.Event + ",data:"
					+ strData);
			bRet = true;
		}
		return bRet;
	}

	// 设备类型需能放入12字节的ObjectID（基站id 4字节 + 设备类型 + 采集时间 4字节）
	private boolean hasValidDevTypes(GatherInfo gi) {
		// A missing CData or dev list passes here, because updateGatherData drops those cases
		// itself. A device whose type is longer than 4 bytes fails, since 4 cell bytes + type + 4
		// time bytes must fit in 12.
		if (gi.CData == null || gi.CData.dev == null) {
			return true;
		}
		for (int j = 0; j < gi.CData.dev.size(); j++) {
			SensorGatherData ssGd = gi.CData.dev.get(j);
			if (ssGd == null || ssGd.devType == null
					|| ssGd.devType.getBytes().length > 12 - 4 - 4) {
				return false;
			}
		}
		return true;
	}

	// Json转化成bean
	private GatherInfo getGatherInfo(String strJson) {
		Gson gs = new Gson();
		GatherInfo gf = null;
		try {
			gf = gs.fromJson(strJson, GatherInfo.class);
		} catch (Exception e) {
			log.info("strJson:" + strJson);
			log.info(e.getMessage());
		}
		return gf;
	}

	// 将采集的数据插入到mongodb
	public boolean updateGatherData(GatherInfo gi) {
		boolean bRet = false;
		// Reconnects lazily, so a Mongo outage returns false and onPEvent keeps retrying.
		if (GatherHistoryData == null) {
			initMongodb();
			if (GatherHistoryData == null) {
				log.error("error:get GatherHistoryData instance error");
				return bRet;
			}
		}
		// 下面就是插入到GatherHistoryData历史数据集合
		if (gi.CData == null) {
			log.error("gi.CData is null");
			return true; // 没有可保存的数据，不再重试
		}
		if (gi.CData.dev == null) {
			log.error("gi.CData.dev == null");
			return true;
		}
		// All devices of one message go in a single insert. If it throws, the whole message is
		// retried.
		BasicDBObject[] documents = new BasicDBObject[gi.CData.dev.size()];
		for (int j = 0; j < gi.CData.dev.size(); j++) {
			// 存储进来的设备
			SensorGatherData ssGd = gi.CData.dev.get(j);
			// 将每个设备数据处理成bson数据bean
			BasicDBObject document = new BasicDBObject();
			// id 的组成：基站id(4字节) + 设备类型 + 采集时间(4字节)
			int nByteLength = 0;
			int cellid = gi.CID;
			byte[] bCellId = DataUtils.intToByteArray(cellid);   //将cid变为字节数组
			// The scratch buffer is much larger than 12 bytes. Only the first nByteLength bytes
			// are copied into the key, and the rest of the 12 stay zero. For type "RF" that is
			// 4+2+4 = 10 bytes followed by 2 zero bytes.
			byte[] index = new byte[128];
			System.arraycopy(bCellId, 0, index, 0, bCellId.length);
			nByteLength += bCellId.length;
			// 时间
			Date date = DataUtils.parseDate(ssGd.gatherTime); // 采集时间
			// 也就是距离1970年1月1号的秒数
			int nTimeStamp = (int) (date.getTime() / 1000);
			// 先将设备类型加进去
			byte[] bSensorType = ssGd.devType.getBytes();
			System.arraycopy(bSensorType, 0, index, nByteLength,
					bSensorType.length);
			nByteLength += bSensorType.length;
			// 时间戳转成4个字节
			byte[] bTimeStamp = DataUtils.intToByteArray(nTimeStamp);
			System.arraycopy(bTimeStamp, 0, index, nByteLength,
					bTimeStamp.length);
			nByteLength += bTimeStamp.length;
			// 构建ObjectID 的长度是12个字节
			byte[] bIndex = new byte[12];
			System.arraycopy(index, 0, bIndex, 0, nByteLength);
			// 通过id字节数转成id
			ObjectId objectId = new ObjectId(bIndex);
			// 添加了id
			document.put("id", objectId);
			// cellId
			document.put("cellid", cellid);
			// 接收的时间
			Date receiveTime = DataUtils.parseDate(gi.TimeStamp);
			document.append("TimeStamp", receiveTime);
			// dev
			document.append("devId", ssGd.devId);
			document.append("devType", ssGd.devType);
			document.append("gatherTime", ssGd.gatherTime);
			document.append("Event", gi.Event);
			// 构造子bean(Bson)数据
			BasicDBObject gatherData = makeSensorData(ssGd);
			document.append("devData", gatherData);
			documents[j] = document;
		}
		// 插入到集合中去
		try {
			GatherHistoryData.insert(documents);
			bRet = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}


	/**
	 * Rebuilds the same key as updateGatherData from a cell id, a date and a device type, so
	 * callers can look up a stored record. Sub-second parts of the date are dropped.
	 */
	public static ObjectId createID(int cId, Date date, String strDevType) {
		// id 的组成：基站id(4字节) + 设备类型 + 采集时间(4字节)
		int nByteLength = 0;
		int cellid = cId;
		byte[] bCellId = DataUtils.intToByteArray(cellid);
		byte[] index = new byte[128];
		System.arraycopy(bCellId, 0, index, 0, bCellId.length);
		nByteLength += bCellId.length;
		// 时间
		int nTimeStamp = (int) (date.getTime() / 1000);
		byte[] bSensorType = strDevType.getBytes();
		System.arraycopy(bSensorType, 0, index, nByteLength,
				bSensorType.length);
		nByteLength += bSensorType.length;
		byte[] bTimeStamp = DataUtils.intToByteArray(nTimeStamp);
		System.arraycopy(bTimeStamp, 0, index, nByteLength,
				bTimeStamp.length);
		nByteLength += bTimeStamp.length;
		// 构建12字节的ObjectID
		byte[] bIndex = new byte[12];
		System.arraycopy(index, 0, bIndex, 0, nByteLength);
		return new ObjectId(bIndex);
	}

	/**
	 * Reads the cell id back from the first 4 key bytes.
	 */
	public static int getCidFromID(ObjectId oId) {
		int nRet = -1;
		// 根据给定的id串转成字节数组
		byte[] bb = oId.toByteArray();
		byte[] bId = new byte[4];
		System.arraycopy(bb, 0, bId, 0, 4);
		nRet = DataUtils.toInt(bId);

		return nRet;
	}

	/**
	 * Always reads exactly bytes 4-5, so it only matches the stored type when that type is 2 bytes
	 * long.
	 */
	public static String getDevTypeFromID(ObjectId oId) {
		String strRet = "";
		byte[] bb = oId.toByteArray();

		byte[] bId = new byte[2];
		System.arraycopy(bb, 4, bId, 0, 2);
		strRet = new String(bId);
		return strRet;
	}

	/**
	 * Reads bytes 6-9 as seconds since the epoch, which lines up with the key only for a 2-byte
	 * device type. It then multiplies by 1000 to get milliseconds for Date.
	 */
	public static Date getDateFromID(ObjectId oId) {
		Date dRet = null;
		byte[] bb = oId.toByteArray();

		byte[] bId = new byte[4];
		System.arraycopy(bb, 6, bId, 0, 4);
		long n = DataUtils.toInt(bId);
		n = n * 1000;
		dRet = new Date(n);
		return dRet;
	}
//MAPPING成不同的数据类型传输到mongodb的集合中
	// 构建Gather字段bean
	private  BasicDBObject makeSensorData(SensorGatherData ssGd) {
		// 返回值
		BasicDBObject retObj = null;
		// 得到设备数据的bean
		DevData devData = ssGd.devData;
		// 根据对象获得相应的类
		Class cls = devData.getClass();
		// 获得字段
		Field[] flds = cls.getFields();
		// 存在的话
		if (flds != null) {
			// For each non-null public field of devData, collects that object's public Integer,
			// Double and String fields into a sub-document stored under the outer field name. If
			// every field is null, the result is null.
			for (int i = 0; i < flds.length; i++) {
				try {
					// 字段名
					String fieldName = flds[i].getName();
					Object fieldValue = flds[i].get(devData);
					if (fieldValue != null) {
						if (retObj == null) {
							// 创建一个BasicDBObject这个就是执行的bson数据bean
							retObj = new BasicDBObject();
						}
						// 遍历子对象的字段
						Class cls1 = fieldValue.getClass();
						BasicDBObject field = new BasicDBObject();
						Field[] flds1 = cls1.getFields();
						for (int j = 0; j < flds1.length; j++) {
							String fieldName1 = flds1[j].getName();
							Object fieldValue1 = flds1[j].get(fieldValue);
							if (fieldValue1 instanceof Integer || fieldValue1 instanceof Double
									|| fieldValue1 instanceof String) {
								field.append(fieldName1, fieldValue1);
							}
							if (field != null) {
								retObj.append(fieldName, field);
							}
						}
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			return retObj;
		}
		return retObj;
	}

	@Override
	public void onEvent(String strTopic, String tpData) {

	}

	@Override
	public void onError(Exception e) {

	}

	@Override
	public void onInitFinished() {
		// Called once the topic client is ready, which is the only place the channel is
		// subscribed.
		subChannel();
	}

	// 停止
	public void stop() {
		jc.unsubscribe();
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {

		return super.clone();
	}

	/**
	 * Reads the whole file into a String with the platform charset. It returns null if the file is
	 * missing or a read fails.
	 */
	public static String readTestData(String file) {
		File f = new File(file);
		if (f.exists()) {
			InputStream in;
			byte[] b;
			try {
				in = new FileInputStream(f);
				b = new byte[(int) f.length()];

				try {
					in.read(b);
					String ss = new String(b);
					return ss;
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					in.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	

	/**
	 * Test entry point that feeds one message from a file straight to doData, with no subscription
	 * involved.
	 */
	public static void main(String[] args) {
		
		// 测试代码
		RedisToMongoDB rd = new RedisToMongoDB();
		String ss = readTestData("D:\\Tomcat7.0\\bin\\CellRelations.txt");
		rd.doData(ss);

	}
}
