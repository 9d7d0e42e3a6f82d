package com.evriza.capptain;

import static com.evriza.capptain.ServiceHarness.CLIENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CapptainTestRunner.class)
public class EventTest {

	@Test
	public void eventsOfTheAppItsSessionAndItsJobsCarryTheirExtras() throws Exception {
		ICapptainService binder = new ServiceHarness().connect(new Bundle());
		binder.sendSessionEvent("early", null);
		binder.startActivity("home", null);
		binder.startJob("sync", null);
		Bundle extras = new Bundle();
		extras.putString("color", "red");
		extras.putInt("size", 3);
		binder.sendEvent("plain", extras);
		binder.sendSessionEvent("inSession", null);
		binder.sendJobEvent("inJob", "sync", null);
		Bundle badKey = new Bundle();
		badKey.putString("1st", "x");
		binder.sendEvent("badKey", badKey);
		ServiceHarness.await("the events", () -> ServiceHarness.logs("event").size() == 3);

		List<JSONObject> events = ServiceHarness.logs("event");
		assertEquals("plain", events.get(0).getJSONObject("attrs").getString("name"));
		JSONObject written = new JSONObject(events.get(0).getString("xml").replaceAll(".*<ns0:extras>(.*)</ns0:extras>.*", "$1"));
		assertEquals("red", written.getString("color"));
		assertEquals(3, written.getInt("size"));
		assertEquals(ServiceHarness.attributes("startSession").getString("sid"),
				events.get(1).getJSONObject("attrs").getString("sid"));
		assertEquals(ServiceHarness.attributes("startJob").getString("jobid"),
				events.get(2).getJSONObject("attrs").getString("jobid"));
		assertTrue(ServiceHarness.errorLogged(CLIENT, "Cannot send session event: session not started"));
		assertTrue(ServiceHarness.errorLogged(CLIENT,
				"sendEvent: invalid key '1st', keys must match '^[a-zA-Z][a-zA-Z_0-9]*$'"));
	}
}
