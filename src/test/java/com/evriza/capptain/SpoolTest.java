/*
 * Tests CapptainStorage directly, and the XML classes that spooled rows pass through. The storage
 * tests cover insert order, scans in id order, delete, clear and the error listener. The XML tests
 * write a stanza, parse it back with GeolocParser or MessageParser and compare the written text.
 * Any change in escaping, attribute order or namespaces therefore shows up as a string mismatch.
 * The batch test puts a parsed log into a Batch iq and reads it back with an added toffset.
 */
package com.evriza.capptain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.SQLException;
import android.os.Bundle;

import com.evriza.capptain.storage.CapptainStorage;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * The spool store, and the XML round trips that a flush makes of spooled rows.
 */
@RunWith(RobolectricTestRunner.class)
public class SpoolTest {

	/**
	 * The operation names the listener received, one per SQL error; the first test expects none,
	 * the second exactly ["put"].
	 */
	private final List<String> errors = new ArrayList<String>();

	private CapptainStorage newStorage() {
		ContentValues defaults = new ContentValues();
		// The defaults fill the columns a row leaves out, so rows put with only xml scan back with
		// timestamp 0.
		defaults.put("xml", "");
		defaults.put("timestamp", 0L);
		return new CapptainStorage(RuntimeEnvironment.getApplication(), "test.db", 1, "spool", defaults,
				new CapptainStorage.ErrorListener() {
					public void onError(String operation, SQLException e) {
						errors.add(operation);
					}
				});
	}

	private static ContentValues row(String xml) {
		ContentValues values = new ContentValues();
		values.put("xml", xml);
		return values;
	}

	private static List<String> scan(CapptainStorage storage) {
		List<String> rows = new ArrayList<String>();
		// The scanner gives rows in id order as ContentValues holding id, xml and timestamp, and
		// is closed after the loop.
		CapptainStorage.Scanner scanner = storage.getScanner();
		for (ContentValues values : scanner)
			rows.add(values.getAsLong("id") + ":" + values.getAsString("xml") + ":" + values.getAsLong("timestamp"));
		scanner.close();
		return rows;
	}

	@Test
	public void storesScansInIdOrderDeletesAndClears() {
		CapptainStorage storage = newStorage();
		assertTrue(storage.isEmpty());
		long first = storage.put(row("<a/>"));
		long second = storage.put(row("<b/>"));
		long third = storage.put(row("<c/>"));
		assertEquals(List.of(first + ":<a/>:0", second + ":<b/>:0", third + ":<c/>:0"), scan(storage));

		storage.delete(second);
		assertEquals(List.of(first + ":<a/>:0", third + ":<c/>:0"), scan(storage));
		assertFalse(storage.isEmpty());
		storage.clear();
		assertTrue(storage.isEmpty());
		// After clear, a new id is still greater than the third, so cleared ids are not given out
		// again.
		assertTrue(storage.put(row("<d/>")) > third);
		assertTrue(errors.isEmpty());
	}

	@Test
	public void reportsSqlErrorsToTheListener() {
		CapptainStorage storage = newStorage();
		ContentValues bad = row("<a/>");
		// An unknown column makes the insert fail: put returns null, reports "put" to the listener
		// and stores no row.
		bad.put("nosuchcolumn", 1);
		assertNull(storage.put(bad));
		assertEquals(List.of("put"), errors);
		assertTrue(storage.isEmpty());
	}

	private static XmlPullParser parserOn(String xml) throws Exception {
		XmlPullParser xpp = XmlParserProvider.getFactory().newPullParser();
		xpp.setInput(new StringReader(xml));
		// Moves to the first start tag, so each parser starts on the root element.
		xpp.nextTag();
		return xpp;
	}

	@Test
	public void aSpooledLogKeepsAttributesTextExtrasAndChildrenInABatch() throws Exception {
		GeolocPayload geoloc = new GeolocPayload();
		geoloc.setCountryCode("FR");
		// Ampersands, angle brackets and quotes in text and attributes make the round trip check
		// escaping.
		geoloc.setLocality("Paris & <suburbs>");
		Bundle extras = new Bundle();
		extras.putString("color", "\"red\"");
		extras.putInt("size", 3);
		XmlElement event = new XmlElement("event");
		event.setAttribute("id", "e1");
		event.setAttribute("name", "a \"quoted\" <name>");
		event.setText("text & more");
		event.addExtras(extras);
		event.appendXml(geoloc.toXml());
		event.setStandalone(true);
		String spooled = event.toXml();

		Stanza read = GeolocParser.parseElement(parserOn(spooled));
		// Set as on the written event, since the compared text depends on this flag.
		read.setStandalone(true);
		assertEquals(spooled, read.toXml());

		// Written inside the batch as a non-standalone child, with a toffset attribute added.
		read.setStandalone(false);
		read.setAttribute("toffset", "500");
		Batch batch = new Batch("app1");
		batch.setPacketId("app1:0");
		batch.setType(Iq.Type.SET);
		batch.getLogs().add(read);
		XmlPullParser xpp = parserOn(batch.toXml());
		assertEquals("iq", xpp.getName());
		xpp.nextTag();
		assertEquals("batch", xpp.getName());
		// The batch element must carry this namespace and the appid given to Batch.
		assertEquals("urn:evriza:ermin:0", xpp.getNamespace());
		assertEquals("app1", xpp.getAttributeValue(null, "appid"));
		xpp.nextTag();
		Stanza inBatch = GeolocParser.parseElement(xpp);
		inBatch.setStandalone(true);
		// The only expected change is toffset after the existing attributes: replaceFirst puts it
		// before the first ">", which closes the root start tag.
		assertEquals(spooled.replaceFirst(">", " toffset=\"500\">"), inBatch.toXml());
	}

	@Test
	public void aSpooledMessageIsWrittenBackTheSame() throws Exception {
		Message message = new Message("device@domain/res");
		message.setBody("hello <world> & all");
		message.setSubject("subject");
		message.setType(Message.Type.CHAT);
		Stanza appId = new Stanza("appID");
		appId.setText("app1");
		appId.setStandalone(true);
		message.addExtension(appId);
		message.addExtension(new TicklePayload("app1", "com.example.client"));
		String xml = message.toXml();

		// The parsed message must write back the same text, with both extensions in their order.
		Message read = (Message) MessageParser.parse(parserOn(xml));
		assertEquals(xml, read.toXml());
		assertEquals(Message.Type.CHAT, read.getType());
		// Parsing unescapes the body back to the original string.
		assertEquals("hello <world> & all", read.getBody());
	}
}
