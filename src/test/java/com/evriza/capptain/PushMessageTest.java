/*
 * Checks that push messages queued on the back end reach the client as MESSAGE broadcasts. One is
 * posted before the client connects, the other while it is connected. The second keeps its id,
 * payload, signature and replyto in the message bundle.
 */
package com.evriza.capptain;

import static com.evriza.capptain.ServiceHarness.CLIENT;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CapptainTestRunner.class)
public class PushMessageTest {

	/**
	 * Returns the bundle the service puts in the broadcast, or null if the intent carries none.
	 */
	private static Bundle message(Intent intent) {
		return intent.getBundleExtra("com.evriza.capptain.intent.extra.MESSAGE");
	}

	@Test
	public void pushMessagesAreFetchedOnConnectAndOnTickle() throws Exception {
		final ServiceHarness harness = new ServiceHarness();
		// Posted before connect, so it can only arrive through what the service fetches on
		// connecting.
		ServiceHarness.post("/push", new JSONObject().put("appid", "app-client").put("id", "m1").put("payload", "offline"));
		harness.connect(new Bundle());
		ServiceHarness.await("the first MESSAGE", () -> harness.broadcasts("MESSAGE", CLIENT).size() == 1);
		// Posted while connected, with no new bind, so its arrival shows the service fetched it on
		// its own.
		ServiceHarness.post("/push", new JSONObject().put("appid", "app-client").put("id", "m2").put("payload", "online")
				.put("signature", "sig").put("replyto", "admin@capptain.example"));
		ServiceHarness.await("the second MESSAGE", () -> harness.broadcasts("MESSAGE", CLIENT).size() == 2);

		// broadcasts keeps the send order, so index 0 is the offline message.
		List<Intent> intents = harness.broadcasts("MESSAGE", CLIENT);
		assertEquals("offline", message(intents.get(0)).getString("payload"));
		Bundle online = message(intents.get(1));
		assertEquals("m2", online.getString("id"));
		assertEquals("online", online.getString("payload"));
		assertEquals("sig", online.getString("signature"));
		assertEquals("admin@capptain.example", online.getString("replyto"));
	}
}
