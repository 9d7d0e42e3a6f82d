package com.evriza.capptain;

import static com.evriza.capptain.ServiceHarness.CLIENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CapptainTestRunner.class)
public class BurstAndDelayTest {

	@Test
	public void theConnectionWaitsForItsDelayAndABurstGoesOutInOneFlush() throws Exception {
		final ServiceHarness harness = new ServiceHarness();
		Bundle metaData = new Bundle();
		metaData.putInt("capptain:connection:delay", 10000);
		metaData.putInt("capptain:burstThreshold", 5000);
		harness.installClient(CLIENT, metaData);
		harness.startService();
		ICapptainService binder = harness.bind(CLIENT);
		ServiceHarness.await("APPID_GOT", () -> !harness.broadcasts("APPID_GOT", CLIENT).isEmpty());
		Thread.sleep(500);
		assertTrue(ServiceHarness.received("bind").isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		ServiceHarness.await("CONNECTED", () -> !harness.broadcasts("CONNECTED", CLIENT).isEmpty());

		for (int i = 0; i < 3; i++)
			binder.sendEvent("event" + i, null);
		Thread.sleep(500);
		assertTrue(ServiceHarness.logs("event").isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		ServiceHarness.await("the flush", () -> ServiceHarness.logs("event").size() == 3);
		List<JSONObject> events = ServiceHarness.logs("event");
		assertEquals(events.get(0).getString("batch"), events.get(2).getString("batch"));
	}
}
