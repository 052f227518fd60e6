/*
 * Tests how gather data is saved and queried. SaveHistoryData reads JSON messages from the Redis
 * list HT_PLATFORM, both items already waiting and items sent with pPub, and stores one
 * GatherHistoryData document per device. The setup saves a fixed set for cell 3001: four PW rows
 * on 2026-01-05 plus one on the next day, one TM row and one AE row. Most query tests read that
 * set through GetHistoryData. Saving happens on another thread, so every check first waits for
 * document counts per cell.
 */
package com.torvaren.MI.dataSwitch.historyData;

import static com.torvaren.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.torvaren.CrossTopic.JedisUtil;
import com.torvaren.CrossTopic.PublishTopics;
import com.torvaren.MI.MongodbUtils.MongoUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;

import mongo.MongoStandIn;
import redis.clients.jedis.Jedis;

public class HistoryDataTest {
	/**
	 * The Redis list name, also used as the pPub target that tells the saver to read the list.
	 */
	static final String TOPIC = "HT_PLATFORM";
	static DBCollection history;
	/**
	 * Bounds of 2026-01-05 used by the day queries.
	 */
	static Date day = DataUtils.parseDate("2026-01-05 00:00:00");
	static Date dayEnd = DataUtils.parseDate("2026-01-05 23:59:59");

	/**
	 * TimeStamp is always 2026-01-05 23:00:00; gatherTime comes from each device text.
	 */
	static String gather(int cid, String event, String... devs) {
		return "{\"CellType\":\"OW\",\"CID\":" + cid + ",\"Event\":\"" + event
				+ "\",\"TimeStamp\":\"2026-01-05 23:00:00\",\"CData\":{\"dev\":[" + String.join(",", devs) + "]}}";
	}

	static String dev(int devId, String devType, String time, double value) {
		return "{\"devId\":" + devId + ",\"devType\":\"" + devType + "\",\"gatherTime\":\"" + time
				+ "\",\"devData\":{\"data\":{\"value\":" + value + "}}}";
	}

	static long count(int cellid) {
		return history.count(new BasicDBObject("cellid", cellid));
	}

	@BeforeClass
	public static void start() throws Exception {
		MongoStandIn.start(27017);
		history = new MongoUtils().getDB().getCollection("GatherHistoryData");
		Jedis jedis = JedisUtil.getInstance().getJedis();
		// Clears the list so the only waiting item is the one pushed here.
		jedis.del(TOPIC);
		// waiting in the list before the saver starts
		jedis.rpush(TOPIC, gather(3000, "GD", dev(1, "PW", "2026-01-05 08:00:00", 1)));
		JedisUtil.getInstance().closeJedis(jedis);
		// The instance is not kept; the wait below shows it starts reading the list on creation,
		// including the item pushed before it.
		new SaveHistoryData();
		await("queued data saved", () -> count(3000) == 1);

		// Five devices in one GD message: PW device 1 at 10:00, 12:00 and next day 09:00, PW
		// device 2 at 11:00, TM device 1 at 10:30.
		PublishTopics.getInstance().pPub(TOPIC, gather(3001, "GD",
				dev(1, "PW", "2026-01-05 10:00:00", 2), dev(2, "PW", "2026-01-05 11:00:00", 3),
				dev(1, "PW", "2026-01-05 12:00:00", 4), dev(1, "TM", "2026-01-05 10:30:00", 20),
				dev(1, "PW", "2026-01-06 09:00:00", 5)));
		// The AE row for PW device 3 brings cell 3001 to six documents.
		PublishTopics.getInstance().pPub(TOPIC, gather(3001, "AE", dev(3, "PW", "2026-01-05 13:00:00", 1)));
		PublishTopics.getInstance().pPub(TOPIC, gather(3004, "GD", dev(1, "PW", "2026-01-05 10:00:00", 9)));
		// Cell 3004 is a second cell at 10:00, so the queries show they filter by cell.
		await("query data saved", () -> count(3001) == 6 && count(3004) == 1);
	}

	private static List<String> times(List<DBObject> docs) {
		List<String> times = new ArrayList<String>();
		for (DBObject doc : docs) {
			// Positions 11 to 16 of "yyyy-MM-dd HH:mm:ss" give HH:mm, so a row reads like
			// "10:00/1".
			times.add(((String) doc.get("gatherTime")).substring(11, 16) + "/" + doc.get("devId"));
		}
		return times;
	}

	@Test
	public void gatherDataPublishedOnHtPlatformIsSaved() throws Exception {
		PublishTopics.getInstance().pPub(TOPIC, gather(3002, "GD", dev(5, "TB", "2026-01-05 09:15:30", 7.5)));
		await("saved", () -> count(3002) == 1);

		DBObject doc = history.findOne(new BasicDBObject("cellid", 3002));
		assertEquals(5, doc.get("devId"));
		assertEquals("TB", doc.get("devType"));
		assertEquals("GD", doc.get("Event"));
		assertEquals("2026-01-05 09:15:30", doc.get("gatherTime"));
		// TimeStamp is stored as a Date, while gatherTime above stays text.
		assertEquals(DataUtils.parseDate("2026-01-05 23:00:00"), doc.get("TimeStamp"));
		assertEquals(7.5, ((DBObject) ((DBObject) doc.get("devData")).get("data")).get("value"));
		// The ObjectId id encodes cell, device type and gather time, which the three getters below
		// read back.
		ObjectId id = (ObjectId) doc.get("id");
		assertEquals(3002, RedisToMongoDB.getCidFromID(id));
		assertEquals("TB", RedisToMongoDB.getDevTypeFromID(id));
		assertEquals(DataUtils.parseDate("2026-01-05 09:15:30"), RedisToMongoDB.getDateFromID(id));
	}

	@Test
	public void otherEventsAreDroppedAndLongDevTypesRefused() throws Exception {
		// Event "G" is not saved.
		PublishTopics.getInstance().pPub(TOPIC, gather(3003, "G", dev(1, "PW", "2026-01-05 10:00:00", 1)));
		// A five-character device type is refused.
		PublishTopics.getInstance().pPub(TOPIC, gather(3003, "GD", dev(1, "PWXYZ", "2026-01-05 10:00:00", 1)));
		PublishTopics.getInstance().pPub(TOPIC, gather(3005, "GD", dev(1, "PW", "2026-01-05 10:00:00", 1)));
		// Messages are handled in order, so once 3005 is saved the two before it have been
		// handled.
		await("later data saved", () -> count(3005) == 1);
		assertEquals(0, count(3003));
	}

	@Test
	public void messagesWithoutDataAreSkippedAndTheListGoesOn() throws Exception {
		Jedis jedis = JedisUtil.getInstance().getJedis();
		// Pushed straight onto the list without a notice: one has null CData, the other a null dev
		// list.
		jedis.rpush(TOPIC, "{\"CellType\":\"OW\",\"CID\":3006,\"Event\":\"GD\",\"CData\":null}",
				"{\"CellType\":\"OW\",\"CID\":3006,\"Event\":\"AE\",\"CData\":{\"dev\":null}}");
		JedisUtil.getInstance().closeJedis(jedis);
		// This notice makes the saver read the list; saving 3006 shows the two bad messages did
		// not stop it.
		PublishTopics.getInstance().pPub(TOPIC, gather(3006, "GD", dev(1, "PW", "2026-01-05 10:00:00", 1)));
		await("data after them saved", () -> count(3006) == 1);
	}

	@Test
	public void idKeepsCellTypeAndTimeAndSortsByTime() {
		Date date = DataUtils.parseDate("2030-12-31 23:59:59");
		// A large cell id and a late date round-trip through the id unchanged.
		ObjectId id = RedisToMongoDB.createID(0x7f0000ff, date, "AR");
		assertEquals(0x7f0000ff, RedisToMongoDB.getCidFromID(id));
		assertEquals("AR", RedisToMongoDB.getDevTypeFromID(id));
		assertEquals(date, RedisToMongoDB.getDateFromID(id));
		// 256000 ms is 256 s later; the later id must compare greater.
		ObjectId later = RedisToMongoDB.createID(0x7f0000ff, new Date(date.getTime() + 256000), "AR");
		assertTrue(id.compareTo(later) < 0);
	}

	@Test
	public void queriesSelectCellTypeDevIdEventAndTimeInOrder() {
		// The four PW rows of 2026-01-05 come back in ascending time; the 2026-01-06 row is not
		// included.
		assertEquals(List.of("10:00/1", "11:00/2", "12:00/1", "13:00/3"),
				times(GetHistoryData.query(3001, DataUtils.parseDate("2026-01-05 15:00:00"), 1, "PW")));
		// -1 sorts descending; device 1 with event GD leaves out the AE row.
		assertEquals(List.of("12:00/1", "10:00/1"),
				times(GetHistoryData.query(3001, day, dayEnd, -1, "PW", 1, "GD")));
		assertEquals(List.of("13:00/3"), times(GetHistoryData.query(3001, day, dayEnd, 1, "PW", -1, "AE")));
		// Device -1 and event "" select everything; the last argument caps the result at two rows.
		assertEquals(List.of("13:00/3", "12:00/1"),
				times(GetHistoryData.query(3001, day, dayEnd, -1, "PW", -1, "", 2)));
		// Device type TM returns only the TM row, not PW rows of the same device.
		assertEquals(List.of("10:30/1"), times(GetHistoryData.query(3001, day, dayEnd, 1, "TM")));
		// The range reaching into 2026-01-06 adds the 09:00 row last.
		assertEquals(List.of("10:00/1", "11:00/2", "12:00/1", "13:00/3", "09:00/1"),
				times(GetHistoryData.queryDays(3001, day, DataUtils.parseDate("2026-01-06 00:00:00"), 1, "PW")));
		// Counts the four PW rows of the day, from any device and any event.
		assertEquals(4, GetHistoryData.querySize(3001, day, dayEnd, "PW", -1, "", -1));
		// The newest GD row of PW device 1 is the one from the next day.
		assertEquals(List.of("09:00/1"), times(GetHistoryData.getNewestData(3001, "PW", 1, "GD")));
		assertEquals(List.of("10:30/1"), times(GetHistoryData.getNewestData(3001, "TM", "")));
	}

	@Test
	public void pagesFollowTheSortAcrossAndPastTheEnds() {
		Date end = DataUtils.parseDate("2026-01-06 23:59:59");
		// Descending, two rows per page, starting at page 0, over five PW rows.
		PageInfo pages = GetHistoryData.queryPages(3001, day, end, -1, "PW", -1, 2, 0);
		assertEquals(5, pages.nTotalSize);
		assertEquals(List.of("09:00/1", "13:00/3"), times(pages.result));
		assertTrue(pages.nextPage());
		assertEquals(List.of("12:00/1", "11:00/2"), times(pages.result));
		// orderNum is the position in the whole sort, counting from 1: 09:00, 13:00, 12:00, then
		// 11:00 as 4.
		assertEquals(4, pages.result.get(1).get("orderNum"));
		assertTrue(pages.nextPage());
		assertEquals(List.of("10:00/1"), times(pages.result));
		// Going past the last page returns false and leaves an empty result.
		assertFalse(pages.nextPage());
		assertEquals(0, pages.nResultSize);
		// prePage after the failed nextPage returns the second page.
		assertTrue(pages.prePage());
		assertEquals(List.of("12:00/1", "11:00/2"), times(pages.result));
		assertTrue(pages.firstPage());
		assertFalse(pages.prePage());
		// lastPage holds only the single remaining row.
		assertTrue(pages.lastPage());
		assertEquals(List.of("10:00/1"), times(pages.result));
	}

	@Test
	public void validFlagSelectsMarkedData() {
		// Device 2's only PW row of the day is the 11:00 one.
		ArrayList<DBObject> found = GetHistoryData.query(3001, day, dayEnd, 1, "PW", 2, "");
		// The _id is read as a String, then passed back to mark that row valid.
		GetHistoryData.setDataValid((String) found.get(0).get("_id"));
		// Only the marked row comes back as valid data.
		assertEquals(List.of("11:00/2"), times(GetHistoryData.getValidData(3001, day, 1, "PW")));
	}

	@Test
	public void aggregateSumAddsValuesPerDevice() {
		// Sums the data values of PW rows of the day per device, for any event.
		List<?> sums = (List<?>) GetHistoryData.aggregateSum(3001, day, dayEnd, "PW", "");
		Map<Object, Object> byDev = new HashMap<Object, Object>();
		for (Object o : sums) {
			byDev.put(((DBObject) o).get("devId"), ((DBObject) o).get("sum"));
		}
		// Device 1 is 2 + 4 = 6 because the next day's 5 falls outside the range; device 3's 1
		// comes from the AE row.
		assertEquals(Map.of(1, 6.0, 2, 3.0, 3, 1.0), byDev);
	}
}
