/*
 * Checks that one started and ended activity yields startSession, activity, idle and endSession
 * logs that all carry the same sid. It also checks that these logs leave the client's spool once
 * the back end acknowledges them.
 */
package com.evriza.capptain;

import static com.evriza.capptain.ServiceHarness.CLIENT;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CapptainTestRunner.class)
public class SessionTest {

	@Test
	public void activityLogsReachTheServerAndLeaveTheSpoolOnceAcknowledged() throws Exception {
		final ServiceHarness harness = new ServiceHarness();
		ICapptainService binder = harness.connect(new Bundle());

		binder.startActivity("home", null);
		// Ends the activity only; the session itself ends by timeout below.
		binder.endActivity();
		// The session idles after 1 s and ends after the default 10 s session timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		ServiceHarness.await("the session's logs", () -> !ServiceHarness.logs("endSession").isEmpty());

		JSONObject start = ServiceHarness.logs("startSession").get(0).getJSONObject("attrs");
		JSONObject activity = ServiceHarness.logs("activity").get(0).getJSONObject("attrs");
		// The sid of startSession is the one every other log of the session must carry.
		String sid = start.getString("sid");
		assertEquals("home", activity.getString("name"));
		assertEquals(sid, activity.getString("sid"));
		assertEquals(sid, ServiceHarness.logs("idle").get(0).getJSONObject("attrs").getString("sid"));
		assertEquals(sid, ServiceHarness.logs("endSession").get(0).getJSONObject("attrs").getString("sid"));

		// The spool empties only after the back end acknowledges the packets, so this waits rather
		// than checking once.
		ServiceHarness.await("the acknowledgements", () -> harness.spoolIsEmpty(CLIENT));
	}
}
