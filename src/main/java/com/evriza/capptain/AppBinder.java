/*
 * Serves one client application's analytics calls inside the service. Each call arrives through
 * the binder stub, is checked against the calling uid, and is turned into an XML element sent
 * through a ChannelConnection created for the package. A small state machine of ChainableBuilder
 * objects (unbound, bound, closing, closed, then initialState) reacts to intent registration,
 * channel flush, persistence changes and kill. It decides when the channel binds, when it unbinds
 * after a delay, and when the binder detaches from its ConnectionListener. Opening the binder
 * rereads the package's version and meta data, which set the app id, session timeout, persistence
 * and location mode. A session starts on the first startActivity, goes idle one second after
 * endActivity and ends after the session timeout, while running jobs are kept in shared
 * preferences so they can be ended one by one or all at once.
 */
package com.evriza.capptain;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.evriza.capptain.android.service.AppContext;
import com.evriza.capptain.android.service.CapptainService;
import com.evriza.capptain.android.service.Logger;
import com.evriza.capptain.utils.BundleToJSON;
import com.evriza.capptain.utils.CapptainUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import junit.framework.Assert;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Service side binder of one application, implementing
 * {@link ICapptainService.Stub}.
 */
public final class AppBinder extends ICapptainService.Stub implements
        ChannelCallbacks {

    /**
     * Shared by all binders; it delays the unbind of an app with no registered intents and carries
     * the calls that runGuarded receives off the main thread.
     */
    private static Handler handler = AppContext.getHandler();

    private final String packageName;

    /**
     * Not final: refreshConfiguration replaces it when the installed package's signature differs,
     * and passes the new value to the channel.
     */
    private String signature;

    private final Logger logger;

    /**
     * Per-package preferences holding the appId set by configure and the versionCode it was set
     * under; refreshConfiguration wipes them when the installed version code differs.
     */
    private final SharedPreferences configPrefs;

    /**
     * Maps each running job name to its generated job id, so endJob and job events can find the id
     * and endAll can close every job still listed.
     */
    private final SharedPreferences jobPrefs;

    /**
     * Keys of the intents currently registered; duplicates collapse in the set, and the set
     * becoming empty is what moves the bound state to unbound.
     */
    private final Set intents = new HashSet();

    /**
     * Told when this binder closes, reopens or changes persistence; closeBinder drops it, so
     * nothing reached after initialState may use it.
     */
    private ConnectionListener registry;

    private final String deviceId;

    /**
     * Base application info; reportInfo copies it on each call and never changes it.
     */
    private final Bundle defaultInfo;

    /**
     * Network info, replaced on each onNetworkStateUpdated; its keys override those of defaultInfo
     * in the merged info.
     */
    private Bundle extraInfo;

    /**
     * Last merged info bundle built by reportInfo, copied out by getInfo.
     */
    private Bundle info;

    // The version code on last bind.
    private Integer versionCode;

    // The version name on last bind.
    private String versionName;

    /**
     * Hash of the last info sent, stamped on sessions, jobs, events, errors and crashes. Setting
     * it to null makes the next reportInfo send info again even if nothing changed.
     */
    private String infoId;

    /**
     * Id of the current session, or null when none is running; startActivity creates it and
     * endSession clears it.
     */
    private String sessionId;

    /**
     * Read from meta data in refreshConfiguration. A persistent app is not unbound when its last
     * intent goes away, and it keeps reporting info and location while unbound.
     */
    private boolean persistent;

    /**
     * Milliseconds between endActivity and the end of the session; refreshConfiguration keeps it
     * at 1000 or more.
     */
    private long sessionTimeout = 10000L;

    /**
     * Name of the last activity sent; together with lastActivityData it lets startActivity skip
     * repeats. idleAlarm sets it to an empty string so that the next activity is always sent.
     */
    private String lastActivity;

    /**
     * JSON of the last activity's extras, or null when it had none.
     */
    private String lastActivityData;

    /**
     * True from endActivity, a crash or an unbind with an active session, until the next
     * startActivity or the end of the session.
     */
    private boolean sessionIdle = false;

    /**
     * Schedules idleAlarm and sessionAlarm; dropped by closeBinder.
     */
    private ChannelStore scheduler;

    /**
     * Latest location from onLocationChanged, paired with locationId; reported and stamped in lazy
     * area mode.
     */
    private GeolocPayload location;

    private String locationId;

    /**
     * Id of the last location actually sent, so openBinder does not send the same one again.
     */
    private String lastLocationId;

    /**
     * Location set through setPendingLocation; attachLocation reports it once and uses its id for
     * tagging when lazy area mode has no location.
     */
    private GeolocPayload pendingLocation;

    private String pendingLocationId;

    /**
     * Set once the pending location has been sent, so attachLocation sends it only the first time.
     */
    private boolean locationReported;

    /**
     * Meta data flag capptain:reportPackages, exposed through isReportingPackages.
     */
    private boolean reportPackages;

    /**
     * Meta data flag capptain:locationReport:lazyArea. When it is set, each location change is
     * pushed through the state and its id is stamped on events and ends.
     */
    private boolean lazyArea;

    /**
     * Created in the constructor and dropped by closeBinder.
     */
    private ChannelConnection channel;

    /**
     * Current state; every transition assigns the value returned by the current state's handler.
     */
    private ChainableBuilder state;

    /* @formatter:off */
    private final ChainableBuilder initialState = new ChainableStub();

    /**
     * Closed: detached from the registry but still holding channel and scheduler, so a new intent
     * can reopen it; kill releases them and moves to initialState.
     */
    @SuppressWarnings("serial")
    private final ChainableBuilder closedState = new ChainableStub() {
        @Override
        public String toString() {
            return "Closed";
        }

        @Override
        public ChainableBuilder onIntentRegistered() {
            // The registry is told before rebinding, because detachState had reported this binder
            // as closed.
            registry.onBinderReopened(AppBinder.this);
            return openBinder();
        }

        // We can't i.e. no one can clear an intent filter when the binder is
        // closed.
        @Override
        public ChainableBuilder onIntentUnregistered() {
            // Intents can only be unregistered while bound, so reaching here fails the assertion.
            Assert.fail("Cannot unregister intent when binder closed");
            return this;
        }

        @Override
        public ChainableBuilder kill() {
            return closeBinder();
        }
    };

    /**
     * Closing: the channel was asked to unbind and the binder waits for the flush. A new intent
     * reopens the channel directly, without telling the registry, because detachState has not run
     * yet.
     */
    @SuppressWarnings("serial")
    private final ChainableBuilder closingState = new ChainableStub() {
        @Override
        public String toString() {
            return "Closing";
        }

        @Override
        public ChainableBuilder onIntentRegistered() {
            return openBinder();
        }

        // We can't i.e. no one can clear an intent filter when the binder is
        // closing.
        @Override
        public ChainableBuilder onIntentUnregistered() {
            Assert.fail("Cannot unregister intent when binder closing");
            return this;
        }

        @Override
        public ChainableBuilder onChannelUnboundAndFlushed() {
            // Flush done: detach from the registry and become closed.
            return detachState();
        }

        @Override
        public ChainableBuilder kill() {
            // Detach first, since closeBinder drops the registry that detachState needs.
            detachState();
            return closeBinder();
        }
    };

    /**
     * Bound: at least one intent is registered and the channel is bound, and network and location
     * changes are reported at once.
     */
    @SuppressWarnings("serial")
    private final ChainableBuilder boundState = new ChainableStub() {
        @Override
        public String toString() {
            return "Bound";
        }

        @Override
        public ChainableBuilder onIntentUnregistered() {
            // Only the last unregistration leaves the bound state; with other intents still
            // registered the binder stays bound.
            if (intents.isEmpty()) {
                long delay;
                if (!persistent) {
                    // Wait at least 30 seconds, or the session timeout if a session is running and
                    // that is longer. For example, a timeout of 10000 with a session gives 30000,
                    // and a timeout of 60000 gives 60000. Persistent apps schedule no unbind here.
                    delay = Math.max(30000L,
                            sessionId == null ? 0 : sessionTimeout);
                    handler.postDelayed(unbindTimeout, delay);
                }
                // In case of a session ever-lasting unbound apps, ensure the
                // session eventually ends.
                if (sessionId != null && !sessionIdle) {
                    // Starts the idle and end alarms, so a session left open by an app whose
                    // intents are gone still ends.
                    startSessionTimeout();
                }
                return unboundState;
            } else {
                return this;
            }
        }

        @Override
        public ChainableBuilder onNetworkStateUpdated() {
            reportInfo();
            return this;
        }

        @Override
        public ChainableBuilder onLocationChanged(GeolocPayload location, String locId) {
            reportLocation(location, locId);
            return this;
        }

        @Override
        public ChainableBuilder kill() {
            detachState();
            return closeBinder();
        }
    };

    /**
     * Posted when the binder becomes unbound. It acts only if no intent came back in the meantime,
     * ends any session so endSession is sent before the unbind, and moves to closing until
     * onChannelUnboundAndFlushed arrives.
     */
    private final Runnable unbindTimeout = new Runnable() {
        public void run() {
            if (state == unboundState) {
                state = closingState;
                if (sessionId != null) {
                    endSession();
                }
                channel.unbind();
            }
        }
    };

    /**
     * Unbound: no intents registered. It is the state right after construction and the one a bound
     * binder falls back to when its last intent goes away.
     */
    @SuppressWarnings("serial")
    private final ChainableBuilder unboundState = new ChainableStub() {
        @Override
        public String toString() {
            return "Unbound";
        }

        @Override
        public ChainableBuilder onIntentRegistered() {
            // The set had to be empty to reach this state, so the new registration must be the
            // only one.
            Assert.assertEquals(1, intents.size());
            // Cancels a pending unbind, so that an old delay cannot close the binder early if it
            // becomes unbound again later.
            handler.removeCallbacks(unbindTimeout);
            return openBinder();
        }

        @Override
        public ChainableBuilder onIntentUnregistered() {
            Assert.fail("Cannot unregister intent when binder unbound.");
            return this;
        }

        @Override
        public ChainableBuilder onNetworkStateUpdated() {
            // Only persistent apps keep reporting info while unbound; persistent is set in
            // refreshConfiguration after versionCode, which reportInfo reads.
            if(persistent) {
                reportInfo();
            }
            return this;
        }

        @Override
        public ChainableBuilder onLocationChanged(GeolocPayload location, String locId) {
            if(persistent) {
                // Same report as reportLocation, sent only for persistent apps.
                XmlElement locationElement = new XmlElement("location");
                locationElement.setAttribute("id", generateId());
                locationElement.setAttribute("locid", locId);
                locationElement.appendXml(location.toXml());
                if(Logger.enabled) {
                    StringBuilder s = new StringBuilder();
                    s.append("Location triggered:");
                    s.append(" countryCode=").append(location.getCountryCode());
                    s.append(" region=").append(location.getRegion());
                    s.append(" locality=").append(location.getLocality());
                    logger.info(s.toString());
                }
                channel.send(locationElement);
                lastLocationId = locId;
            }
            return this;
        }
        
        @Override
        public ChainableBuilder onPersistenceDisabled() {
            // disablePersistence calls this before clearing the flag, so persistent still shows
            // whether an unbind was skipped; if so, it is scheduled now with the same delay rule
            // as the bound state.
            if (persistent) {
                long delay = Math.max(30000L,
                        sessionId == null ? 0 : sessionTimeout);
                handler.postDelayed(unbindTimeout, delay);
            }
            return this;
        }
        
        @Override
        public ChainableBuilder kill() {
            detachState();
            return closeBinder();
        }
    };

    /* @formatter:on */

    private ChainableBuilder detachState() {
        // Tells the registry while it is still set; callers run this before closeBinder.
        registry.onBinderClosed(this);
        return closedState;
    }

    /**
     * Starts unbound with no intents; the channel is created but not bound until the first intent
     * registration opens the binder. The scheduler name and both preference files are keyed by the
     * package name, so each app has its own.
     */
    public AppBinder(String packageName, String signature, String deviceId,
            Bundle appInfo, Bundle networkInfo, XmppConnection connection,
            ConnectionListener registry) {
        this.packageName = packageName;
        this.signature = signature;
        this.logger = new Logger(packageName + ": ");
        this.registry = registry;
        this.state = unboundState;
        this.deviceId = deviceId;
        this.defaultInfo = appInfo;
        this.extraInfo = networkInfo;

        Context context = AppContext.getContext();
        scheduler = new ChannelStore(context, "binder:" + this.packageName);
        configPrefs = context.getSharedPreferences("capptain.configuration."
                + this.packageName, 0);
        jobPrefs = context.getSharedPreferences("capptain.jobs."
                + this.packageName, 0);

        // Created last, passing this binder as the channel's callbacks.
        this.channel = connection.createChannel(packageName, signature, this);
    }

    /* @formatter:off */

    private final ScheduledTask idleAlarm = new ScheduledTask() {
        // Runs one second after the session went idle, and sends idle only if the session is still
        // idle, since a new activity clears the flag.
        public final void run() {
            if (sessionIdle && sessionId != null) {
                // Forgets the last activity, so resuming with the same one is sent as a new
                // activity.
                lastActivity = "";
                lastActivityData = null;

                XmlElement idleElement = new XmlElement("idle");
                idleElement.setAttribute("id", generateId());
                idleElement.setAttribute("sid", sessionId);
                logger.info("Session idled");
                channel.send(idleElement);
            }
        }
    };

    private final ScheduledTask sessionAlarm = new ScheduledTask() {
        public final void run() {
            // Ends the session after the session timeout, unless it has already ended.
            if (sessionId != null) {
                endSession();
            }
        }
    };
    
    public final String getPackageName() {
        return packageName;
    }

    /* @formatter:off */

    public final void onIntentRegistered(Intent intent) {
        // The set is updated before the state moves, because the handlers read it.
        intents.add(new IntentFilterKey(intent));
        state = state.onIntentRegistered();
    }

    public final void onIntentUnregistered(Intent intent) {
        // Removing first lets the bound state see whether the set became empty.
        intents.remove(new IntentFilterKey(intent));
        state = state.onIntentUnregistered();
    }

    public final boolean isReportingPackages() {
        return reportPackages;
    }

    public final boolean isLazyArea() {
        return lazyArea;
    }

    public final void onLocationChanged(GeolocPayload location, String locId) {
        // The latest location is always remembered, so openBinder or a later switch to lazy area
        // mode can report it.
        this.location = location;
        this.locationId = locId;
        if(lazyArea) {
            applyLocation(location, locId);
        }
    }
    
    public final void setPendingLocation(GeolocPayload loc, String locId) {
        // Only stored here; attachLocation reports it on the next event, error or end.
        pendingLocation = loc;
        pendingLocationId = locId;
    }

    private void applyLocation(GeolocPayload location, String locId) {
        // Goes through the state: bound reports it, unbound reports it only for persistent apps,
        // and states that don't override it keep the ChainableStub reaction.
        state = state.onLocationChanged(location, locId);
    }
    
    private void attachLocation(XmlElement e) {
        // Lazy mode with a known location tags the element with its id. Otherwise a pending
        // location is sent once through the state and its id is used for tagging. With neither,
        // the element gets no locid.
        if(location != null && lazyArea) {
            e.setAttribute("locid", locationId);
        } else if(pendingLocation != null) {
            if(!locationReported) {
                applyLocation(pendingLocation, pendingLocationId);
                locationReported = true;
            }
            e.setAttribute("locid", pendingLocationId);
        }
    }

    private void reportLocation(GeolocPayload location, String locId) {
        XmlElement locationElement = new XmlElement("location");
        locationElement.setAttribute("id", generateId());
        locationElement.setAttribute("locid", locId);
        locationElement.appendXml(location.toXml());
        if (Logger.enabled) {
            StringBuilder s = new StringBuilder();
            s.append("Location triggered:");
            s.append(" countryCode=").append(location.getCountryCode());
            s.append(" region=").append(location.getRegion());
            s.append(" locality=").append(location.getLocality());
            logger.info(s.toString());
        }
        channel.send(locationElement);
        // Remembers what was sent so that openBinder skips sending it again.
        lastLocationId = locId;
    }

    public final void reportCrash(String className, String crashId,
            String stackTrace) {
        // The crash id is the hash of the class name followed by the optional crash id, so the
        // same crash always maps to the same id.
        String hash = className;
        if (crashId != null) {
            hash += crashId;
        }
        hash = Hashes.hash(hash);

        String max = stackTrace;
        // Caps the trace at 4096 characters: a 5000-character trace keeps its first 4093
        // characters plus three dots.
        if (stackTrace.length() > 4096) {
            max = max.substring(0, 4093) + "...";
        }

        XmlElement c = new XmlElement("crash");
        c.setAttribute("id", generateId());
        c.setAttribute("infoid", infoId);
        c.setAttribute("sid", sessionId);
        c.setAttribute("crashid", hash);
        c.setText(max);
        logger.info("Crash triggered:\n" + max);

        channel.send(c);

        // A crash in an active session starts the idle and end countdown, as endActivity would.
        if (sessionId != null && !sessionIdle) {
            startSessionTimeout();
        }
    }

    public final void disablePersistence() {
        // The order matters: the state must still see persistent as true to schedule the unbind it
        // skipped.
        state = state.onPersistenceDisabled();
        persistent = false;
    }

    public final void kill() {
        state = state.kill();
    }

    private ChainableBuilder closeBinder() {
        // Drops the channel, registry and scheduler references and cancels both alarms; afterwards
        // the binder only reacts as initialState does.
        registry = null;
        channel = null;
        scheduler = null;
        cancelIdleAlarms();
        return initialState;
    }

    private ChainableBuilder openBinder() {
        // Set before binding and refreshing, so that applyLocation and the other calls made during
        // the refresh go through the bound state.
        state = boundState;
        channel.bind();
        refreshConfiguration();
        // A lazy-mode location is reported only if it differs from the last one sent.
        if (lazyArea && locationId != null
                && (lastLocationId == null || !lastLocationId.equals(locationId))) {
            applyLocation(location, locationId);
        }
        return state;
    }

    // Reads the package info and meta data of the application and applies them.
    private void refreshConfiguration() {
        Context context = AppContext.getContext();
        Bundle metaData = CapptainUtils.getMetaData(context, packageName);
        PackageInfo packageInfo;
        try {
            packageInfo = AppContext.getContext().getPackageManager()
                    .getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Without package info the configuration is left as it was and no info is reported.
            return;
        }

        int newVersionCode = packageInfo.versionCode;
        // A version change while the binder is alive ends the session and all jobs before the new
        // version is recorded; on the first bind there is no previous version.
        if (versionCode != null && newVersionCode != versionCode.intValue()) {
            endAll();
        }
        versionCode = newVersionCode;
        versionName = packageInfo.versionName;
        // Overrides made by configure survive only under the version they were made with; a
        // missing key reads as 0, which also causes a wipe.
        if (newVersionCode != configPrefs.getInt("versionCode", 0)) {
            configPrefs.edit().clear().commit();
        }

        // Applied after the possible wipe, so the app id comes from configure only while it is
        // still valid.
        applyMetaData(metaData);
        reportPackages = metaData.getBoolean("capptain:reportPackages", false);
        boolean newLazyArea = metaData.getBoolean(
                "capptain:locationReport:lazyArea", false);
        // Turning lazy mode on with a known location reports it right away.
        if (!lazyArea && newLazyArea && location != null) {
            applyLocation(location, locationId);
        }
        lazyArea = newLazyArea;

        long timeout = metaData.getInt("capptain:sessionTimeout", 10000);
        // Negative values fall back to 10000 ms, and anything under 1000 is raised to 1000: -5
        // gives 10000, 500 gives 1000, and 20000 stays 20000.
        if (timeout < 0L) {
            sessionTimeout = 10000L;
        } else {
            sessionTimeout = timeout;
        }
        sessionTimeout = Math.max(1000L, sessionTimeout);

        // Burst threshold and connection delay default to 0 when the meta data leaves them out.
        long burstThreshold = metaData.getInt("capptain:burstThreshold", 0);
        channel.setBurstThreshold(burstThreshold);
        long connectionDelay = metaData.getInt("capptain:connection:delay", 0);
        channel.setConnectionDelay(connectionDelay);

        persistent = metaData.getBoolean("capptain:persistent", false);
        // Persistent packages are kept as keys in the CapptainService preferences: added with an
        // empty value when persistent and removed otherwise, after which the registry is notified.
        SharedPreferences.Editor editor = context.getSharedPreferences(
                CapptainService.class.getName(), 0).edit();
        if (persistent) {
            editor.putString(packageName, "");
        } else {
            editor.remove(packageName);
        }
        editor.commit();
        registry.onPersistenceChanged();

        String newSignature;
        try {
            // If the signature cannot be read, the current one is kept.
            newSignature = AppContext.getPackageSignature(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            newSignature = null;
        }
        // A changed signature is passed to the channel and clears infoId, so the info below is
        // sent again.
        if (newSignature != null && !signature.equals(newSignature)) {
            signature = newSignature;
            channel.onSignatureChanged(newSignature);
            infoId = null;
        }
        // Sent only if the merged info hash changed.
        reportInfo();
    }

    private void endSession() {
        // Stamped with the current location. The app then leaves the location manager's list that
        // startActivity added it to, and all session fields are reset so the next startActivity
        // starts a new session.
        XmlElement endSessionElement = new XmlElement("endSession");
        endSessionElement.setAttribute("sid", sessionId);
        attachLocation(endSessionElement);
        logger.info("Session ended");
        channel.send(endSessionElement);

        RealTimeLocationManager.getInstance().removeBackgroundApp(packageName);
        sessionId = null;
        lastActivity = null;
        lastActivityData = null;
        sessionIdle = false;
    }

    private void reportJobEnd(String jobId) {
        // Shared by endJob and endAll; the caller removes the job from jobPrefs.
        XmlElement jobElement = new XmlElement("endJob");
        jobElement.setAttribute("jobid", jobId);
        attachLocation(jobElement);
        channel.send(jobElement);
    }

    private void endAll() {
        // Alarms are cancelled first, so neither fires on a session that is about to end.
        if(sessionId != null) {
            cancelIdleAlarms();
            endSession();
        }
        // Every job still listed is ended: keys are job names and values are the ids stored by
        // startJob.
        for (Map.Entry<String, ?> entry : jobPrefs.getAll().entrySet()) {
            logger.info("Job " + entry.getKey() + " ended");
            String jobid = entry.getValue().toString();
            reportJobEnd(jobid);
        }
        jobPrefs.edit().clear().commit();
    }

    private void cancelIdleAlarms() {
        // Only scheduled alarms are unscheduled.
        if (idleAlarm.isScheduled()) {
            idleAlarm.unschedule();
        }
        if (sessionAlarm.isScheduled()) {
            sessionAlarm.unschedule();
        }
    }

    private void runGuarded(final Runnable runnable) {
        try {
            // The binder identity is read here, on the incoming call's thread, because it is no
            // longer available once the work is posted to the handler.
            final int pid = getCallingPid();
            final int uid = getCallingUid();
            // On the main thread the check and the work run inline, so exceptions reach the outer
            // catch. Elsewhere both are posted, and any failure is caught inside the posted
            // runnable; checkCaller asserts the main thread, so this path relies on the handler
            // running there.
            if (Thread.currentThread() == AppContext.getMainThread()) {
                checkCaller(uid, pid);
                runnable.run();
            } else {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            checkCaller(uid, pid);
                            runnable.run();
                        } catch (RuntimeException e) {
                            logger.error(e.getMessage());
                            // A refused getInfo() task never runs: cancel it so its caller returns.
                            if (runnable instanceof Future)
                                ((Future) runnable).cancel(false);
                        }
                    }
                });
            }
        } catch (RuntimeException e) {
            // Failures, such as a SecurityException from checkCaller or a validation error, are
            // logged and not returned to the client.
            logger.error(e.getMessage());
            if (runnable instanceof Future)
                ((Future) runnable).cancel(false);
        }
    }

    private void checkCaller(int uid, int pid) {
        // Must run on the main thread; both paths of runGuarded call it from there.
        Assert.assertEquals(AppContext.getMainThread(), Thread.currentThread());

        // The caller is accepted only if one of the packages sharing its uid is this binder's
        // package. Any other caller gets a SecurityException, which runGuarded catches and logs.
        String[] packages = AppContext.getContext().getPackageManager()
                .getPackagesForUid(uid);

        for (String p : packages) {
            if (p.equals(packageName)) {
                return;
            }
        }

        throw new SecurityException("Invalid caller pid=" + pid + " uid=" + uid);
    }

    private void reportInfo() {
        // A copy, so the default bundle stays as given; extraInfo keys win over the defaults.
        info = new Bundle(defaultInfo);
        info.putAll(extraInfo);
        info.putInt("applicationVersionCode", versionCode.intValue());
        info.putString("applicationVersionName", versionName);
        // The hash covers only the values, concatenated in keySet order.
        StringBuilder buf = new StringBuilder();
        for (String key : info.keySet()) {
            buf.append(info.get(key));
        }

        String id = Hashes.hash(buf.toString());
        // Sent only when the hash changed, so repeated network updates with the same values send
        // nothing.
        if (!id.equals(infoId)) {
            infoId = id;
            XmlElement infoElement = new XmlElement("info");
            infoElement.setAttribute("id", generateId());
            infoElement.setAttribute("infoid", infoId);
            infoElement.setText(BundleToJSON.toString(info));

            channel.send(infoElement);
        }
    }

    /**
     * Apply the appId selected in the application configuration (a.k.a meta
     * data), unless it has been changed later by {@link #configure}.
     */
    private void applyMetaData(Bundle userMetaData) {
        // A value saved by configure wins over meta data; if both are absent, null is passed on.
        String appId = configPrefs.getString("appId", null);
        if (appId == null) {
            appId = userMetaData.getString("capptain:appId");
        }

        channel.onAppIdConfigured(appId);
    }

    private static String generateId() {
        // A UUID with its dashes removed, giving 32 hex characters.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    private static void validateName(String name, String who, boolean notNull) {
        // Name can be null for the default activity.
        if (name == null) {
            // A null name passes only when notNull is false. Any other name must be 1 to 64
            // characters, so an empty name or a 65-character name throws.
            if (notNull) {
                throw new IllegalArgumentException(who + ": name cannot be null");
            } else {
                return;
            }
        }

        int length = name.length();
        if (length == 0) {
            throw new IllegalArgumentException(who + ": name cannot be empty");
        }
        if (length > 64) {
            throw new IllegalArgumentException(who
                    + ": name cannot exceed 64 characters");
        }
    }

    private static void validateKeys(String who, Bundle extras) {
        if (extras != null) {
            // Keys must start with a letter followed by letters, digits or underscores: 'step_2'
            // passes, while '2step' and '_x' throw. A null bundle passes.
            final String REGEX = "^[a-zA-Z][a-zA-Z_0-9]*$";
            for (String key : extras.keySet()) {
                if (!key.matches(REGEX)) {
                    throw new IllegalArgumentException(who + ": invalid key '"
                            + key + "', keys must match '" + REGEX + "'");
                }
            }
        }
    }

    /* @formatter:on */

    public final void startActivity(final String name, final Bundle extras) {
        // The activity name can be null for the default activity.
        runGuarded(new Runnable() {
            public void run() {
                // Validation runs inside the guarded work, so a bad name is logged by runGuarded
                // instead of reaching the client.
                validateName(name, "startActivity", false);

                // Resuming a session cancels the pending idle and end alarms.
                if (sessionIdle) {
                    logger.debug("Session resumed");
                    if (idleAlarm.isScheduled()) {
                        idleAlarm.unschedule();
                    }
                    sessionAlarm.unschedule();
                    sessionIdle = false;
                }

                // The first activity when no session is running starts a new session, announced
                // with the current infoId, and the app joins the location manager's list.
                if (sessionId == null) {
                    sessionId = generateId();
                    XmlElement sessionElement = new XmlElement("startSession");
                    sessionElement.setAttribute("infoid", infoId);
                    sessionElement.setAttribute("sid", sessionId);
                    channel.send(sessionElement);
                    if (name == null) {
                        logger.info("Session started (default activity)");
                    } else {
                        logger.info("Session started");
                    }

                    RealTimeLocationManager rtlm = RealTimeLocationManager
                            .getInstance();
                    // App in session. Add it to session poll
                    rtlm.addBackgroundApp(packageName);
                }

                String dataString = extras == null ? null : BundleToJSON
                        .toString(extras);
                // String.valueOf turns null into "null", so null names and extras compare equal to
                // null stored values. The activity is sent only if the name or the extras changed:
                // starting 'Home' twice in a row sends one activity element.
                if (!String.valueOf(name).equals(
                        String.valueOf(lastActivity))
                        || !String.valueOf(dataString).equals(
                                String.valueOf(lastActivityData))) {
                    lastActivity = name;
                    lastActivityData = dataString;

                    XmlElement activityElement = new XmlElement("activity");
                    activityElement.setAttribute("id", generateId());
                    activityElement.setAttribute("sid", sessionId);
                    activityElement.setAttribute("name", name);
                    validateKeys("startActivity", extras);
                    activityElement.addExtras(extras);
                    logger.info("Activity '" + (name == null ? "default" : name)
                            + "' started");
                    channel.send(activityElement);
                }
            }
        });
    }

    public final void endActivity() {
        runGuarded(new Runnable() {
            public void run() {
                // Ending requires a running, non-idle session; these exceptions are only logged by
                // runGuarded.
                if (sessionId == null) {
                    throw new IllegalStateException(
                            "Cannot end activity, no activity started");
                } else if (sessionIdle) {
                    throw new IllegalStateException(
                            "Activity already ended (session is idle), "
                                    + "this is not an error if you see this "
                                    + "when leaving a tab activity.");
                }
                startSessionTimeout();
            }
        });
    }

    private void startSessionTimeout() {
        // The session ends after sessionTimeout and the idle notice comes after one second.
        // sessionIdle is set now, so a startActivity within that second cancels both.
        scheduler.schedule(sessionAlarm, sessionTimeout);
        sessionIdle = true;
        // Session will be idle in 1 seconds.
        scheduler.schedule(idleAlarm, 1000L);
        logger.debug("Session will be idle in 1000 ms");
        logger.debug("Session will be ended in " + sessionTimeout + " ms");
    }

    public final void startJob(final String name, final Bundle extras) {
        runGuarded(new Runnable() {
            public void run() {
                validateName(name, "startJob", true);

                // Each start gets a fresh id. Starting the same name again replaces the stored id,
                // so endJob and job events use the newest one.
                String jobId = generateId();
                XmlElement jobElement = new XmlElement("startJob");
                jobElement.setAttribute("infoid", infoId);
                jobElement.setAttribute("jobid", jobId);
                jobElement.setAttribute("name", name);
                validateKeys("startJob", extras);
                jobElement.addExtras(extras);

                // Stored before sending, so job events can refer to it right away.
                jobPrefs.edit().putString(name, jobId).commit();

                logger.info("Job '" + name + "' started");
                channel.send(jobElement);
            }
        });
    }

    public final void endJob(final String name) {
        runGuarded(new Runnable() {
            public void run() {
                // An unknown or already ended name throws, and runGuarded logs it.
                String jobId = jobPrefs.getString(name, null);
                if (jobId == null) {
                    throw new IllegalArgumentException("Cannot end job '"
                            + name + "' : not started");
                }

                // Removed before sending, so the same job cannot be ended twice.
                jobPrefs.edit().remove(name).commit();

                logger.info("Job '" + name + "' ended");
                reportJobEnd(jobId);
            }
        });
    }

    public final void sendEvent(final String name, final Bundle extras) {
        runGuarded(new Runnable() {
            public void run() {
                validateName(name, "sendEvent", true);

                // Events sent here carry no session or job id, only infoId and the location tag.
                XmlElement eventElement = new XmlElement("event");
                eventElement.setAttribute("id", generateId());
                eventElement.setAttribute("infoid", infoId);
                attachLocation(eventElement);
                eventElement.setAttribute("name", name);
                validateKeys("sendEvent", extras);
                eventElement.addExtras(extras);

                logger.info("Event '" + name + "' triggered");
                channel.send(eventElement);
            }
        });
    }

    public final void sendSessionEvent(final String name, final Bundle extras) {
        runGuarded(new Runnable() {
            public void run() {
                validateName(name, "sendSessionEvent", true);

                // Session events need a running session; an idle one still counts, since sessionId
                // stays set until the session ends.
                if (sessionId == null) {
                    throw new IllegalStateException(
                            "Cannot send session event: session not started");
                }
                XmlElement eventElement = new XmlElement("event");
                eventElement.setAttribute("id", generateId());
                eventElement.setAttribute("infoid", infoId);
                attachLocation(eventElement);
                eventElement.setAttribute("sid", sessionId);
                eventElement.setAttribute("name", name);
                validateKeys("sendSessionEvent", extras);
                eventElement.addExtras(extras);

                logger.info("Event '" + name + "' (for Session) triggered");
                channel.send(eventElement);
            }
        });
    }

    public final void sendJobEvent(final String name, final String jobName,
            final Bundle extras) {
        runGuarded(new Runnable() {
            public void run() {
                validateName(name, "sendJobEvent", true);

                // The job is looked up by name in jobPrefs, and the element carries its id instead
                // of the name.
                String jobId = jobPrefs.getString(jobName, null);
                if (jobId == null) {
                    throw new IllegalArgumentException(
                            "Cannot send job event, no such job: '" + jobName
                                    + "'");
                }

                XmlElement eventElement = new XmlElement("event");
                eventElement.setAttribute("id", generateId());
                eventElement.setAttribute("infoid", infoId);
                attachLocation(eventElement);
                eventElement.setAttribute("jobid", jobId);
                eventElement.setAttribute("name", name);
                validateKeys("sendJobEvent", extras);
                eventElement.addExtras(extras);

                logger.info("Event '" + name + "' (for Job '" + jobName
                        + "') triggered");
                channel.send(eventElement);
            }
        });
    }

    public final void sendError(final String name, final Bundle extras) {
        runGuarded(new Runnable() {
            public void run() {
                validateName(name, "sendError", true);

                // Same shape as sendEvent, but with an error element.
                XmlElement errorElement = new XmlElement("error");
                errorElement.setAttribute("id", generateId());
                errorElement.setAttribute("infoid", infoId);
                attachLocation(errorElement);
                errorElement.setAttribute("name", name);
                validateKeys("sendError", extras);
                errorElement.addExtras(extras);

                logger.info("Error '" + name + "' triggered");
                channel.send(errorElement);
            }
        });
    }

    public final void sendSessionError(final String name, final Bundle extras) {
        runGuarded(new Runnable() {
            public void run() {
                validateName(name, "sendSessionError", true);

                // Session errors need a running session, idle or not.
                if (sessionId == null) {
                    throw new IllegalStateException(
                            "Cannot send session error: session not started");
                }

                XmlElement errorElement = new XmlElement("error");
                errorElement.setAttribute("id", generateId());
                errorElement.setAttribute("infoid", infoId);
                attachLocation(errorElement);
                errorElement.setAttribute("sid", sessionId);
                errorElement.setAttribute("name", name);
                validateKeys("sendSessionError", extras);
                errorElement.addExtras(extras);

                logger.info("Error '" + name + "' (for Session) triggered");
                channel.send(errorElement);
            }
        });
    }

    public final void sendJobError(final String name, final String jobName,
            final Bundle extras) {
        runGuarded(new Runnable() {
            public void run() {
                validateName(name, "sendJobError", true);

                // The job id comes from jobPrefs, as in sendJobEvent.
                String jobId = jobPrefs.getString(jobName, null);
                if (jobId == null) {
                    throw new IllegalArgumentException(
                            "Cannot send job error, no such job: '" + jobName
                                    + "'");
                }
                XmlElement errorElement = new XmlElement("error");
                errorElement.setAttribute("id", generateId());
                errorElement.setAttribute("infoid", infoId);
                attachLocation(errorElement);
                errorElement.setAttribute("jobid", jobId);
                errorElement.setAttribute("name", name);
                validateKeys("sendJobError", extras);
                errorElement.addExtras(extras);

                logger.info("Error '" + name + "' (for Job '" + jobName
                        + "') triggered");
                channel.send(errorElement);
            }
        });
    }

    public final void sendXMPPMessage(final Bundle message) {
        runGuarded(new Runnable() {
            public void run() {
                // 'to' is required; the other fields are copied as given, with missing ones read
                // as null.
                if (message.containsKey("to")) {
                    Message m = new Message(message.getString("to"));
                    m.setPacketId(message.getString("id"));
                    m.setSubject(message.getString("subject"));
                    m.setThread(message.getString("thread"));
                    m.setBody(message.getString("body"));
                    try {
                        // Any parse failure keeps the Message's default type.
                        Message.Type type = Message.Type.parse(message
                                .getString("type"));
                        m.setType(type);
                    } catch (RuntimeException e) {
                        // No type defined or this type isn't valid: keep the
                        // default one.
                    }
                    // Each value of the extensions bundle must parse as XML; parse or read errors
                    // become IllegalArgumentException, so the message is not sent.
                    Bundle extensions = message.getBundle("extensions");
                    if (extensions != null) {
                        for (String key : extensions.keySet()) {
                            try {
                                m.addExtension(new XmlExtension(extensions
                                        .getString(key)));
                            } catch (XmlPullParserException e) {
                                throw new IllegalArgumentException(e);
                            } catch (IOException e) {
                                throw new IllegalArgumentException(e);
                            }
                        }
                    }
                    channel.sendMessage(m);
                } else {
                    throw new IllegalArgumentException(
                            "sendMessage: missing 'to' parameter");
                }

            }
        });
    }

    public final void sendMessageToDevice(final String deviceId,
            final String channel, final String content) {
        runGuarded(new Runnable() {
            public void run() {
                // The parameter named channel shadows the field, hence the qualified name.
                AppBinder.this.channel.sendToDevice(deviceId, content, channel);
            }
        });
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final void sendAppInfo(final Bundle appInfo) {
        runGuarded(new Runnable() {
            public void run() {
                XmlElement info = new XmlElement("appInfo");

                String json = BundleToJSON.toString(appInfo);
                // The JSON is limited to 1024 characters and checked before the keys; nothing is
                // sent if either check fails.
                if(json.length() > 1024) {
                    throw new IllegalArgumentException(
                            "appInfo data is limited to 1024 characters.");
                }
                validateKeys("sendAppInfo", appInfo);
                info.setText(json);
                logger.info("Application Info triggered: " + json);
                channel.send(info);
            }
        });
    }

    public final Bundle getInfo() {
        // The copy is made on the main thread through runGuarded, and the FutureTask yields result
        // once it has run. Called on the main thread, it runs inline and get returns at once.
        final Bundle result = new Bundle();
        FutureTask task = new FutureTask(new Runnable() {
            public void run() {
                result.putAll(info);
            }
        }, result);
        runGuarded(task);
        try {
            // Blocks until the task runs. If runGuarded cancelled it after a refused call, get
            // throws and the empty bundle is returned.
            return (Bundle) task.get();
        } catch (Exception e) {
            // Cancelled or interrupted: the empty result is returned.
        }
        return result;
    }

    public final void sendC2DMRegistrationId(final String registrationId,
            final boolean unregister) {
        runGuarded(new Runnable() {
            public void run() {
                // Null or empty ids are refused before anything reaches the channel.
                if (TextUtils.isEmpty(registrationId)) {
                    throw new IllegalArgumentException(
                            "registrationId must not be empty.");
                }
                channel.sendC2dmRegistrationId(registrationId, unregister);
            }
        });
    }

    public final void sendReachFeedback(final String kind,
            final String contentId, final String status, final Bundle data) {
        runGuarded(new Runnable() {
            public void run() {
                XmlElement reachFeedback = new XmlElement("reach");
                reachFeedback.setAttribute("kind", kind);
                reachFeedback.setAttribute("contentid", contentId);
                reachFeedback.setAttribute("status", status);
                // Extras go as JSON text only when given, and the log shows null otherwise.
                String text = data == null ? null : BundleToJSON
                        .toString(data);
                if (data != null) {
                    reachFeedback.setText(text);
                }
                logger.info("Reach feedback: kind=" + kind + " contentid="
                        + contentId + " status=" + status + " extras=" + text);
                channel.send(reachFeedback);
            }
        });
    }

    public final void configure(final CapptainConfiguration config) {
        runGuarded(new Runnable() {
            public void run() {
                // Replaces all overrides with the new appId, tagged with the current versionCode
                // so refreshConfiguration keeps them until the version changes; versionCode must
                // already have been set by a refresh. The meta data is then reapplied so the new
                // appId reaches the channel at once.
                SharedPreferences.Editor configEditor = configPrefs.edit();
                configEditor.clear();
                configEditor.putInt("versionCode", versionCode);
                configEditor.putString("appId", config.getAppId());
                configEditor.commit();
                applyMetaData(CapptainUtils.getMetaData(
                        AppContext.getContext(), packageName));
            }
        });
    }

    public final void onChannelUnboundAndFlushed() {
        // Channel callback: in the closing state this detaches the binder and moves it to closed.
        state = state.onChannelUnboundAndFlushed();
    }

    public final void onNetworkStateUpdated(Bundle networkInfo) {
        // Stored before the state reacts, so reportInfo merges the new network info.
        this.extraInfo = networkInfo;
        state = state.onNetworkStateUpdated();
    }

    public final void reset() {
        // Ends the session and every stored job, without changing the binder state.
        endAll();
    }

    @Override
    protected final void finalize() {
    }

    /* @formatter:on */

}
