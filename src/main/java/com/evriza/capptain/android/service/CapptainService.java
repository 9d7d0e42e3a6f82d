/*
 * Runs as an Android service that keeps one AppBinder per client package, keyed by the package
 * name carried as the host of each binding intent's data URI. onCreate builds a device-info
 * bundle, resolves a stable device identifier and creates the shared XmppConnection and
 * RetryScheduler. It also registers network and shutdown receivers and restores the packages saved
 * in preferences. Network changes, geocoded location fixes and an IP-derived country are pushed to
 * every binder, and binder callbacks decide whether location updates and the retry scheduler run.
 * The service stops itself if no binder exists thirty seconds after creation, or once every binder
 * is closed; its fields are shared by lifecycle callbacks, receivers and AsyncTask onPostExecute,
 * which the platform runs on the main thread.
 */
package com.evriza.capptain.android.service;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.evriza.capptain.AppBinder;
import com.evriza.capptain.ConnectionListener;
import com.evriza.capptain.GeolocPayload;
import com.evriza.capptain.Hashes;
import com.evriza.capptain.RealTimeLocationManager;
import com.evriza.capptain.XmppConnection;
import com.evriza.capptain.utils.CapptainUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import junit.framework.Assert;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONObject;

public final class CapptainService extends Service implements RetryScheduler.Callback,
        ConnectionListener {

    /**
     * Appended to the external storage root by getGeneratedIdFile; the leading slash supplies the
     * separator because the directory string is concatenated rather than joined with a File
     * constructor.
     */
    private static final String EXTERNAL_DIRECTORY_ID_FILENAME = "/.genemoid";
    /**
     * Name of the private preferences file holding a local copy of a generated device identifier,
     * read when external storage cannot be used.
     */
    private static final String PREF_DEVICE_ID_FILE = "capptain.deviceid";
    private static final String PREF_DEVICE_ID_KEY = "deviceID";
    /**
     * Compared with the value read from Settings.Secure in resolveDeviceId; a match discards the
     * value.
     */
    private static final String ANDROID_ID_EMULATOR = "9774d56d682e549c";
    private static final String ANDROID_ID_BUGGED = "dead00beef";

    private boolean started;
    private XmppConnection connection;
    private IntentBroadcaster broadcaster;
    private DeviceIdMediaReceiver deviceIdReceiver;
    /**
     * Maps package name to AppBinder; entries are added by getOrCreateBinder and removed only in
     * onDestroy, so closing a binder leaves it here.
     */
    private Map binders;
    /**
     * Holds the closed subset of binders under the same keys; onBinderClosed stops the service
     * when its size reaches the size of binders.
     */
    private Map closedBinders;
    private Bundle deviceInfo;
    private String deviceId;
    private ConnectivityManager connectivityManager;
    private TelephonyManager telephonyManager;
    private boolean networkConnected;
    private String networkCountryIso;
    private Bundle networkInfo;
    private NetworkChangeReceiver networkReceiver;
    private boolean hasWakeLockPermission;
    private WifiManager.WifiLock wifiLock;
    private LocationManager locationManager;
    private GeolocPayload geoLocation;
    private String geoCountryKey;
    private GeolocPayload ipLocation;
    private String ipCountryKey;
    /**
     * True from the moment updateLocationRequests decides updates are needed until
     * stopLocationUpdates runs, even if no provider was registered; it keeps requests from being
     * made twice.
     */
    private boolean locationRequested;
    private GeocodeTask geocodeTask;
    /**
     * Fix time of the newest location accepted by handleLocation; it starts at zero, so the first
     * fix with a positive time is always accepted.
     */
    private long lastLocationTime;
    /**
     * Action name derived from this package, used to tell this service's own location
     * PendingIntent apart from other intents in onStart.
     */
    private String locationAction;
    private PendingIntent locationIntent;
    private ShutdownReceiver shutdownReceiver;
    private IpCountryTask ipCountryTask;
    private RetryScheduler retryScheduler;
    private Runnable stopIfIdleRunnable;

    /**
     * Number of service instances currently created.
     */
    private static int instanceCount;

    @Override
    public void onCreate() {
        // Incremented before the connection is built, so the first live instance passes 1 to
        // XmppConnection.
        instanceCount++;

        // Make sure the declared API level and ID match this service
        // implementation
        try {
            final int API_LEVEL = 19;
            final String API_ID = "b6a5b1113175bf391e442a8653876b84";
            // Reads the meta-data of this service's own manifest entry; a missing bundle or a
            // mismatched level or ID makes the junit Assert calls throw AssertionFailedError,
            // aborting onCreate.
            Bundle metaData = getPackageManager().getServiceInfo(
                    new ComponentName(this, CapptainService.class),
                    PackageManager.GET_META_DATA).metaData;
            Assert.assertNotNull("Missing API level and API ID in AndroidManifest.xml", metaData);
            Assert.assertEquals("Declared API level must match service implementation, you MUST correct it in your AndroidManifest.xml",
                    API_LEVEL, metaData.getInt("capptain:api:level"));
            Assert.assertEquals("Declared API ID must match service implementation, you MUST correct it in your AndroidManifest.xml",
                    API_ID, metaData.getString("capptain:api:id"));
        }
        catch (PackageManager.NameNotFoundException e) {
            // Service info unavailable, skip the check
        }

        // Must run before getOrCreateBinder, which uses AppContext for package signatures and the
        // handler, and before the idle check is posted.
        AppContext.initialize(getApplicationContext());

        binders = new HashMap();
        closedBinders = new HashMap();

        deviceInfo = new Bundle();
        deviceInfo.putString("firmwareVersion", Build.VERSION.RELEASE);
        // Build.VERSION.SDK is the string form of the API level, so it is parsed into an int here.
        deviceInfo.putInt("androidAPILevel",
                Integer.parseInt(Build.VERSION.SDK));
        deviceInfo.putString("firmwareName", Build.ID);
        deviceInfo.putString("phoneModel", Build.MODEL);
        deviceInfo.putString("phoneBrand", Build.BRAND);
        try {
            // Read by reflection so that platforms lacking the field still start; any failure just
            // leaves the phoneManufacturer key out.
            Field manufacturer = Build.class.getDeclaredField("MANUFACTURER");
            deviceInfo.putString("phoneManufacturer", manufacturer.get(null).toString());            
        }
        catch (Exception e) {
            // Field may not exist on this platform
        }
        deviceInfo.putString("locale", Locale.getDefault().getLanguage());
        // getOffset returns milliseconds, so dividing by 60 and by 1000 yields minutes: UTC+05:30
        // gives 19800000 ms, which becomes 330.
        int timezoneOffset = (TimeZone.getDefault().getOffset(System
                .currentTimeMillis()) / 60) / 1000;
        deviceInfo.putInt("timeZoneOffset", timezoneOffset);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        int width;
        int height;
        boolean portrait;
        try {
            // Get the rotation of the default display
            Method getRotation = Display.class.getMethod("getRotation");
            portrait = true;
            // Width and height are reported in the display's rotation-zero orientation: a display
            // reporting 800 by 480 at ROTATION_90 is stored as "480x800", while ROTATION_0 and
            // ROTATION_180 keep the sizes as reported.
            switch ((Integer) getRotation.invoke(display)) {
            case Surface.ROTATION_90:
                portrait = false;
                break;
            case Surface.ROTATION_270:
                portrait = false;
                break;
            }
            if (portrait) {
                width = display.getWidth();
                height = display.getHeight();
            }
            else {
                width = display.getHeight();
                height = display.getWidth();
            }
        }
        catch (Exception e) {
            // getRotation() unavailable
            width = Math.min(display.getWidth(), display.getHeight());
            height = Math.max(display.getWidth(), display.getHeight());
        }
        deviceInfo.putString("screenSize", width + "x" + height);

        deviceInfo.putString("servicePackage", AppContext.getContext()
                .getPackageName());
        deviceInfo.putString("serviceVersion", "1.17.0");

        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // Resolve current network state
        updateNetworkInfo();

        // Resolved before the connection and any binder are built, since both receive it at
        // construction.
        deviceId = resolveDeviceId();
        broadcaster = new IntentBroadcaster();
        connection = new XmppConnection(deviceId, instanceCount, broadcaster);
        retryScheduler = new RetryScheduler(connection, this);
        connection.setNetworkAvailable(networkConnected);

        // The wifi lock is created only with this permission; acquireWifiLock and releaseWifiLock
        // check the same flag before touching it.
        hasWakeLockPermission = (checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED);
        if (hasWakeLockPermission) {
            wifiLock = ((WifiManager) getSystemService(WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "capptain-service");
            acquireWifiLock();
        }

        networkReceiver = new NetworkChangeReceiver();
        registerReceiver(networkReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationAction = this.getPackageName() + ".ON_LOCATION_CHANGED";
        RealTimeLocationManager.getInstance().setDeviceId(deviceId);

        shutdownReceiver = new ShutdownReceiver();
        registerReceiver(shutdownReceiver,
                new IntentFilter(Intent.ACTION_SHUTDOWN));

        // Restore the binders saved in preferences, dropping packages that
        // are no longer installed
        SharedPreferences sharedPrefs = getSharedPreferences(
                CapptainService.class.getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Each key in this preferences file is a package name; keys whose package no longer
        // resolves are removed, and all removals are committed in one step after the loop.
        Set<String> packages = sharedPrefs.getAll().keySet();
        for (String packageName : packages) {
            AppBinder binder = getOrCreateBinder(packageName);
            if (binder != null) {
                // Ask AppBinder to restore saved behavior
                Intent intent = new Intent(this, CapptainService.class);
                binder.onIntentRegistered(intent); // bind
                binder.onIntentUnregistered(intent); // unbind
            } else{
                editor.remove(packageName);
            }
        }
        editor.commit();

        // Stop this service if no binder is created within 30 seconds
        stopIfIdleRunnable = new StopIfIdleRunnable();
        // Posted after the restore loop, so restored packages already make binders non-empty and
        // the check keeps the service; the removeCallbacks in getOrCreateBinder matters only for
        // binders created later.
        AppContext.getHandler().postDelayed(stopIfIdleRunnable, 30 * 1000);
    }

    /**
     * Stops the service if no binder has been created.
     */
    private class StopIfIdleRunnable implements Runnable {
        public void run() {
            // Looks only at binders, so a service whose binders were all created and then closed
            // is not stopped here; onBinderClosed handles that case.
            if (binders.isEmpty()) {
                CapptainService.this.stopSelf();
            }
        }
    }

    @Override
    protected void finalize() {
    }

    private final class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The old values are captured first because updateNetworkInfo replaces networkInfo
            // with a new Bundle rather than editing it, so the old reference still holds the
            // previous state.
            boolean oldNetworkConnected = networkConnected;
            Bundle oldNetworkInfo = networkInfo;
            updateNetworkInfo();
            boolean networkInfoChanged = false;
            // Bundles differ if their key counts differ or any value differs; for example,
            // switching from WIFI to a mobile network that adds networkSubtype changes the size.
            if (oldNetworkInfo.size() != networkInfo.size()) {
                networkInfoChanged = true;
            }
            else {
                for (String key : networkInfo.keySet()) {
                    // updateNetworkInfo stores only non-null strings, so a key missing from the
                    // old bundle gives null here and counts as a change.
                    if (!(networkInfo.get(key).equals(oldNetworkInfo.get(key)))) {
                        networkInfoChanged = true;
                        break;
                    }
                }
            }
            if (networkInfoChanged) {
                // Force a reconnection when switching between connected
                // networks
                if (networkConnected && oldNetworkConnected) {
                    // Dropping availability before restoring it forces the connection to reconnect
                    // when moving between two connected networks; a move to no network only
                    // reports false.
                    connection.setNetworkAvailable(false);
                }
                connection.setNetworkAvailable(networkConnected);
                Iterator iterator = binders.values().iterator();
                while (iterator.hasNext()) {
                    AppBinder binder = (AppBinder) iterator.next();
                    binder.onNetworkStateUpdated(networkInfo);
                }
            }
        }
    }

    private final class ShutdownReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Iterator iterator = binders.values().iterator();
            while (iterator.hasNext()) {
                AppBinder binder = (AppBinder) iterator.next();
                // Every binder is reset on device shutdown, whether or not it is closed.
                binder.reset();
            }
        }
    }

    private final class DeviceIdMediaReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered only when resolveDeviceId could neither read nor write the external file;
            // on mount it either writes the in-memory identifier to the file or stores the file's
            // differing identifier in preferences, leaving the running deviceId field unchanged.
            File generatedIdFile = getGeneratedIdFile();
            String externalDeviceId = readGeneratedDeviceId(generatedIdFile);
            if (externalDeviceId == null) {
                writeGeneratedDeviceId(deviceId, generatedIdFile);
            }
            else if (!externalDeviceId.equals(deviceId)) {
                // The external deviceID overrides the local one for the next
                // service launch
                SharedPreferences sharedPrefs = getSharedPreferences(
                        PREF_DEVICE_ID_FILE, MODE_PRIVATE);
                saveDeviceId(externalDeviceId, sharedPrefs);
            }
            // Unregistered after the first mount broadcast even if the write above failed, so at
            // most one mount event is handled per instance.
            unregisterDeviceIdReceiver();
        }
    }

    @Override
    public void onDestroy() {
        // Background work and location updates are stopped before binders are killed, so no task
        // posts results to a binder being torn down.
        if (ipCountryTask != null) {
            ipCountryTask.cancel(true);
            ipCountryTask = null;
        }
        stopLocationUpdates();
        Iterator iterator = binders.values().iterator();
        while (iterator.hasNext()) {
            AppBinder binder = (AppBinder) iterator.next();
            binder.kill();
        }
        binders.clear();
        closedBinders.clear();
        retryScheduler.shutdown();
        connection.kill();
        // These two receivers are registered unconditionally in onCreate, while the device-ID
        // receiver may not exist and goes through the helper that checks for null.
        unregisterReceiver(networkReceiver);
        unregisterReceiver(shutdownReceiver);
        unregisterDeviceIdReceiver();
        if (hasWakeLockPermission) {
            releaseWifiLock();
        }
        JidResolver.shutdown();
        instanceCount--;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The platform may pass a null intent when restarting the service, and there is then
        // nothing to handle.
        if (intent == null) {
            return;
        }

        // Three kinds of start intent: this service's own location PendingIntent, which goes to
        // geocoding; any other intent carrying a location, which goes to RealTimeLocationManager;
        // and a package-addressed intent that may carry crash extras.
        if (locationAction != null && locationAction.equals(intent.getAction())) {
            Location location = intent
                    .getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
            if (location != null) {
                handleLocation(location);
            }
        }
        else if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
            Location location = intent
                    .getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
            if (location != null) {
                RealTimeLocationManager.getInstance().reportLocation(location);
            }
        }
        else {
            String packageName = getHostFromIntent(intent);
            AppBinder binder;
            if (packageName != null
                    && (binder = getOrCreateBinder(packageName)) != null) {
                String crashType = intent
                        .getStringExtra("com.evriza.capptain.intent.extra.CRASH_TYPE");
                String crashLocation = intent
                        .getStringExtra("com.evriza.capptain.intent.extra.CRASH_LOCATION");
                String crashStackTrace = intent
                        .getStringExtra("com.evriza.capptain.intent.extra.CRASH_STACK_TRACE");
                // crashLocation may be null; only type and stack trace are required for a report.
                if (crashType != null && crashStackTrace != null) {
                	// Report the crash through a temporary binding
                	Intent bridgedIntent = new Intent(this, CapptainService.class);
                	// The crash is reported inside a short registration so the binder sees an
                	// active client, even when no application is currently bound.
                	binder.onIntentRegistered(bridgedIntent);
                    binder.reportCrash(crashType, crashLocation, crashStackTrace);
                	binder.onIntentUnregistered(bridgedIntent);
                }
            }
        }

        // Set for every non-null intent; onBind reads it to avoid issuing a second startService
        // call.
        started = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        String packageName = this.getHostFromIntent(intent);
        // With no package host, or a package that is not installed, null is returned and the
        // client receives no binder.
        AppBinder binder = packageName == null ? null : getOrCreateBinder(packageName);
        if (binder != null) {
            binder.onIntentRegistered(intent);
            if (!started) {
                // Starting the service as well as binding it keeps it alive after every client
                // unbinds, which the platform otherwise would not do.
                startService(new Intent(this, CapptainService.class));
            }
            // maybeFetchIpCountry needs a non-empty binders map, which the call made during
            // onCreate could not yet have, so the lookup is retried when exactly one binder
            // exists.
            if (binders.size() == 1) {
                maybeFetchIpCountry();
            }
            broadcaster.sendConnectedTo(binder.getPackageName());
        }
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        String packageName = this.getHostFromIntent(intent);
        if (packageName != null) {
            // Rebinding never creates a binder; only packages already in binders are registered
            // again.
            AppBinder binder = (AppBinder) binders.get(packageName);
            if (binder != null) {
                binder.onIntentRegistered(intent);
                broadcaster.sendConnectedTo(packageName);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        String packageName = getHostFromIntent(intent);
        if (packageName != null) {
            AppBinder binder = (AppBinder) binders.get(packageName);
            if (binder != null) {
                binder.onIntentUnregistered(intent);
            }
        }
        // Returning true asks the platform to call onRebind rather than onBind when a client binds
        // again.
        return true;
    }

    private static String getHostFromIntent(Intent intent) {
        Uri uri = intent.getData();
        // The package name travels as the host of the data URI, so an intent without data, or
        // without a host, yields null.
        return uri == null ? null : uri.getHost();
    }

    private AppBinder getOrCreateBinder(String packageName) {
        AppBinder binder  = (AppBinder) binders.get(packageName);
        if (binder == null) {
            String signature;
            try {
                // The signature lookup also serves as the installed check: an unknown package
                // yields no binder and no map entry.
                signature = AppContext.getPackageSignature(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // Package not installed on phone, no binder
                return null;
            }
            binder = new AppBinder(packageName, signature, deviceId,
                    deviceInfo, networkInfo, connection, this);
            // Stored before the location pushes below, and cancelling the idle check here keeps
            // the service alive once any binder exists.
            binders.put(packageName, binder);
            // Keep this service alive if Capptain API is used
            AppContext.getHandler().removeCallbacks(stopIfIdleRunnable);
            // Immediately send location to new connection
            if (geoLocation != null) {
                binder.onLocationChanged(geoLocation, geoCountryKey);
            }
            // Pass the country resolved from the IP address
            if (ipLocation != null) {
                // The IP-derived country is handed over as pending rather than as a location
                // change, unlike the geocoded fix above.
                binder.setPendingLocation(ipLocation, ipCountryKey);                  
            }
        }
        return binder;
    }

    /**
     * Tries three sources in order: a hash of brand, model and ANDROID_ID when that value is
     * usable and the market package is installed; then a UUID kept in a file on external storage,
     * generating and writing one if none is found; then a UUID kept in private preferences.
     */
    private String resolveDeviceId() {
        // Generate device identifier from Android ID, brand and model
        String androidId;
        {
            // Do not use ANDROID_ID on the emulator
            boolean isEmulator = Build.MODEL.equals("google_sdk");
            if (isEmulator) {
                androidId = null;
            }
            else { // Use ANDROID_ID everywhere but in emulator
                androidId = Settings.Secure.getString(
                        getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
            // Ignore known non-unique ANDROID_ID values
            if (ANDROID_ID_BUGGED.equals(androidId)) {
                androidId = null;
            }
            if (ANDROID_ID_EMULATOR.equals(androidId)) {
                androidId = null;
            }
        }
        String deviceId = null;
        boolean googleMarketplaceInstalled = false;
        if (androidId != null) {
            // Only trust ANDROID_ID when the Android Market package is
            // installed
            try {
                getPackageManager().getPackageInfo("com.android.vending", 0);
                googleMarketplaceInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
                // Keep googleMarketplaceInstalled set to false
            }
            if (googleMarketplaceInstalled) {
                String androidIdWithBrandModel = Build.BRAND + Build.MODEL
                        + androidId;
                // For example, brand "acme", model "X1" and ANDROID_ID "abc" are hashed as the
                // single string "acmeX1abc".
                deviceId = Hashes.hash(androidIdWithBrandModel);
            }
        }
        // Also reached when androidId was discarded, because the flag then stays false.
        if (!googleMarketplaceInstalled) {
            // Reuse previously generated device identifier if one is found
            File generatedIdFile = getGeneratedIdFile();
            deviceId = readGeneratedDeviceId(generatedIdFile);
            String generatedId = null;
            if (deviceId == null) {
                generatedId = UUID.randomUUID().toString();
                deviceId = writeGeneratedDeviceId(generatedId, generatedIdFile);
            }
            SharedPreferences sharedPrefs = getSharedPreferences(
                    PREF_DEVICE_ID_FILE, MODE_PRIVATE);
            // Reached when the external file could be neither read nor written; for example, with
            // storage unmounted and no saved preference, the fresh random UUID becomes the
            // identifier and is saved, and a receiver waits for a mount to copy it to the file.
            if (deviceId == null) {
                deviceId = sharedPrefs.getString(PREF_DEVICE_ID_KEY, null);
                if (deviceId == null) {
                    deviceId = generatedId;
                    saveDeviceId(generatedId, sharedPrefs);
                }
                // Could not read or generate a genemoid in memory card, wait
                // for it to be mounted
                IntentFilter mountedFilter = new IntentFilter(
                        Intent.ACTION_MEDIA_MOUNTED);
                mountedFilter.addDataScheme("file");
                deviceIdReceiver = new DeviceIdMediaReceiver();
                registerReceiver(deviceIdReceiver, mountedFilter);
            }
            else {
                // Keep a local copy of the deviceID stored externally
                saveDeviceId(deviceId, sharedPrefs);
            }
        }
        return deviceId;
    }

    private static File getGeneratedIdFile() {
        return new File(Environment.getExternalStorageDirectory()
                + EXTERNAL_DIRECTORY_ID_FILENAME);
    }

    /**
     * Only the first line is read, and it must be a lowercase UUID in 8-4-4-4-12 hex form; a
     * missing file, an empty file or any other text yields null. UUID.randomUUID().toString()
     * always produces this lowercase form.
     */
    private static String readGeneratedDeviceId(File file) {
        try {
            String deviceId;
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                deviceId = reader.readLine();
            } finally {
                reader.close();
            }
            if (deviceId == null || !deviceId
                    .matches("[a-f0-9]{8}-([a-f0-9]{4}-){3}[a-f0-9]{12}")) {
                throw new IOException(deviceId + " is not a 128bits UUID");
            }
            return deviceId;
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns the identifier on success and null on any I/O failure, which resolveDeviceId uses as
     * its signal to fall back to preferences; an existing file is overwritten by the FileWriter.
     */
    private static String writeGeneratedDeviceId(String deviceId, File file) {
        try {
            file.createNewFile();
            FileWriter writer = new FileWriter(file);
            try {
                writer.write(deviceId);
            } finally {
                writer.close();
            }
            return deviceId;
        }
        catch (IOException e) {
            return null;
        }
    }

    private static void saveDeviceId(String deviceId,
            SharedPreferences preferences) {
        // commit writes synchronously, so the value is stored before the method returns.
        preferences.edit().putString(PREF_DEVICE_ID_KEY, deviceId).commit();
    }

    private void unregisterDeviceIdReceiver() {
        if (deviceIdReceiver != null) {
            unregisterReceiver(deviceIdReceiver);
            deviceIdReceiver = null;
        }
    }

    /**
     * Rebuilds networkInfo from scratch with networkType set to "NONE" or the active network's
     * type name, plus networkSubtype, carrierName and carrierCountry when available; for instance,
     * a connected mobile network of subtype "UMTS" gives networkType "MOBILE" and networkSubtype
     * "UMTS".
     */
    private void updateNetworkInfo() {
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        networkConnected = (activeNetworkInfo != null)
                && (activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED);
        networkInfo = new Bundle();
        if (!networkConnected) {
            networkInfo.putString("networkType", "NONE");
        }
        else {
            String networkType = activeNetworkInfo.getTypeName();
            networkInfo.putString("networkType", networkType);
            // Subtypes are recorded only for networks other than WIFI and WIMAX, and only when
            // non-empty.
            if (!"WIFI".equals(networkType) && !"WIMAX".equals(networkType)) {
                String networkSubtype = activeNetworkInfo.getSubtypeName();
                if (networkSubtype != null && networkSubtype.length() > 0) {
                    networkInfo.putString("networkSubtype",
                            activeNetworkInfo.getSubtypeName());
                }
            }
        }
        String carrierName;
        if (!TextUtils
                .isEmpty(carrierName = telephonyManager.getNetworkOperatorName())) {
            networkInfo.putString("carrierName", carrierName);
        }
        networkCountryIso = telephonyManager.getNetworkCountryIso();
        if (!TextUtils.isEmpty(networkCountryIso)) {
            networkInfo.putString("carrierCountry", networkCountryIso);
        }
        else {
            // Without a carrier country, the country is looked up from the IP address, subject to
            // the conditions in maybeFetchIpCountry.
            maybeFetchIpCountry();
        }
    }
    
    private void maybeFetchIpCountry() {
        // A lookup starts only with no carrier country, a connected network, no earlier successful
        // result, at least one binder and no task in flight; a failed lookup leaves ipLocation
        // null, so a later call may try again.
        if (TextUtils.isEmpty(networkCountryIso) && networkConnected &&
                ipLocation == null && !binders.isEmpty() &&
                ipCountryTask == null) {
            ipCountryTask = new IpCountryTask();
            ipCountryTask.execute();
        }
    }

    private void stopLocationUpdates() {
        if (!locationRequested) {
            return;
        }
        // The flag is cleared first, so the method does nothing when called again, as onDestroy
        // and updateLocationRequests may both do.
        this.locationRequested = false;
        if (locationIntent != null) {
            locationIntent.cancel();
            locationManager.removeUpdates(locationIntent);
            locationIntent = null;
        }
        if (geocodeTask != null) {
            geocodeTask.cancel(true);
            geocodeTask = null;
        }
    }

    private final class IpCountryTask extends
            AsyncTask<Void, Object, GeolocPayload> {

        private static final String ipToCountryUrl = "http://api.prod.service.example/ip-to-country";

        /**
         * Estimates the location's country from the IP address of the service.
         *
         * @return the geolocalisation payload containing only the country or
         *         null if country could not be determined
         */
        private GeolocPayload fetchCountryFromIp() {
            // A new client is built per call and its connection manager is shut down in the
            // finally block, whether the request succeeds or not.
            HttpClient httpClient = new DefaultHttpClient(
                    new BasicHttpParams());
            HttpGet httpGet = new HttpGet(ipToCountryUrl);

            GeolocPayload geolocPayload = null;

            try {
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                String jsonAsString = httpClient.execute(httpGet, responseHandler);
                JSONObject jsonObject = new JSONObject(jsonAsString);
                // get throws when the key is absent, which the catch below turns into a null
                // result, while an explicit JSON null returns null directly.
                Object countryCode = jsonObject.get("countryCode");
                if (countryCode == JSONObject.NULL) {
                    return null;
                }
                GeolocPayload payload = new GeolocPayload();
                payload.setCountryCode(countryCode.toString());
                geolocPayload = payload;
            } catch (Exception e) {
                // Discard missing network connectivity, server response failure
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return geolocPayload;
        }

        @Override
        protected GeolocPayload doInBackground(Void... params) {
            return fetchCountryFromIp();
        }

        @Override
        protected void onPostExecute(GeolocPayload result) {
            // Every binder receives the result, including null; the key is the hash of the
            // payload's XML form.
            ipLocation = result;
            if (ipLocation != null) {
                ipCountryKey = Hashes.hash(ipLocation.toXml());
            }
            // Cleared here, on the main thread, so maybeFetchIpCountry can start a new lookup
            // later.
            ipCountryTask = null;
            Iterator<AppBinder> iter = binders.values().iterator();
            while (iter.hasNext()) {
                AppBinder binder = iter.next();
                binder.setPendingLocation(ipLocation, ipCountryKey);
            }
        }

    }

    /**
     * @param location new location fix
     */
    private void handleLocation(Location location) {
        // Only strictly newer fixes start geocoding: a second fix with the same time as the last
        // accepted one is ignored.
        if (location.getTime() > lastLocationTime) {
            lastLocationTime = location.getTime();

            if (geocodeTask != null) {
                // A cancelled AsyncTask does not reach onPostExecute, so a slower lookup for an
                // older fix cannot overwrite the newer result.
                geocodeTask.cancel(true);
            }
            geocodeTask = new GeocodeTask();
            geocodeTask.execute(location);
        }
    }

    private class GeocodeTask extends
            AsyncTask<Location, Object, GeolocPayload> {

        /**
         * Uses the first location only and asks the geocoder for at most one address in English;
         * it returns null for no input, a geocoder I/O failure, no address, or an address without
         * a country code.
         */
        private GeolocPayload geocodeLocation(Location... locations) {
            if (locations.length == 0) {
                return null;
            }
            Location location = locations[0];
            if (location == null) {
                return null;
            }
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            Geocoder geocoder = new Geocoder(AppContext.getContext(),
                    Locale.ENGLISH);
            List<Address> addresses;
            Address address;
            try {
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
                Iterator<Address> iter = addresses.iterator();
                if (iter.hasNext()) {
                    address = iter.next();
                }
                else {
                    return null;
                }
            }
            catch (IOException e) {
                return null;
            }

            GeolocPayload geolocPayload = new GeolocPayload();

            // fill country code
            String countryCode = address.getCountryCode();
            if (countryCode == null) {
                return null;
            }
            geolocPayload.setCountryCode(countryCode);

            // fill region
            String region = address.getAdminArea();
            // Region and locality may be null; only the country code is required.
            geolocPayload.setRegion(region);

            // fill locality
            String locality = address.getLocality();
            geolocPayload.setLocality(locality);

            return geolocPayload;
        }

        @Override
        protected GeolocPayload doInBackground(Location... params) {
            return geocodeLocation(params);
        }

        @Override
        protected void onPostExecute(GeolocPayload result) {
            if (result != null) {
                String key = Hashes.hash(result.toXml());
                // Binders are notified only when the hashed XML differs from the last result, so
                // repeated fixes in the same area send nothing.
                if (!key.equals(geoCountryKey)) {
                    geoLocation = result;
                    geoCountryKey = key;
                    Iterator<AppBinder> iter = binders.values().iterator();
                    while (iter.hasNext()) {
                        AppBinder binder = iter.next();
                        binder.onLocationChanged(result, geoCountryKey);
                    }
                }
            }
        }
    }

    /**
     * Location updates run while at least one open binder is a lazy-area binder, and the retry
     * scheduler runs while at least one open binder reports packages; closed binders are ignored
     * by both checks.
     */
    private void updateLocationRequests() {
        boolean lazyGeolocation = false;
        Iterator iterator = binders.values().iterator();
        while (iterator.hasNext()) {
            AppBinder binder = (AppBinder) iterator.next();
            if (!closedBinders.containsKey(binder.getPackageName())
                    && binder.isLazyArea()) {
                lazyGeolocation = true;
                break;
            }
        }
        if (lazyGeolocation) {
            if (!locationRequested) {
                locationRequested = true;
                Intent intent = new Intent(this, CapptainService.class);
                intent.setAction(locationAction);
                // Updates are requested only with coarse-location permission and a network
                // provider; otherwise locationRequested stays true with no PendingIntent, which
                // stopLocationUpdates tolerates.
                if ((checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null)) {
                    // Register to network provider, immediately notifying if
                    // it knows the location
                    Location location;
                    // A cached fix is handled at once, so binders may get a location before the
                    // first update arrives.
                    if ((location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)) != null) {
                        handleLocation(location);
                    }
                    // The PendingIntent targets this service with locationAction, so each update
                    // arrives in onStart and is routed to handleLocation.
                    locationIntent = PendingIntent
                            .getService(this, 0, intent, 0);
                    // Updates come at most every ten minutes and only after moving at least one
                    // hundred meters, as the minimum time in milliseconds and the minimum distance
                    // in meters.
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER, 10 * 60 * 1000,
                            100, locationIntent);
                }
            }
        }
        else {
            stopLocationUpdates();
        }

        boolean packageReporting = false;
        iterator = binders.values().iterator();
        while (iterator.hasNext()) {
            AppBinder binder = (AppBinder) iterator.next();
            if (!closedBinders.containsKey(binder.getPackageName())
                    && binder.isReportingPackages()) {
                packageReporting = true;
                break;
            }
        }
        if (packageReporting) {
            retryScheduler.start();
        }
        else {
            retryScheduler.stop();
        }
    }

    public void onBinderClosed(AppBinder binder) {
        String packageName = binder.getPackageName();
        // The closing binder must be the one registered for its package; otherwise
        // AssertionFailedError is thrown before any state changes.
        Assert.assertEquals(binder, binders.get(packageName));
        closedBinders.put(packageName, binder);
        updateLocationRequests();
        // Binders stay in binders after closing, so equal sizes mean every known binder is closed.
        if (binders.size() == closedBinders.size()) {
            this.stopSelf();
        }
    }

    public void onBinderReopened(AppBinder binder) {
        // The entry is removed while the assertion argument is evaluated, so it is gone even if
        // the assertion then fails.
        Assert.assertEquals(binder, closedBinders.remove(binder
                        .getPackageName()));
    }

    public void onPersistenceChanged() {
        updateLocationRequests();
    }

    public void onCapptainServiceChanged() {
        Intent resolvedCapptainService = CapptainUtils.resolveCapptainService(this);
        // If no service resolves, or the one that resolves lives in another package, every binder
        // has persistence disabled.
        if (resolvedCapptainService == null || !resolvedCapptainService.
                getComponent().getPackageName().equals(getPackageName())) {
            Iterator iter = binders.values().iterator();
            while (iter.hasNext()) {
                AppBinder binder = (AppBinder) iter.next();
                binder.disablePersistence();
            }
        }
    }

    public void resetBinder(String packageName) {
        AppBinder binder = (AppBinder) binders.get(packageName);
        if (binder != null) {
            // Only persistence is disabled; the binder stays in both maps.
            binder.disablePersistence();
        }
    }

    private void acquireWifiLock() {
        // The isHeld check prevents a second acquire, which matters because a WifiLock is
        // reference-counted by default.
        if (hasWakeLockPermission && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    private void releaseWifiLock() {
        if (hasWakeLockPermission) {
            wifiLock.release();
        }
    }

}
