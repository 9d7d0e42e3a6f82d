package com.evriza.capptain;

import static com.evriza.capptain.ServiceHarness.CLIENT;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CapptainTestRunner.class)
public class DeviceMessageTest {

	@Test
	public void aMessageToADeviceReachesItsTargetApp() throws Exception {
		final ServiceHarness harness = new ServiceHarness();
		ICapptainService binder = harness.connect(new Bundle());
		binder.sendMessageToDevice(binder.getDeviceId(), CLIENT, "ping");
		ServiceHarness.await("DEVICE_MESSAGE", () -> !harness.broadcasts("DEVICE_MESSAGE", CLIENT).isEmpty());

		Intent intent = harness.broadcasts("DEVICE_MESSAGE", CLIENT).get(0);
		assertEquals("ping", intent.getStringExtra("payload"));
		assertEquals(binder.getDeviceId() + "@capptain.example/com.evriza.capptain", intent.getStringExtra("from"));
	}
}
