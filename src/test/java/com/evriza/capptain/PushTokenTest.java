/*
 * Checks that a push token registered while the back end is down is sent again on the next
 * connection, and keeps being sent until acknowledged. Once acknowledged, it is not sent again on
 * a later connection. What the back end received is split per connection at each of its "bind"
 * entries.
 */
package com.evriza.capptain;

import static com.evriza.capptain.ServiceHarness.CLIENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CapptainTestRunner.class)
public class PushTokenTest {

	/** The token registrations and fetches that the stand-in received over its n-th connection. */
	private static List<String> receivedOverConnection(int n) throws Exception {
		List<String> kinds = new ArrayList<String>();
		JSONArray received = ServiceHarness.received();
		// binds counts the bind entries seen so far. For n = 1, only entries after the first bind
		// and before the second are kept, as type:token or as "fetch".
		for (int i = 0, binds = 0; i < received.length(); i++) {
			JSONObject entry = received.getJSONObject(i);
			binds += "bind".equals(entry.getString("kind")) ? 1 : 0;
			if (binds == n && "token".equals(entry.getString("kind")))
				kinds.add(entry.getString("type") + ":" + entry.getString("token"));
			else if (binds == n && "fetch".equals(entry.getString("kind")))
				kinds.add("fetch");
		}
		return kinds;
	}

	@Test
	public void aTokenIsSentAgainOnReconnectUntilAcknowledged() throws Exception {
		final ServiceHarness harness = new ServiceHarness();
		ICapptainService binder = harness.connect(new Bundle());
		// An empty id is refused: only the logged error checked next is expected.
		binder.sendC2DMRegistrationId("", false);
		assertTrue(ServiceHarness.errorLogged(CLIENT, "registrationId must not be empty."));

		// The back end goes away: the token sent meanwhile is never acknowledged.
		ServiceHarness.stopBackend();
		// The back end is down, so this token cannot be acknowledged. stopBackend also forgets
		// what was received, so the restarted back end's first bind is connection 1.
		binder.sendC2DMRegistrationId("token-1", true);
		ServiceHarness.startBackend();
		ServiceHarness.await("DISCONNECTED", () -> !harness.broadcasts("DISCONNECTED", CLIENT).isEmpty());
		// Discovery is tried again within a minute.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		// The token must show up on connection 1, the first one to the restarted back end.
		ServiceHarness.await("the token sent again", () -> receivedOverConnection(1).contains("gcm:token-1"));
		// The acknowledgement is stored in the client channel's shared preferences under
		// c2dmRegistrationIdAcked.
		final SharedPreferences prefs = harness.app.getSharedPreferences("capptain.channel." + CLIENT, 0);
		ServiceHarness.await("the acknowledgement", () -> prefs.getBoolean("c2dmRegistrationIdAcked", false));

		harness.setNetwork(false);
		// Turning the network off and on again makes a second connection.
		harness.setNetwork(true);
		ServiceHarness.await("the next connection's fetch", () -> receivedOverConnection(2).contains("fetch"));
		Thread.sleep(500);
		// Half a second after its fetch, the second connection still holds only the fetch, so the
		// acknowledged token was not sent again.
		assertEquals(List.of("fetch"), receivedOverConnection(2));
	}
}
