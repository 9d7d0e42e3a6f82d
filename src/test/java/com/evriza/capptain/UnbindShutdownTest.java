/*
 * Drives the service through a shutdown broadcast and then an unbind, and checks the logs read
 * back from ServiceHarness to confirm that each session and job is closed with its matching id.
 * Time is advanced on the Robolectric main looper so that the session timeout set in the metadata
 * can be observed both before and after it expires.
 */
package com.evriza.capptain;

import static com.evriza.capptain.ServiceHarness.CLIENT;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CapptainTestRunner.class)
public class UnbindShutdownTest {

	/**
	 * Reads the attribute called name from the attrs object of the index-th log of the given kind.
	 * A missing index or key throws instead of returning null.
	 */
	private static String attribute(String log, int index, String name) throws Exception {
		return ServiceHarness.logs(log).get(index).getJSONObject("attrs").getString(name);
	}

	@Test
	public void shutdownEndsSessionsAndJobsAndAnUnboundAppIsClosedAfterItsTimeout() throws Exception {
		final ServiceHarness harness = new ServiceHarness();
		Bundle metaData = new Bundle();
		// Sixty seconds in milliseconds. The later idle steps of 59 and then 2 seconds fall on
		// either side of it.
		metaData.putInt("capptain:sessionTimeout", 60000);
		ICapptainService binder = harness.connect(metaData);
		binder.startActivity("home", null);
		binder.startJob("sync", null);
		harness.app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		ServiceHarness.await("the ends", () -> ServiceHarness.logs("endSession").size() == 1
				&& ServiceHarness.logs("endJob").size() == 1);
		assertEquals(attribute("startSession", 0, "sid"), attribute("endSession", 0, "sid"));
		assertEquals(attribute("startJob", 0, "jobid"), attribute("endJob", 0, "jobid"));

		// Unbound in session, the app is closed after the longest of the timeouts.
		binder.startActivity("again", null);
		harness.unbind(CLIENT);
		// At 59 seconds the 60000 ms timeout has not passed, so only the first session has ended.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		ServiceHarness.await("the new session", () -> ServiceHarness.logs("startSession").size() == 2);
		assertEquals(1, ServiceHarness.logs("endSession").size());
		// Two more seconds bring the clock to 61 seconds, past the timeout, so the service must
		// stop itself and end the second session.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ServiceHarness.await("the service stopping", () -> shadowOf(harness.service).isStoppedBySelf());
		assertEquals(attribute("startSession", 1, "sid"), attribute("endSession", 1, "sid"));
		assertEquals(true, harness.spoolIsEmpty(CLIENT));
	}
}
