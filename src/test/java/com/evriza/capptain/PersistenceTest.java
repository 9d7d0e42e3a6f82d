package com.evriza.capptain;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CapptainTestRunner.class)
public class PersistenceTest {

	private static int fetches() throws Exception {
		JSONArray received = ServiceHarness.received();
		int fetches = 0;
		for (int i = 0; i < received.length(); i++)
			fetches += "fetch".equals(received.getJSONObject(i).getString("kind")) ? 1 : 0;
		return fetches;
	}

	@Test
	public void aPersistentBinderStaysOpenUnboundAndIsRestoredByANewService() throws Exception {
		ServiceHarness harness = new ServiceHarness();
		Bundle metaData = new Bundle();
		metaData.putBoolean("capptain:persistent", true);
		harness.connect(metaData);
		harness.unbind(ServiceHarness.CLIENT);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertFalse(shadowOf(harness.service).isStoppedBySelf());

		harness.service.onDestroy();
		harness.startService();
		ServiceHarness.await("the restored binder's connection", () -> fetches() == 2);
	}
}
