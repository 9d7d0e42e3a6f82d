/*
 * Checks that after the service connects, the bind stanza received by the test server reports zlib
 * compression and a JID made from the device id, the domain and the package name.
 */
package com.evriza.capptain;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CapptainTestRunner.class)
public class StreamCompressionTest {

	@Test
	public void theServerReadsTheStreamThroughRawInflateOnceCompressed() throws Exception {
		final ServiceHarness harness = new ServiceHarness();
		String deviceId = harness.connect(new Bundle()).getDeviceId();

		// The binding and every stanza after it were read by the stand-in's raw inflater.
		JSONObject bind = ServiceHarness.received("bind").get(0);
		assertEquals("zlib", bind.getString("compression"));
		assertEquals(deviceId + "@capptain.example/com.evriza.capptain", bind.getString("jid"));
		// Waiting for an info log shows that stanzas sent after the bind are still read.
		ServiceHarness.await("the info log", () -> !ServiceHarness.logs("info").isEmpty());
	}
}
