/*
 * Checks that a binder marked capptain:persistent stays open with no client bound, so the service
 * does not stop itself after two idle minutes. A newly created service then restores that binder
 * and connects again.
 */
package com.evriza.capptain;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CapptainTestRunner.class)
public class PersistenceTest {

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
		// Replaces harness.service with a new instance, while the destroyed one stays unused.
		harness.startService();
		// Two fetches: the first comes from the original connection, the second from the binder
		// the new service restored.
		ServiceHarness.await("the restored binder's connection", () -> ServiceHarness.received("fetch").size() == 2);
	}
}
