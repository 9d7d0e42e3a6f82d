/*
 * Checks the service's location features, given a coarse-location permission, a last network fix
 * at 52.52, 13.40 and a geocoder shadow. The client asks for lazy area reports and gets a geocoded
 * place. The other app gets a country from its IP address. Each place shares its locid with that
 * app's next event. A fix handed in through onStartCommand then becomes a location-report, but
 * only for the app in session.
 */
package com.evriza.capptain;

import static com.evriza.capptain.ServiceHarness.CLIENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@RunWith(CapptainTestRunner.class)
@Config(shadows = LocationTest.Geocoding.class)
public class LocationTest {

	/** A stand-in for the device's geocoder, which Robolectric lacks: every place is in Berlin. */
	@Implements(Geocoder.class)
	public static class Geocoding {
		/**
		 * Ignores the coordinates and maxResults and returns one address, so the place XML checked
		 * below must hold DE, Land Berlin and Berlin.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.ENGLISH);
			address.setCountryCode("DE");
			address.setAdminArea("Land Berlin");
			address.setLocality("Berlin");
			return List.of(address);
		}
	}

	/**
	 * Returns the oldest log of that name from the given appid, or null while none has arrived,
	 * which is the condition the awaits below poll.
	 */
	private static JSONObject log(String name, String appId) throws Exception {
		for (JSONObject log : ServiceHarness.logs(name))
			if (appId.equals(log.getString("appid")))
				return log;
		return null;
	}

	@Test
	public void placesAndIpCountriesTagTheEventsAndFixesAreReportedForAppsInSession() throws Exception {
		final ServiceHarness harness = new ServiceHarness();
		shadowOf(harness.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(52.52);
		fix.setLongitude(13.40);
		fix.setTime(1000);
		shadowOf((LocationManager) harness.app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		Bundle lazyArea = new Bundle();
		// Only the client sets lazyArea; the other app is installed with empty meta-data.
		lazyArea.putBoolean("capptain:locationReport:lazyArea", true);
		ICapptainService binder = harness.connect(lazyArea);
		// installClient also adds this package to the packages of this process's uid, next to the
		// client.
		harness.installClient("com.example.other", new Bundle());
		ICapptainService other = harness.bind("com.example.other");

		// The app that asks for its area gets the geocoded place of the network fix.
		ServiceHarness.await("the place", () -> log("location", "app-client") != null);
		JSONObject place = log("location", "app-client");
		// The XML is passed as the failure message. (?s) lets .* cross line breaks, and the tags
		// must appear in the order countrycode, locality, region.
		assertTrue(place.getString("xml"), place.getString("xml").matches(
				"(?s).*countrycode>DE<.*locality>Berlin<.*region>Land Berlin<.*"));
		binder.sendEvent("here", null);
		ServiceHarness.await("the event", () -> log("event", "app-client") != null);
		// The event carries the place's locid, which ties the event to the area reported just
		// before.
		assertEquals(place.getJSONObject("attrs").getString("locid"),
				log("event", "app-client").getJSONObject("attrs").getString("locid"));

		// Without a carrier country, the other app's next event carries the country of the IP address.
		ServiceHarness.await("the IP country", () -> ReflectionHelpers.getField(harness.service, "ipLocation") != null);
		other.sendEvent("there", null);
		ServiceHarness.await("the IP country's event", () -> log("event", "app-other") != null);
		JSONObject country = log("location", "app-other");
		// FR cannot come from the Geocoding shadow, which only answers DE.
		assertTrue(country.getString("xml"), country.getString("xml").contains("countrycode>FR<"));
		assertEquals(country.getJSONObject("attrs").getString("locid"),
				log("event", "app-other").getJSONObject("attrs").getString("locid"));

		// A fix that an app hands to the service is reported for the apps in session.
		binder.startActivity("map", null);
		// Hands the fix to the service as a location-changed extra, the way a pending intent would
		// deliver it, with start id 2.
		harness.service.onStartCommand(new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, fix), 0, 2);
		ServiceHarness.await("the report", () -> !ServiceHarness.received("location-report").isEmpty());
		List<JSONObject> reports = ServiceHarness.received("location-report");
		// A single report, for app-client only, because the other app is not in session.
		assertEquals(1, reports.size());
		assertEquals("app-client", reports.get(0).getString("appid"));
		assertEquals(binder.getDeviceId(), reports.get(0).getString("deviceid"));
		assertEquals(52.52, reports.get(0).getDouble("lat"), 1e-9);
	}
}
