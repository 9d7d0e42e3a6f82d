/*
 * Runs CapptainService under Robolectric with no active network and one installed package. It
 * creates and destroys the service once so that a device id is stored in shared preferences. A
 * second instance must reuse that id, return no binder for a capptain URI naming an uninstalled
 * package, and return a working ICapptainService for the installed package.
 */
package com.evriza.capptain.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.evriza.capptain.CapptainTestRunner;
import com.evriza.capptain.ICapptainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(CapptainTestRunner.class)
public class CapptainServiceTest {

	@Test
	public void startsKeepsItsDeviceIdAcrossARestartAndBindsAnInstalledApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		PackageInfo client = new PackageInfo();
		client.packageName = "com.example.client";
		client.signatures = new Signature[] { new Signature("0a1b2c3d") };
		client.applicationInfo = new ApplicationInfo();
		client.applicationInfo.packageName = client.packageName;
		shadowOf(app.getPackageManager()).installPackage(client);

		// The first lifecycle runs create and then destroy, so the id is already stored before a
		// fresh instance reads it.
		Robolectric.buildService(CapptainService.class).create().destroy();
		String deviceId = app.getSharedPreferences("capptain.deviceid", 0).getString("deviceID", null);
		assertNotNull(deviceId);

		// get() returns the created service without binding it, so the test calls onBind directly
		// with each URI.
		CapptainService service = Robolectric.buildService(CapptainService.class).create().get();
		// com.example.missing was never installed, so this bind must yield null.
		assertNull(service.onBind(new Intent().setData(Uri.parse("capptain://com.example.missing"))));
		ICapptainService binder = ICapptainService.Stub.asInterface(
				service.onBind(new Intent().setData(Uri.parse("capptain://com.example.client"))));
		// Matching the stored id shows that the restarted service reused it rather than making a
		// new one.
		assertEquals(deviceId, binder.getDeviceId());
	}
}
