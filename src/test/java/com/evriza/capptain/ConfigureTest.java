package com.evriza.capptain;

import static com.evriza.capptain.ServiceHarness.CLIENT;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CapptainTestRunner.class)
public class ConfigureTest {

	@Test
	public void anotherAppIdIsDiscoveredAndUsed() throws Exception {
		final ServiceHarness harness = new ServiceHarness();
		ICapptainService binder = harness.connect(new Bundle());
		binder.configure(new CapptainConfiguration("app-other"));
		binder.sendEvent("afterConfigure", null);
		ServiceHarness.await("the event", () -> !ServiceHarness.logs("event").isEmpty());

		assertEquals("app-other", ServiceHarness.logs("event").get(0).getString("appid"));
		assertEquals("app-other", harness.broadcasts("APPID_GOT", CLIENT).get(1).getStringExtra("appId"));
	}
}
