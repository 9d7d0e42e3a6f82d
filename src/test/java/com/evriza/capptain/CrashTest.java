package com.evriza.capptain;

import static com.evriza.capptain.ServiceHarness.CLIENT;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CapptainTestRunner.class)
public class CrashTest {

	@Test
	public void aCrashIntentIsReportedWithItsHashedIdAndACutStackTrace() throws Exception {
		ServiceHarness harness = new ServiceHarness();
		harness.connect(new Bundle());
		StringBuilder stackTrace = new StringBuilder();
		while (stackTrace.length() < 5000)
			stackTrace.append("\tat com.example.client.Main.run(Main.java:12)\n");
		harness.service.onStartCommand(new Intent().setData(Uri.parse("capptain://" + CLIENT))
				.putExtra("com.evriza.capptain.intent.extra.CRASH_TYPE", "java.lang.NullPointerException")
				.putExtra("com.evriza.capptain.intent.extra.CRASH_LOCATION", "Main.java:12")
				.putExtra("com.evriza.capptain.intent.extra.CRASH_STACK_TRACE", stackTrace.toString()), 0, 1);
		ServiceHarness.await("the crash log", () -> !ServiceHarness.logs("crash").isEmpty());

		JSONObject crash = ServiceHarness.logs("crash").get(0);
		assertEquals(Hashes.hash("java.lang.NullPointerExceptionMain.java:12"),
				crash.getJSONObject("attrs").getString("crashid"));
		assertEquals(stackTrace.substring(0, 4093) + "...", crash.getString("text"));
	}
}
