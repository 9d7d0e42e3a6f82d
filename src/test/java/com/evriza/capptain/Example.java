package com.evriza.capptain;

import static com.evriza.capptain.ServiceHarness.CLIENT;

import android.os.Bundle;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The README's start: the service under Robolectric, with a client app that binds, starts a
 * session and sends an event, against the back-end stand-in. Prints what the server received.
 * Run it with {@code mvn -B test -Dtest=Example}.
 */
@RunWith(CapptainTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		final ServiceHarness harness = new ServiceHarness();
		Bundle metaData = new Bundle();
		metaData.putString("capptain:appId", "app-client");
		ICapptainService binder = harness.connect(metaData);

		binder.startActivity("main", null);
		Bundle extras = new Bundle();
		extras.putInt("level", 3);
		binder.sendEvent("levelCompleted", extras);
		ServiceHarness.await("the acknowledgements", () -> harness.spoolIsEmpty(CLIENT));

		JSONArray received = ServiceHarness.received();
		System.out.println("The back-end stand-in received:");
		for (int i = 0; i < received.length(); i++)
			System.out.println(received.getJSONObject(i).toString(2));
	}
}
