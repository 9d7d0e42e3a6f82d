/*
 * Checks how the service reports device and app info. A bound binder answers getInfo, an "info"
 * log is sent on bind and again when the network changes, and sendAppInfo is turned into "appInfo"
 * logs. ServiceHarness.logs returns logs oldest first, so index 0 is the info sent on bind and the
 * last entry is the one sent after the network change.
 */
package com.evriza.capptain;

import static com.evriza.capptain.ServiceHarness.CLIENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Process;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CapptainTestRunner.class)
public class InfoTest {

	@Test
	public void deviceAndAppInfoAreReportedOnBindOnNetworkChangeAndOnRequest() throws Exception {
		ServiceHarness harness = new ServiceHarness();
		ICapptainService binder = harness.connect(new Bundle());
		assertEquals("com.evriza.capptain", binder.getInfo().getString("servicePackage"));
		harness.setNetwork(true);
		// The new network's info reaches the back end some time after setNetwork returns, so the
		// test polls until some info text names the WIFI type.
		ServiceHarness.await("the info of the new network",
				() -> ServiceHarness.logs("info").stream().anyMatch(info -> info.optString("text").contains("\"WIFI\"")));
		List<JSONObject> infos = ServiceHarness.logs("info");
		JSONObject last = infos.get(infos.size() - 1);
		assertEquals("com.evriza.capptain", new JSONObject(infos.get(0).getString("text")).getString("servicePackage"));
		assertEquals("WIFI", new JSONObject(last.getString("text")).getString("networkType"));
		// A different infoid shows that the network change produced a separate report, not a
		// resend of the first.
		assertNotEquals(infos.get(0).getJSONObject("attrs").getString("infoid"),
				last.getJSONObject("attrs").getString("infoid"));

		Bundle appInfo = new Bundle();
		appInfo.putString("plan", "gold");
		binder.sendAppInfo(appInfo);
		Bundle tooLong = new Bundle();
		// The value has 1020 characters, but its JSON form {"notes":"…"} has 1032, which is past
		// the 1024 limit.
		tooLong.putString("notes", new String(new char[1020]).replace('\0', 'x'));
		binder.sendAppInfo(tooLong);
		ServiceHarness.await("the appInfo log", () -> !ServiceHarness.logs("appInfo").isEmpty());
		// Only the "gold" bundle is logged, since the oversized one is refused, so the first
		// appInfo log is the plan.
		assertEquals("{\"plan\":\"gold\"}", ServiceHarness.logs("appInfo").get(0).getString("text"));
		assertTrue(ServiceHarness.errorLogged(CLIENT, "appInfo data is limited to 1024 characters."));

		// A caller of another uid is refused, and its binder thread gets an empty Bundle back.
		shadowOf(harness.app.getPackageManager()).setPackagesForUid(Process.myUid(), new String[] { "com.example.other" });
		// The call runs on its own thread, as a binder call would, so await can keep idling the
		// main looper on the test thread while it runs.
		Future<Bundle> refused = Executors.newSingleThreadExecutor().submit(binder::getInfo);
		ServiceHarness.await("the refused getInfo() to return", refused::isDone);
		assertTrue(refused.get().isEmpty());
	}
}
