/*
 * Checks that CellRelations turns registration messages on the bus into stored relation trees, RTU
 * versions and device-to-RTU lookups, read back through CellRelationsDataUtils. Each test
 * publishes "OW/<cid>/RG" messages and waits until the RTU's version is stored, so the handler is
 * known to have finished before anything is read. Relation JSON is flattened by tree() into
 * compact text, so an entire tree is compared in one assertion. Each test uses its own cell ids,
 * so data left by other tests does not affect it.
 */
package com.torvaren.MI.CellRelations;

import static com.torvaren.TestSupport.await;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvaren.MI.MongodbUtils.CellRelationsDataUtils;
import com.torvaren.msgQueue.Bundle.TopicReceiver;
import com.torvaren.msgQueue.DataTransfer.TopicData;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import mongo.MongoStandIn;

public class CellRelationsTest {
	static TopicReceiver bus;

	@BeforeClass
	public static void start() {
		// Started before CellRelations and TopicReceiver are created, so both find the database on
		// port 27017.
		MongoStandIn.start(27017);
		// The instance is not kept; the tests rely only on its reaction to registration topics
		// published on the bus.
		new CellRelations();
		bus = new TopicReceiver();
	}

	/**
	 * The device type is the first two characters of the id, so "TM1" becomes type "TM". An id
	 * shorter than two characters throws.
	 */
	static String devs(String... ids) {
		List<String> devs = new ArrayList<String>();
		for (String id : ids) {
			// Builds the text by concatenation, so ids must not contain quotes.
			devs.add("{\"devId\":\"" + id + "\",\"devType\":\"" + id.substring(0, 2) + "\"}");
		}
		return "[" + String.join(",", devs) + "]";
	}

	/** Publishes a registration and waits until the RTU's version is stored. */
	static void register(String cid, String rtu, int version, String cdata) throws InterruptedException {
		bus.publishTopic(new TopicData("OW/" + cid + "/RG", "{\"CellType\":\"OW\",\"CID\":\"" + cid + "\",\"FROM\":\"" + rtu
				+ "\",\"TO\":\"SRV\",\"TimeStamp\":\"2026-12-10 10:00:00\",\"CData\":{\"version\":" + version + "," + cdata + "}}"));
		// If the same version is already stored, the condition holds at once and this returns
		// before the message is handled.
		await(rtu + " version " + version, () -> CellRelationsDataUtils.getRtuVersion(cid, rtu) == version);
	}

	/** The tree as text: id(text)[children] */
	static String tree(JsonElement items) {
		StringBuilder out = new StringBuilder();
		// Expects a JSON array; each item needs "cellid" and "text". Example: one item S1/site
		// whose items hold A1/area gives "S1(site)[A1(area)]".
		for (JsonElement e : (JsonArray) items) {
			JsonObject item = e.getAsJsonObject();
			out.append(item.get("cellid").getAsString()).append('(').append(item.get("text").getAsString()).append(')');
			// The property object is appended as its raw JSON text, directly after the
			// parentheses.
			if (item.has("exPropety")) {
				out.append(item.get("exPropety"));
			}
			if (item.has("items")) {
				out.append('[').append(tree(item.get("items"))).append(']');
			}
			out.append(' ');
		}
		// Trims the space left after the last item.
		return out.toString().trim();
	}

	static String relation(String cid) {
		return tree(JsonParser.parseString(CellRelationsDataUtils.getRelationByCellID(cid)).getAsJsonObject().get("items"));
	}

	/**
	 * Describes site S1 with device PW1 and child area A1 with device TM1, plus AR1 at top level.
	 * A device's text is its type, and a node's child nodes come before its devices.
	 */
	static final String SITE = "\"node\":[{\"NodeID\":\"S1\",\"NodeName\":\"site\",\"NodeType\":\"SITE\",\"dev\":" + devs("PW1")
			+ ",\"node\":[{\"NodeID\":\"A1\",\"NodeName\":\"area\",\"NodeType\":\"AREA\",\"dev\":" + devs("TM1") + "}]}],\"dev\":"
			+ devs("AR1");

	@Test
	public void registrationOnTheBusBecomesRelationsAndVersion() throws Exception {
		register("6001", "RTU1", 1, SITE);
		assertEquals("S1(site)[A1(area)[TM1(TM)] PW1(PW)] AR1(AR)", relation("6001"));
		int found = 0;
		// getRelations("OW") lists every OW cell, including those of other tests, so the loop
		// picks out 6001 and counts it.
		for (JsonElement cell : JsonParser.parseString(CellRelationsDataUtils.getRelations("OW")).getAsJsonArray()) {
			if (cell.getAsJsonObject().get("cellid").getAsString().equals("6001")) {
				assertEquals("OW", cell.getAsJsonObject().get("celltype").getAsString());
				assertEquals(relation("6001"), tree(cell.getAsJsonObject().get("items")));
				found++;
			}
		}
		assertEquals(1, found);
		// A cell type with no registrations gives an empty JSON array.
		assertEquals("[]", CellRelationsDataUtils.getRelations("WS"));
		assertEquals("RTU1", CellRelationsDataUtils.getRTUID("6001", "TM1"));
	}

	@Test
	public void sameVersionChangesNothingAndNewVersionReplacesOnlyItsRtu() throws Exception {
		register("6002", "RTU1", 1, SITE);
		// A second RTU on the same cell adds its devices next to RTU1's rather than replacing
		// them.
		register("6002", "RTU2", 1, "\"dev\":" + devs("DR2"));
		// the same version again is ignored: the next registration is handled after it
		register("6002", "RTU1", 1, "\"dev\":" + devs("XX9"));
		register("6003", "RTU1", 1, "\"dev\":" + devs("DR3"));
		// XX9 from the repeated version-1 message is absent, and DR2 from RTU2 is kept.
		assertEquals("S1(site)[A1(area)[TM1(TM)] PW1(PW)] AR1(AR) DR2(DR)", relation("6002"));

		// Version 2 from RTU1 replaces only RTU1's items; RTU2's DR2 stays and is listed before
		// the new site.
		register("6002", "RTU1", 2, "\"node\":[{\"NodeID\":\"S1\",\"NodeName\":\"site\",\"NodeType\":\"SITE\",\"dev\":"
				+ devs("PW5") + "}]");
		assertEquals("DR2(DR) S1(site)[PW5(PW)]", relation("6002"));
		assertEquals("RTU1", CellRelationsDataUtils.getRTUID("6002", "PW5"));
		assertEquals("RTU2", CellRelationsDataUtils.getRTUID("6002", "DR2"));
		// A device removed by the newer version no longer maps to an RTU and returns an empty
		// string.
		assertEquals("", CellRelationsDataUtils.getRTUID("6002", "PW1"));
		assertEquals(1, CellRelationsDataUtils.getRtuVersion("6002", "RTU2"));
	}

	@Test
	public void truncatedRegistrationChangesNothing() throws Exception {
		register("6005", "RTU1", 1, SITE);
		// The JSON is cut off before its closing braces, so it cannot be parsed as a whole
		// message.
		bus.publishTopic(new TopicData("OW/6005/RG", "{\"CellType\":\"OW\",\"CID\":\"6005\",\"FROM\":\"RTU1\","
				+ "\"CData\":{\"version\":2,\"dev\":" + devs("XX1")));
		// Registering another cell afterwards makes sure the truncated message was handled before
		// the checks below.
		register("6006", "RTU1", 1, "\"dev\":" + devs("DR6"));
		assertEquals(1, CellRelationsDataUtils.getRtuVersion("6005", "RTU1"));
		assertEquals("S1(site)[A1(area)[TM1(TM)] PW1(PW)] AR1(AR)", relation("6005"));
	}

	@Test
	public void textAndPropertyOverridesShowInTheRelations() throws Exception {
		register("6004", "RTU1", 1, "\"dev\":" + devs("PW4", "TM4"));
		CellRelationsDataUtils.setRelationText("6004", "PW4", "pump");
		// Extra properties are keyed only by the device id, without a cell. The expected text
		// shows them in the order they were set.
		CellRelationsDataUtils.setRelationExPropety("TM4", "unit", "C");
		CellRelationsDataUtils.setRelationExPropety("TM4", "max", "40");
		// The text override replaces the type as the display text only for PW4; TM4 keeps "TM".
		assertEquals("PW4(pump) TM4(TM){\"unit\":\"C\",\"max\":\"40\"}", relation("6004"));
		assertEquals("C", ((com.mongodb.DBObject) CellRelationsDataUtils.getRelationExPropetyByID("TM4").get("exPropety"))
				.get("unit"));
	}
}
