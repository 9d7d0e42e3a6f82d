/*
 * Runs one channel over a shared XmppConnection, either the global channel or one channel per
 * application package, through a set of state objects. Every event method passes the event to the
 * current `state` and stores the RequestBuilder that comes back, so a state changes the channel by
 * returning another state object. Outgoing logs and messages are first written to a per-channel
 * spool database. They are sent when the state allows and deleted from the spool when
 * acknowledged. App id discovery runs in a DiscoTask whose result is fed back into the state, and
 * the shared handler times discovery retries.
 */
package com.evriza.capptain;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;

import com.evriza.capptain.android.service.AppContext;
import com.evriza.capptain.android.service.Logger;
import com.evriza.capptain.android.service.XmppDiscovery;
import com.evriza.capptain.android.service.XmppDiscovery.DiscoResult;
import com.evriza.capptain.storage.CapptainStorage;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class ChannelConnection implements CapptainStorage.ErrorListener
{
    // Constants
	private static final Random random = new Random();
	
    final XmppConnection host;
    /**
     * "global" for the connection-wide channel, otherwise the package name; it also names the
     * ChannelStore used for scheduling.
     */
    final String channelId;

    // Channel state
    private ChannelCallbacks callbacks;
    /**
     * Null for the global channel. Several states use this to skip discovery, intent broadcasts
     * and retries.
     */
    String packageName;
    private String signature;
    private Logger logger;

    // XMPP connection state 
    String appId;
    /**
     * Passed to discovery. While it is non-null, a signature change does not restart discovery.
     */
    String configuredAppId;
    /**
     * Current discovery retry delay in ms. Null means the next retry starts over at 60000;
     * connecting and losing the network both reset it to null.
     */
    Long retryDelay;
    /**
     * Next batch id. It also becomes the batchesById key under which the batch waits for
     * onLogAcknowledged.
     */
    private int batchCounter;
    final Map<Integer, Batch> batchesById = new HashMap<Integer, Batch>();
    /**
     * Maps a message packet counter to its spool row id, so that onMessageSent can delete the sent
     * message from the spool.
     */
    final Map<Integer, Long> logIdsByPacketId = new HashMap<Integer, Long>();

    // Channel store
    SharedPreferences prefs;
    /**
     * Sequence of the last registration id sent. Only an ack carrying this value marks the id as
     * acked.
     */
    int messageSequence;
    
    /**
     * Counter for message packet ids, kept apart from batchCounter.
     */
    private int packetCounter;
    
    // Packet sender
    final CapptainStorage spool;
    /**
     * Set by unbind. While it is set, the channel disables itself once the spool is empty.
     */
    boolean unbound;
    /**
     * Runs EnabledState's delayed flush task.
     */
    final ChannelStore scheduler;
    /**
     * Cleared by disable and by disableFor; bind sets it again.
     */
    boolean enabled;
    private long connectionDelay;

    // Burst threshold
    long lastSendTime;
    /**
     * Minimum time in ms between sends, measured against lastSendTime, which each sendPacket sets
     * from elapsedRealtime.
     */
    long burstThreshold = 0;

    private DiscoTask discoTask;
    RequestBuilder state;
    
    /**
     * Static, so discovery retries of all channels are posted to the same handler.
     */
    static Handler handler = AppContext.getHandler();

	/**
	 * Global channel: it has no package name, signature, callbacks, logger or prefs. Unlike the
	 * package constructor, it passes a null app id to the initial state right after construction.
	 */
	public ChannelConnection(XmppConnection host) {
		this(host, "global", "connection");
		onAppIdConfigured(null);
	}
    
    /**
     * The delegated constructor runs first, so packageName is still null while it builds the spool
     * and scheduler. Prefs are kept in a separate file per package.
     */
    public ChannelConnection(XmppConnection host, String packageName, 
    		String signature, ChannelCallbacks callbacks)
    {
    	this(host, packageName, "channel." + packageName);
        this.packageName = packageName;
        this.signature = signature;
        this.callbacks = callbacks;
		logger = new Logger(packageName + ": ");
		this.prefs = AppContext.getContext().getSharedPreferences("capptain.channel." + packageName, Context.MODE_PRIVATE);
    }
    
    /**
     * The spool file is "capptain.<dbPrefix>.db", for example "capptain.channel.<package>.db". A
     * row holds xml and timestamp, which default to an empty string and 0.
     */
    private ChannelConnection(XmppConnection host, String path, String dbPrefix)
    {

        this.host = host;
        this.channelId = path;

        ContentValues defaultValues = new ContentValues();
        defaultValues.put("xml", "");
        defaultValues.put("timestamp", 0L);
        this.spool = new CapptainStorage(AppContext.getContext(),
                "capptain." + dbPrefix + ".db", 1, "spool",
                defaultValues, this);
        this.scheduler = new ChannelStore(AppContext.getContext(), "channel:" + channelId);

        enabled = true;
        // Instance field initializers run before this constructor body, so disabledState is
        // already set here even though it is declared further down.
        state = this.disabledState;
    }

    /**
     * The limit is 62 × 1024 = 63488 UTF-8 bytes, below the 64 KiB cap used when packing batches.
     * Callers neither spool nor send a packet at or above this limit.
     */
    static boolean isWithinSizeLimit(String xml)
    {
        try {
            return xml.getBytes("UTF-8").length < 62 * 1024;
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the spool row id that the storage assigns. Messages are stored with timestamp 0
     * because they never get a time offset.
     */
    Long spoolXml(String xml, long timestamp)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("xml", xml);
        contentValues.put("timestamp", timestamp);
        return spool.put(contentValues);
    }

    void sendSpooledMessage(Message message, Long spooledId)
    {
        // The packet id is "<appId>:<counter>". The counter key in `logIdsByPacketId` lets
        // onMessageSent find the spool row to delete.
        message.setPacketId(appId + ":" + packetCounter);
        // A null spooledId still uses up a counter value but records no row for onMessageSent.
        if (spooledId != null)
            logIdsByPacketId.put(packetCounter, spooledId);
        packetCounter++;

        // Add ID
        Stanza appID = new Stanza("appID");
        appID.setText(appId);
        appID.setStandalone(true);
        message.addExtension(appID);

        sendPacket(message);
    }

    void sendPacket(Packet packet)
    {
        host.send(packet);
        // Only sends that go through here count toward the burst threshold; sendDeviceMessage
        // calls host.send directly.
        lastSendTime = SystemClock.elapsedRealtime();
    }

    public final void onError(String operation, SQLException e)
    {
    }

    /**
     * Each state object is created once per connection and reused every time the channel returns
     * to it.
     */
    private final RequestBuilder disabledState = new DisabledState(this);
    
    final RequestBuilder disconnectedState = new DisconnectedState(this);
    
    private final RequestBuilder retryState = new RetryState(this);
    
    private final RequestBuilder resolvingState = new ResolvingState(this);
    
    final RequestBuilder connectingState = new ConnectingState(this);
    
    private final RequestBuilder softDisabledState = new SoftDisabledState(this);
    
    final RequestBuilder enabledState = new EnabledState(this);
    
    /**
     * Reached on a hard disable, after the spool was cleared. Kill closes the spool and ends the
     * channel. Unbind disables at once because there is nothing left to deliver.
     */
    private final RequestBuilder hardDisabledState = new AbstractState() {
    	
    	public String toString() {
    		return "HardDisabled";
    	}
    	
    	@Override
    	public RequestBuilder kill() {
            spool.close();
            return killedState;
    	}
    	
        @Override
        public RequestBuilder unbind() {
            ChannelConnection.this.disable();
            return this;
        }
    };
    		
    /**
     * Terminal state: every event falls through to AbstractState and stays here.
     */
    private final RequestBuilder killedState = new AbstractState() {
    	
    	public String toString() {
    		return "Killed";
    	}
    };
    
    /**
     * Runs discovery on a background thread. AsyncTask delivers the result to onPostExecute on the
     * UI thread.
     */
    private final class DiscoTask extends AsyncTask<Void, Void, DiscoResult> {

		@Override
		protected void onPostExecute(DiscoResult result)
		{
			// The reference is cleared first so a later cancelXmppDisco does not cancel a
			// finished task.
			discoTask = null;
            
			// forbidden is checked before gone, so a result with both flags leads to a soft
			// disable. An exception is looked at only after both flags and leads to a retry.
			Exception exception = result.exception;
			if (result.forbidden) {
				// The disable goes through owner.onDisabled so that the current state handles it.
				// A soft disable keeps the spool; a hard disable clears it in disableFor.
				getOwner().onDisabled(false);
				return;
			}
			if (result.gone) {
				getOwner().onDisabled(true);
				return;
			}
			if (exception != null) {
                getOwner().state = getOwner().state.onXmppDiscoFailed();
				return;
            }
            
			getOwner().state = getOwner().state.onEnabled(result);
		}

		@Override
		protected DiscoResult doInBackground(Void... arguments)
		{
			// The owner's fields are read when the task runs in the background, not when the task
			// was created.
			return XmppDiscovery.discover(ChannelConnection.this.host.getUsername(),
					getOwner().configuredAppId, getOwner().packageName, getOwner().signature);
		}

		private ChannelConnection getOwner() {
			return ChannelConnection.this;
		}

	}

    /** Behaviour shared by the states that can spool packets and (re)start discovery. */
    abstract class BaseState extends AbstractState {

        BaseState() {
        }

        /**
         * Kill is final. The spool is closed and Killed handles no further events.
         */
        @Override
        public RequestBuilder kill() {
            spool.close();
            enabled = false;
            return killedState;
        }

        /**
         * Outside Enabled, logs are only spooled, and ConnectingState.onConnected sends them
         * later. The standalone flag is set only while the XML form is stored.
         */
        @Override
        public RequestBuilder send(Stanza log, long timestamp) {
            if (isWithinSizeLimit(log.toXml())) {
                log.setStandalone(true);
                log.setSpoolId(spoolXml(log.toXml(), timestamp));
                log.setStandalone(false);
            }
            return this;
        }

        @Override
        public RequestBuilder sendMessage(Message message) {
            String xml = message.toXml();
            if (isWithinSizeLimit(xml)) {
                spoolXml(xml, 0L);
            }
            return this;
        }

        /**
         * The id is stored and the acked flag removed, so ConnectingState.onConnected keeps
         * sending this id on each connect until an ack is recorded.
         */
        @Override
        public RequestBuilder sendC2dmRegistrationId(String registrationId, boolean gcm) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("c2dmRegistrationId", registrationId);
            editor.putBoolean("c2dmRegistrationIdGcm", gcm);
            editor.remove("c2dmRegistrationIdAcked");
            editor.commit();
            return this;
        }

        /**
         * The channel is disabled only after unbind was requested and nothing is left to deliver;
         * otherwise the state stays as it is.
         */
        @Override
        public RequestBuilder unbind() {
            if (unbound && spool.isEmpty()) {
                ChannelConnection.this.disable();
            }
            return this;
        }

        @Override
        public RequestBuilder onSignatureChanged() {
            // A signature change triggers discovery only if no app id is configured.
            if (configuredAppId == null) {
                return startDiscovery();
            }
            return this;
        }

        @Override
        public RequestBuilder onAppIdConfigured(String appId) {
            String previousAppId = configuredAppId;
            configuredAppId = appId;
            // Discovery restarts only on a real change, including non-null to null. Null to null,
            // or an equal app id, keeps the state.
            if (appId == null && previousAppId != null || appId != null && !appId.equals(previousAppId)) {
                return startDiscovery();
            }
            return this;
        }

        /**
         * Shared by the disabling paths. It logs, drops the package from RealTimeLocationManager
         * and clears enabled. A hard disable also clears the spool and goes to HardDisabled; a
         * soft disable goes to SoftDisabled.
         */
        final RequestBuilder disableFor(boolean hard) {
            if (logger != null) {
                logger.error("Application is disabled");
            }
            if (packageName != null) {
                RealTimeLocationManager.getInstance().removeAppId(packageName);
            }
            enabled = false;
            if (hard) {
                spool.clear();
                return hardDisabledState;
            }
            return softDisabledState;
        }

        /**
         * The network check comes first, so nothing is cancelled while offline. The state's
         * cancelPending hook runs next: Enabled drops pending batches and Resolving cancels
         * discovery. The global channel skips discovery and connects with appId "". A package
         * channel starts a fresh DiscoTask and holds appId at null until the result arrives.
         */
        final RequestBuilder startDiscovery() {
            if (!host.isNetworkAvailable()) {
                return disconnectedState;
            }
            cancelPending();
            if (packageName == null) {
                return resolvingState.onEnabled((DiscoResult) null);
            }
            cancelXmppDisco();
            discoTask = new DiscoTask();
            discoTask.execute();
            appId = null;
            return resolvingState;
        }

        /**
         * Hook for states that have pending work to drop before they move on; the base version
         * does nothing.
         */
        void cancelPending() {
        }

        final RequestBuilder scheduleDiscoRetry() {
            // The delay doubles up to one hour; while it grows, a random jitter is applied
            boolean growing = true;
            if (retryDelay == null) {
                retryDelay = 60000L;
            } else if (retryDelay.longValue() != 3600000L) {
                retryDelay = Math.min(retryDelay.longValue() * 2L, 3600000L);
            } else {
                growing = false;
            }
            long delay;
            // Successive calls set 60000, 120000, …, 1920000 and then 3600000 (capped). Each
            // growing step waits between half the delay and just under the full delay, e.g. 30000
            // to 59999 ms. Once the cap is already set, every retry waits exactly 3600000 ms.
            if (growing) {
                long half = retryDelay / 2L;
                delay = half + random.nextInt((int) half);
            } else {
                delay = retryDelay;
            }
            handler.postDelayed(discoRetryRunnable, delay);
            return retryState;
        }
    }

    /**
     * Posted by scheduleDiscoRetry. If the network is down when it fires, nothing happens and
     * nothing is posted again.
     */
    final Runnable discoRetryRunnable = new Runnable() {
        @Override
        public void run()
        {
            if (ChannelConnection.this.host.isNetworkAvailable()) {
                ChannelConnection.this.state = ChannelConnection.this.state.onXmppDiscoRetry();
            }
        }
    };
    
	public final String getPackageName()
	{
		return packageName;
	}

	public final String getSignature()
	{
		return signature;
	}

	public final String getAppId()
	{
		return appId;
	}

	public final long getConnectionDelay()
	{
		return connectionDelay;
	}

	public final boolean isEnabled()
	{
		return enabled;
	}

	public final void sendToDevice(String deviceId, String xml, String fromPackageName)
	{
		state = state.sendToDevice(deviceId, xml, fromPackageName);
	}

	public final void sendC2dmRegistrationId(String registrationId, boolean gcm)
	{
		state = state.sendC2dmRegistrationId(registrationId, gcm);
	}

	public final void bind()
	{
        // The flags are reset before the state sees the bind. In Enabled and Connecting,
        // `bind()` re-broadcasts the app id to the package.
        unbound = false;
        enabled = true;
        state = state.bind();
    }

	public final void unbind()
	{
        unbound = true;
        state = state.unbind();
    }

	public final void onSignatureChanged(String signature)
	{
        this.signature = signature;
        state = state.onSignatureChanged();
    }

	public final void onAppIdConfigured(String appId)
	{
        state = state.onAppIdConfigured(appId);
    }

	public final void onNetworkAvailable()
	{
        state = state.onNetworkAvailable();
    }

	public final void onNetworkUnavailable()
	{
        state = state.onNetworkUnavailable();
    }

	public final void onConnected()
	{
        state = state.onConnected();
    }

	public final void onDisconnected()
	{
        state = state.onDisconnected();
    }

	public final void onConnectionFailed()
	{
        state = state.onConnectionFailed();
    }

	public final void onDisabled(boolean hard)
	{
        state = state.onDisabled(hard);
    }

	public final void setBurstThreshold(long threshold)
	{
        // Negative values are clamped to 0, meaning every packet is sent immediately. `onBurstThresholdChanged()`
        // re-times a flush that is already pending.
        burstThreshold = Math.max(0, threshold);
        state = state.onBurstThresholdChanged();
    }

	/**
	 * Negative delays are stored as 0 before the host is notified.
	 */
	public final void setConnectionDelay(long delay)
	{
        connectionDelay = Math.max(0, delay);
        host.onDelayUpdated();
    }

	public final void onLogAcknowledged(int sequence)
	{
        state = state.onLogAcknowledged(sequence);
    }

	public final void onMessageSent(int messageId)
	{
        state = state.onMessageSent(messageId);
    }

	public final void onC2dmRegistrationIdAcked(int sequence)
	{
        state = state.onC2dmRegistrationIdAcked(sequence);
	}

	public final void kill()
	{
        state = state.kill();
    }

    public final void send(Stanza log)
    {
        // The wall-clock time of the call is stored with the log and later turned into a toffset
        // relative to the host's connection start.
        state = state.send(log, System.currentTimeMillis());
    }

    /**
     * For a cancelled AsyncTask, onPostExecute is not called, so the result of a cancelled
     * discovery never reaches the state.
     */
    final void cancelXmppDisco()
    {
        if (discoTask != null) {
            discoTask.cancel(true);
            discoTask = null;
        }
    }

    /**
     * For example, timestamp 1500 and connectedSince 1000 give toffset "500".
     */
    void addTimeOffset(Stanza log, long timestamp)
    {
        log.setAttribute("toffset", String.valueOf(timestamp - host.getConnectedSince()));
    }

    public final void sendMessage(Message message)
    {
        state = state.sendMessage(message);
    }

    /**
     * Finishes an unbind. It resets both flags, tells the callbacks (absent on the global channel)
     * that the channel is unbound and flushed, then calls host.closeIfIdle. The state is not
     * changed here.
     */
    final void disable()
    {
        unbound = false;
        enabled = false;
        if (callbacks != null)
            callbacks.onChannelUnboundAndFlushed();
        host.closeIfIdle();
    }

    @Override
    protected final void finalize()
    {
    }

    void deleteSpooled(long id)
    {
        spool.delete(id);
    }

	/**
	 * An appId of "" (global channel) gives the batch a null app id, and appId must be non-null
	 * here. The packet id is appId plus the counter; for example, "abc:7" is stored as
	 * batchesById[7] until onLogAcknowledged(7), and batchCounter becomes 8.
	 */
	Batch newBatch() {
		Batch batch = new Batch(appId.length() > 0 ? appId : null);
		batch.setTo(host.getLoggerJid());
		batch.setType(Iq.Type.SET);
		batch.setPacketId(appId + ":" + batchCounter);
		batchesById.put(batchCounter++, batch);
		return batch;
	}
	
	/**
	 * Static, so all channels use the same parser for spooled XML that is not a message.
	 */
	static GeolocParser xmlHelper = new GeolocParser();
}
