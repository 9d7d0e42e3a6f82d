package com.evriza.capptain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CapptainTestRunner.class)
public class OfflineSpoolTest {

	@Test
	public void logsSentOfflineGoOutInOneBatchWhenTheNetworkReturns() throws Exception {
		final ServiceHarness harness = new ServiceHarness();
		ICapptainService binder = harness.connect(new Bundle());

		harness.setNetwork(false);
		for (String name : new String[] { "first", "second", "third" })
			binder.sendEvent(name, null);
		Thread.sleep(500);
		assertTrue(ServiceHarness.logs("event").isEmpty());

		harness.setNetwork(true);
		ServiceHarness.await("the spooled events", () -> ServiceHarness.logs("event").size() == 3);
		List<JSONObject> events = ServiceHarness.logs("event");
		for (int i = 0; i < 3; i++) {
			assertEquals(new String[] { "first", "second", "third" }[i],
					events.get(i).getJSONObject("attrs").getString("name"));
			assertEquals(events.get(0).getString("batch"), events.get(i).getString("batch"));
		}
	}
}
