/*
 * Checks that with reportPackages set, the installed packages are sent as a "packages" log without
 * an appid. They are sent again after a package-added broadcast. A rival package whose service
 * answers the ICapptainService intent with capptain:api:level 20 is then installed. After that,
 * the persistent binder left unbound is expected to close and the service to stop itself.
 */
package com.evriza.capptain;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CapptainTestRunner.class)
public class PackageReportTest {

	/**
	 * Only logs with a null appid count. The name is matched with its quotes, so a longer package
	 * name that starts with it does not match.
	 */
	private static boolean reported(String packageName) throws Exception {
		for (JSONObject log : ServiceHarness.logs("packages"))
			if (log.isNull("appid") && log.getString("text").contains("\"" + packageName + "\""))
				return true;
		return false;
	}

	@Test
	public void installedPackagesAreReportedAndAWinningServiceEndsPersistence() throws Exception {
		final ServiceHarness harness = new ServiceHarness();
		Bundle metaData = new Bundle();
		metaData.putBoolean("capptain:reportPackages", true);
		metaData.putBoolean("capptain:persistent", true);
		harness.connect(metaData);
		ServiceHarness.await("the installed packages", () -> reported(ServiceHarness.CLIENT));
		// Unbinding does not close this binder yet, because capptain:persistent was set.
		harness.unbind(ServiceHarness.CLIENT);

		// Another package with a capptain service of a higher API level comes.
		PackageInfo rival = new PackageInfo();
		rival.packageName = "com.example.rival";
		rival.applicationInfo = new ApplicationInfo();
		rival.applicationInfo.packageName = rival.packageName;
		shadowOf(harness.app.getPackageManager()).installPackage(rival);
		ComponentName service = new ComponentName(rival.packageName, "com.example.rival.CapptainService");
		Bundle level = new Bundle();
		// The test expects this level to outrank the service's own API level.
		level.putInt("capptain:api:level", 20);
		shadowOf(harness.app.getPackageManager()).addServiceIfNotPresent(service).metaData = level;
		shadowOf(harness.app.getPackageManager()).addIntentFilterForService(service,
				new IntentFilter(ICapptainService.class.getName()));
		// Sends the broadcast the system would send, with the package name in a package: URI.
		harness.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + rival.packageName)));
		ServiceHarness.await("the packages with the new one", () -> reported("com.example.rival"));

		// The unbound binder is no longer persistent: it closes, and the service stops.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		ServiceHarness.await("the service stopping", () -> shadowOf(harness.service).isStoppedBySelf());
		// The client's spool holds nothing unacknowledged once the service has stopped.
		assertTrue(harness.spoolIsEmpty(ServiceHarness.CLIENT));
	}
}
