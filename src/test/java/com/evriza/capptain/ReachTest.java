/*
 * Checks that sendReachFeedback becomes a "reach" log. Its attributes hold the kind, content id
 * and status passed in, and its text is the data bundle as JSON.
 */
package com.evriza.capptain;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CapptainTestRunner.class)
public class ReachTest {

	@Test
	public void reachFeedbackIsSentWithItsData() throws Exception {
		ICapptainService binder = new ServiceHarness().connect(new Bundle());
		Bundle data = new Bundle();
		data.putString("choice", "yes");
		binder.sendReachFeedback("announcement", "42", "action", data);
		ServiceHarness.await("the reach log", () -> !ServiceHarness.logs("reach").isEmpty());

		JSONObject reach = ServiceHarness.logs("reach").get(0);
		assertEquals("announcement", reach.getJSONObject("attrs").getString("kind"));
		assertEquals("42", reach.getJSONObject("attrs").getString("contentid"));
		assertEquals("action", reach.getJSONObject("attrs").getString("status"));
		// The bundle's one string entry becomes a one-key JSON object in the log text.
		assertEquals("{\"choice\":\"yes\"}", reach.getString("text"));
	}
}
