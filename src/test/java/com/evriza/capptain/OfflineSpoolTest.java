/*
 * Checks that events sent while offline stay in the spool and are uploaded once the network
 * returns. They go out grouped in batches under 64 KiB, and a log past the size limit is dropped
 * and never uploaded.
 */
package com.evriza.capptain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CapptainTestRunner.class)
public class OfflineSpoolTest {

	@Test
	public void logsSentOfflineGoOutInBatchesUnder64KiBWhenTheNetworkReturns() throws Exception {
		final ServiceHarness harness = new ServiceHarness();
		ICapptainService binder = harness.connect(new Bundle());

		harness.setNetwork(false);
		// Six events of about 15 KiB: four fill a batch, the fifth would bring it past 64 KiB.
		Bundle extras = new Bundle();
		extras.putString("data", new String(new char[15000]).replace('\0', 'x'));
		for (int i = 0; i < 6; i++)
			binder.sendEvent("event" + i, extras);
		// Past 62 KiB, a log is dropped.
		extras.putString("data", new String(new char[64000]).replace('\0', 'x'));
		binder.sendEvent("oversized", extras);
		// The fixed half second gives the service time to act while offline; no event may reach
		// the back end in that time.
		Thread.sleep(500);
		assertTrue(ServiceHarness.logs("event").isEmpty());

		harness.setNetwork(true);
		// Six and not seven: the oversized event was dropped.
		ServiceHarness.await("the spooled events", () -> ServiceHarness.logs("event").size() == 6);
		List<JSONObject> events = ServiceHarness.logs("event");
		for (int i = 0; i < 6; i++) {
			assertEquals("event" + i, events.get(i).getJSONObject("attrs").getString("name"));
			// Events 0 to 3 must share the batch of event 0, and events 4 and 5 the batch of event
			// 4.
			assertEquals(events.get(i < 4 ? 0 : 4).getString("batch"), events.get(i).getString("batch"));
		}
		assertNotEquals(events.get(0).getString("batch"), events.get(4).getString("batch"));
		ServiceHarness.await("the acknowledgements", () -> harness.spoolIsEmpty(ServiceHarness.CLIENT));
		// The count is still six after the acknowledgements, so no spooled event was uploaded
		// twice.
		assertEquals(6, ServiceHarness.logs("event").size());
	}
}
