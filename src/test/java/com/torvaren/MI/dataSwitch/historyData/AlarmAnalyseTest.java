/*
 * Tests alarm analysis. GatherInfo messages go to AlarmAnalyse's worker through addData, and the
 * resulting duration records are read from AlarmDurationAnalysis and compared as sorted
 * "devId:type:value:DESC:start-end" rows. Because the worker runs on its own thread, process()
 * ends every batch with a marker message for cell 4999 and waits for the marker's record, so all
 * earlier messages have been handled. The dictionary in AlarmDic is loaded in the setup and
 * decides which WTS, DR, PW and other types are recorded. The last test inserts records directly
 * and checks the aggregation queries.
 */
package com.torvaren.MI.dataSwitch.historyData;

import static com.torvaren.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.torvaren.MI.MongodbUtils.MongoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import mongo.MongoStandIn;

public class AlarmAnalyseTest {
	static DB db;
	static DBCollection records;
	static int marker = 0;

	@BeforeClass
	public static void start() {
		MongoStandIn.start(27017);
		db = new MongoUtils().getDB();
		records = db.getCollection("AlarmDurationAnalysis");
		DBCollection dic = db.getCollection("AlarmDic");
		// Dictionary rows: type, value and description. PW 2 feeds the environment test, WTS 1 and
		// DR 1 feed the other-type tests.
		dic.insert(entry("WTS", 1, "水泵故障"), entry("PW", 2, "电流过高"), entry("DR", 1, "门禁打开"));
	}

	static DBObject entry(String type, int value, String desc) {
		return new BasicDBObject("ALARM_TYPE", type).append("ALARM_VALUE", value).append("DESC", desc);
	}

	/**
	 * Builds an "AE" event for one cell; every device text from dev() goes into CData.dev.
	 */
	static String ae(int cid, String cellType, String... devs) {
		return "{\"CellType\":\"" + cellType + "\",\"CID\":" + cid + ",\"Event\":\"AE\",\"TimeStamp\":\"2026-02-01 12:00:00\","
				+ "\"CData\":{\"dev\":[" + String.join(",", devs) + "]}}";
	}

	/**
	 * gatherTime is always on 2026-02-01, so only the clock time varies between tests.
	 */
	static String dev(int devId, String devType, String time, double value, int result) {
		return "{\"devId\":" + devId + ",\"devType\":\"" + devType + "\",\"gatherTime\":\"2026-02-01 " + time
				+ "\",\"devData\":{\"alarm\":{\"value\":" + value + ",\"result\":" + result + "}}}";
	}

	// an intrusion is looked up by device and time, not by cell: each test has its own devIds

	/** Hands the messages to the alarm thread and waits until it has handled them. */
	static void process(String... messages) throws InterruptedException {
		for (String message : messages) {
			AlarmAnalyse.addData(new Gson().fromJson(message, GatherInfo.class));
		}
		// A new devId for every call keeps each marker's record apart from earlier markers at the
		// same 00:00:00 gather time.
		int id = ++marker;
		// An AR value of 4 with result 0 always yields an intrusion record, as the first test
		// shows, so the marker leaves a visible row.
		AlarmAnalyse.addData(new Gson().fromJson(ae(4999, "OW", dev(id, "AR", "00:00:00", 4, 0)), GatherInfo.class));
		// The worker handles messages in order, so once the marker's record exists, every message
		// queued before it has been handled.
		await("marker " + id, () -> records.count(new BasicDBObject("cellId", 4999).append("devId", id)) == 1);
	}

	/** devId:alarmType:alarmValue:DESC:start-end of a cell's records */
	static List<String> recordsOf(int cellId) {
		List<String> rows = new ArrayList<String>();
		for (DBObject r : records.find(new BasicDBObject("cellId", cellId)).toArray()) {
			// substring(11) cuts the "yyyy-MM-dd " date, leaving HH:mm:ss.
			rows.add(r.get("devId") + ":" + r.get("alarmType") + ":" + r.get("alarmValue") + ":" + r.get("DESC") + ":"
					+ AlarmAnalyseEx.formatDate((Date) r.get("StartTime")).substring(11) + "-"
					+ AlarmAnalyseEx.formatDate((Date) r.get("EndTime")).substring(11));
		}
		// Sorted so the comparison does not depend on the order find returns records in.
		rows.sort(null);
		return rows;
	}

	static List<String> sorted(String... rows) {
		List<String> sorted = new ArrayList<String>(Arrays.asList(rows));
		sorted.sort(null);
		return sorted;
	}

	@Test
	public void aeDataSavedByTheHistoryPathBecomesAlarmRecord() throws Exception {
		// No process() here: the message goes through RedisToMongoDB.doData, so the test waits for
		// the record count directly.
		new RedisToMongoDB().doData(ae(4001, "OW", dev(11, "AR", "10:00:00", 4, 0)));
		await("record", () -> records.count(new BasicDBObject("cellId", 4001)) == 1);
		// AR value 4 with result 0 becomes one DIS record that starts and ends at its gather time.
		assertEquals(sorted("11:DIS:4:人员闯入:10:00:00-10:00:00"), recordsOf(4001));
		assertEquals("OW", records.findOne(new BasicDBObject("cellId", 4001)).get("cellType"));
	}

	@Test
	public void intrusionIsRecordedOncePerGatherTime() throws Exception {
		// The second message repeats device 1 at 10:00:00 and adds nothing; 10:05:00 starts a
		// second record.
		process(ae(4002, "OW", dev(1, "AR", "10:00:00", 4, 0)), ae(4002, "OW", dev(1, "AR", "10:00:00", 4, 0)),
				ae(4002, "OW", dev(1, "AR", "10:05:00", 4, 0)));
		assertEquals(sorted("1:DIS:4:人员闯入:10:00:00-10:00:00", "1:DIS:4:人员闯入:10:05:00-10:05:00"), recordsOf(4002));
	}

	@Test
	public void valveReportsWithinTheCycleExtendAndMergeRecords() throws Exception {
		// AR value 1 with result 1 is an AIS report. 10:00:20 extends the first record, and
		// 10:01:40 is 80 s after that end, so it starts a new one.
		process(ae(4003, "OW", dev(1, "AR", "10:00:00", 1, 1)), ae(4003, "OW", dev(1, "AR", "10:00:20", 1, 1)),
				ae(4003, "OW", dev(1, "AR", "10:01:40", 1, 1)));
		assertEquals(sorted("1:AIS:1:阀门开启报警:10:00:00-10:00:20", "1:AIS:1:阀门开启报警:10:01:40-10:01:40"),
				recordsOf(4003));
		// 10:00:50 extends the first; 10:01:15 lies within the cycle of both and merges them
		process(ae(4003, "OW", dev(1, "AR", "10:00:50", 1, 1)), ae(4003, "OW", dev(1, "AR", "10:01:15", 1, 1)));
		// The gap is bridged, leaving one record from 10:00:00 to 10:01:40.
		assertEquals(sorted("1:AIS:1:阀门开启报警:10:00:00-10:01:40"), recordsOf(4003));
	}

	@Test
	public void valveAndPumpRecordsAreFoundByTheirValueWhateverTheResult() throws Exception {
		// The result here is 0 rather than the 1 of the earlier valve test, and both devices still
		// extend their records to 10:00:20.
		process(ae(4010, "OW", dev(1, "AR", "10:00:00", 2, 0), dev(2, "WTS", "10:00:00", 1, 0)),
				ae(4010, "OW", dev(1, "AR", "10:00:20", 2, 0), dev(2, "WTS", "10:00:20", 1, 0)));
		assertEquals(sorted("1:AIS:2:阀门拆卸报警:10:00:00-10:00:20", "2:WTS:1:水泵故障:10:00:00-10:00:20"), recordsOf(4010));
	}

	@Test
	public void aMessageThatFailsIsDroppedAndLaterOnesAreStillAnalysed() throws Exception {
		// The first message's device has no gatherTime and no result. It adds no row, yet device 2
		// in the next message is still recorded.
		process(ae(4011, "OW", "{\"devId\":1,\"devType\":\"AR\",\"devData\":{\"alarm\":{\"value\":4}}}"),
				ae(4011, "OW", dev(2, "AR", "10:00:00", 4, 0)));
		assertEquals(sorted("2:DIS:4:人员闯入:10:00:00-10:00:00"), recordsOf(4011));
	}

	@Test
	public void aeDataIsAnalysedOnceWhenItsSavingIsRetried() throws Exception {
		DBCollection history = db.getCollection("GatherHistoryData");
		// A unique index on id and devId makes a second insert of the same pair fail.
		history.createIndex(new BasicDBObject("id", 1).append("devId", 1), new BasicDBObject("unique", true));
		// The same id the saver builds for this message: cell 4012, gather time 10:00:00, type DR.
		DBObject taken = new BasicDBObject("id", RedisToMongoDB.createID(4012, DataUtils.parseDate("2026-02-01 10:00:00"), "DR"))
				.append("devId", 1);
		history.insert(taken); // the saver's insert of the same id fails until it is removed
		RedisToMongoDB saver = new RedisToMongoDB();
		String message = ae(4012, "OW", dev(1, "DR", "10:00:00", 1, 0));
		// doData returns false while the insert fails, and a retry fails the same way.
		assertFalse(saver.doData(message));
		assertFalse(saver.doData(message));
		history.remove(taken);
		assertTrue(saver.doData(message));
		// Called with no messages, it only waits for a marker, so everything queued so far has
		// been handled.
		process();
		// A single row, although doData ran three times, shows the data was analysed only once.
		assertEquals(sorted("1:DR:1:门禁打开:10:00:00-10:00:00"), recordsOf(4012));
	}

	@Test
	public void zeroAndFiveCloseTheLatestRecord() throws Exception {
		// Trace: device 1, cleared 3 s later, leaves no row. Device 2, cleared 10 s later, keeps a
		// row ending 10:00:00. Device 3's value 5 at 10:00:30 closes its intrusion with that end
		// time.
		process(ae(4004, "OW", dev(1, "AR", "10:00:00", 1, 1), dev(2, "AR", "10:00:00", 2, 2), dev(3, "AR", "10:00:00", 4, 0)),
				ae(4004, "OW", dev(1, "AR", "10:00:03", 0, 0), dev(2, "AR", "10:00:10", 0, 0), dev(3, "AR", "10:00:30", 5, 0)));
		// a report cleared within InvalidAISAlarm is removed; the others get their end time
		assertEquals(sorted("2:AIS:2:阀门拆卸报警:10:00:00-10:00:00", "3:DIS:4:人员闯入:10:00:00-10:00:30"), recordsOf(4004));
	}

	@Test
	public void unknownIntrusionValueSkipsTheRestOfTheMessage() throws Exception {
		// Value 7 is not a known intrusion value; device 2's valid report in the same message is
		// not recorded either.
		process(ae(4005, "OW", dev(1, "AR", "10:00:00", 7, 0), dev(2, "AR", "10:00:00", 4, 0)));
		assertEquals(sorted(), recordsOf(4005));
	}

	@Test
	public void environmentAlarmsOnOilWellsUseTheDictionaryAndTheirCycle() throws Exception {
		// On an OW cell, PW with result 2 is recorded as AES with value 2 and the dictionary's
		// DESC. 10:02:00 extends the record, and 10:06:00, four minutes later, starts a new one.
		process(ae(4006, "OW", dev(1, "PW", "10:00:00", 0, 2)), ae(4006, "OW", dev(1, "PW", "10:02:00", 0, 2)),
				ae(4006, "OW", dev(1, "PW", "10:06:00", 0, 2)), ae(4007, "XX", dev(1, "TM", "10:00:00", 0, 2)));
		assertEquals(sorted("1:AES:2:电流过高:10:00:00-10:02:00", "1:AES:2:电流过高:10:06:00-10:06:00"), recordsOf(4006));
		// The same report on cell type XX gives no record at all.
		assertEquals(sorted(), recordsOf(4007));
	}

	@Test
	public void otherTypesAreRecordedOnlyWhenTheDictionaryHasThem() throws Exception {
		// DR 9, XX 1 and GS 3 have no dictionary entry and leave no rows; WTS 1 is extended by the
		// 10:00:20 report.
		process(ae(4008, "OW", dev(1, "WTS", "10:00:00", 1, 1), dev(2, "DR", "10:00:00", 1, 0),
				dev(3, "DR", "10:00:00", 9, 0), dev(4, "XX", "10:00:00", 1, 0), dev(5, "GS", "10:00:00", 3, 0)),
				ae(4008, "OW", dev(1, "WTS", "10:00:20", 1, 1)));
		assertEquals(sorted("1:WTS:1:水泵故障:10:00:00-10:00:20", "2:DR:1:门禁打开:10:00:00-10:00:00"), recordsOf(4008));

		// GS 3 is added only now, after the earlier GS report was ignored.
		db.getCollection("AlarmDic").insert(entry("GS", 3, "燃气泄漏"));
		// Called after the insert, so the next analysis uses the new GS entry.
		AlarmAnalyse.getAlarmDic();
		process(ae(4009, "OW", dev(5, "GS", "10:00:00", 3, 0)));
		assertEquals(sorted("5:GS:3:燃气泄漏:10:00:00-10:00:00"), recordsOf(4009));
	}

	static void record(int cellId, String type, int devId, int value, String start, String end) {
		// Written straight to the collection on 2026-03-01, with DESC "d" plus the value, to test
		// the queries without the analysis thread.
		records.insert(new BasicDBObject("cellId", cellId).append("cellType", "OW").append("devType", "AR")
				.append("devId", devId).append("alarmValue", value).append("alarmType", type).append("DESC", "d" + value)
				.append("StartTime", AlarmAnalyseEx.getDate("2026-03-01 " + start))
				.append("EndTime", AlarmAnalyseEx.getDate("2026-03-01 " + end)));
	}

	static List<String> rows(DBObject result, String... keys) {
		List<String> rows = new ArrayList<String>();
		// The aggregation result has to be a list of DBObjects; each row joins the requested keys
		// with spaces.
		for (Object o : (List<?>) result) {
			StringBuilder row = new StringBuilder();
			for (String key : keys) {
				Object value = ((DBObject) o).get(key);
				// Dates appear as HH:mm through substring(11, 16); other values use their string
				// form.
				row.append(value instanceof Date ? AlarmAnalyseEx.formatDate((Date) value).substring(11, 16) : value).append(' ');
			}
			rows.add(row.toString().trim());
		}
		rows.sort(null);
		return rows;
	}

	@Test
	public void statisticsCountRecordsOverlappingTheSpanForRequestedCellsAndTypes() {
		record(4101, "AIS", 1, 1, "10:10:00", "10:20:00"); // starts inside
		record(4101, "AIS", 1, 1, "09:50:00", "10:05:00"); // ends inside
		record(4102, "WTS", 2, 1, "09:00:00", "12:00:00"); // spans
		record(4102, "AIS", 3, 1, "08:00:00", "09:00:00"); // before
		record(4103, "AIS", 1, 1, "10:10:00", "10:20:00"); // cell not asked for
		record(4101, "DIS", 1, 4, "10:10:00", "10:20:00"); // type not asked for
		// A second AIS device in 4101 with value 2; it inside the span too.
		record(4101, "AIS", 5, 2, "10:30:00", "10:40:00");
		ArrayList<Integer> cells = new ArrayList<Integer>(Arrays.asList(4101, 4102));
		ArrayList<String> types = new ArrayList<String>(Arrays.asList("AIS", "WTS"));
		Date start = AlarmAnalyseEx.getDate("2026-03-01 10:00:00");
		Date end = AlarmAnalyseEx.getDate("2026-03-01 11:00:00");

		// 4101 counts its two overlapping AIS records and device 5's, which is 3. DIS, the record
		// ending before 10:00 and cell 4103 are left out.
		assertEquals(sorted("4101 3", "4102 1"), rows(AlarmAnalyse.aggregateAll(cells, types, start, end), "cellId", "num"));
		assertEquals(sorted("4101 3", "4102 1"),
				rows(new AlarmAnalyseEx().aggregateAlarmTypes(cells, types, start, end), "cellId", "num"));
		assertEquals(sorted("4101 AIS 3", "4102 WTS 1"),
				rows(AlarmAnalyse.aggregateTypes(cells, types, start, end), "cellId", "alarmType", "num"));
		// With 1 as the last argument, device 5's value-2 record is not among the rows.
		assertEquals(sorted("4101 1 1 10:10", "4101 1 1 09:50", "4102 2 1 09:00"),
				rows(AlarmAnalyse.aggregateItems(cells, types, start, end, 1), "cellId", "devId", "alarmValue", "StartTime"));

		List<String> devs = new ArrayList<String>();
		// Each cell carries a devs list grouped by device, type, value and DESC, with a count in
		// num.
		for (Object cell : (List<?>) AlarmAnalyse.aggregate(cells, types, start, end)) {
			Object cellId = ((DBObject) cell).get("cellId");
			for (String dev : rows((DBObject) ((DBObject) cell).get("devs"), "devId", "alarmType", "alarmValue", "DESC", "num")) {
				devs.add(cellId + " " + dev);
			}
		}
		devs.sort(null);
		// Device 1's two AIS records in 4101 are grouped into num 2.
		assertEquals(sorted("4101 1 AIS 1 d1 2", "4101 5 AIS 2 d2 1", "4102 2 WTS 1 d1 1"), devs);
	}
}
