package com.evriza.capptain;

import static com.evriza.capptain.ServiceHarness.CLIENT;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CapptainTestRunner.class)
public class BindTest {

	@Test
	public void aListedAppGetsItsAppIdAndConnected() throws Exception {
		final ServiceHarness harness = new ServiceHarness();
		harness.installClient(CLIENT, new Bundle());
		harness.startService();
		harness.bind(CLIENT);
		ServiceHarness.await("APPID_GOT and CONNECTED", () -> !harness.broadcasts("APPID_GOT", CLIENT).isEmpty()
				&& !harness.broadcasts("CONNECTED", CLIENT).isEmpty());
		assertEquals("app-client", harness.broadcasts("APPID_GOT", CLIENT).get(0).getStringExtra("appId"));
	}
}
