/*
 * Runs a connected channel. New logs and messages are spooled first and sent at once, unless the
 * burst threshold says the last send was too recent; then a FlushTask on the owner's scheduler
 * sends the whole spool later. Acknowledgements delete spool rows by batch counter or message
 * packet counter, and an unbound channel disables itself when the spool becomes empty. Leaving
 * through disconnect, network loss or disable drops the pending flush and forgets unacknowledged
 * batches and message ids.
 */
package com.evriza.capptain;

import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;

import com.evriza.capptain.android.service.IntentBroadcaster;
import com.evriza.capptain.android.service.JidResolver;
import com.evriza.capptain.storage.CapptainStorage;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;

final class EnabledState extends ChannelConnection.BaseState {
    /**
     * Belongs to this state object; shouldSendNow schedules it only when it is not already
     * scheduled.
     */
    private final ScheduledTask flushTask = new FlushTask(this);
    
    final ChannelConnection owner;
    
    EnabledState(ChannelConnection owner) {
        owner.super();
		this.owner = owner;
    }
    
    public final String toString() {
    	return "Enabled";
    }
    
    private void cancelFlush()
    {
        if (flushTask.isScheduled()) {
            flushTask.unschedule();
        }
    }

    /**
     * wait = threshold minus the time since the last send. For example, with a 5000 ms threshold
     * and the last send 2000 ms ago, wait is 3000: a flush is scheduled in 3000 ms if none is
     * pending, and false is returned, leaving the packet in the spool. With threshold 0, wait is
     * never positive.
     */
    private boolean shouldSendNow()
    {
        long wait = owner.burstThreshold - (SystemClock.elapsedRealtime() - owner.lastSendTime);
        if (wait <= 0) {
            return true;
        } else {
            if (!flushTask.isScheduled())
                owner.scheduler.schedule(flushTask, wait);
        }
        return false;
    }

    public RequestBuilder send(Stanza packet, long timestamp)
    {
        if (ChannelConnection.isWithinSizeLimit(packet.toXml())) {
            Long spooledId;
            // Stored as standalone XML so that the spool row parses on its own. The flag is
            // cleared again before the stanza is nested in a batch.
            packet.setStandalone(true);
            spooledId = owner.spoolXml(packet.toXml(), timestamp);
            packet.setSpoolId(spooledId);
            packet.setStandalone(false);
            // A packet held back is not lost, because the scheduled flush reads it again from the
            // spool.
            if (shouldSendNow()) {
                Batch batch = owner.newBatch();
                owner.addTimeOffset(packet, timestamp);
                batch.getLogs().add(packet);
                owner.sendPacket(batch);
            }
        }
        return this;
    }

    public RequestBuilder sendMessage(Message message)
	{
        String xml = message.toXml();
        Long spooledId = null;
        if (ChannelConnection.isWithinSizeLimit(xml)) {
            // The spool id is recorded against the packet counter, so onMessageSent can delete the
            // row.
            spooledId = owner.spoolXml(xml, 0);
            if (shouldSendNow())
                owner.sendSpooledMessage(message, spooledId);
        }
        return this;
	}

	@Override
	public RequestBuilder sendToDevice(String deviceId, String xml,
			String fromPackageName) {
		// The target device's JID is resolved asynchronously. The result goes through the then-current
		// state, and states that keep the default ignore it.
		JidResolver.resolve(deviceId, new DeviceIdCallback(this, xml, fromPackageName));
		return this;
	}

	@Override
	public RequestBuilder sendDeviceMessage(String jid, String body,
			String fromPackageName) {
		// Device messages go straight to the host. They are not spooled, do not count toward the
		// burst threshold, and are dropped if they exceed the size limit. The packageName
		// attribute is the caller's package when one is given, otherwise this channel's.
		Message message = new Message(jid);
        Stanza deviceMessage = new Stanza("deviceMessage");
        deviceMessage.setStandalone(true);
		if (fromPackageName == null)
			deviceMessage.setAttribute("packageName", owner.packageName);
		else
			deviceMessage.setAttribute("packageName", fromPackageName);
        deviceMessage.setContent(body);
		message.addExtension(deviceMessage);
		if (ChannelConnection.isWithinSizeLimit(message.toXml()))
			owner.host.send(message);
		return this;
	}

    @Override
    public RequestBuilder sendC2dmRegistrationId(String registrationId, boolean gcm) {
    	// Persisted as in the other states, so that it is sent again on connect until acked.
    	super.sendC2dmRegistrationId(registrationId, gcm);
    	// The incremented sequence is the only value onC2dmRegistrationIdAcked accepts.
    	owner.messageSequence++;
    	owner.host.sendRegistrationId(owner.appId, registrationId, gcm, owner.messageSequence);
    	return this;
    }
    
    @Override
    public RequestBuilder flush()
    {
        // Sends every spool row, whether or not it was sent before, with the same parse-and-batch
        // steps as ConnectingState.onConnected.
        LinkedList<Stanza> timestampedBatchProtos = new LinkedList<Stanza>();
        CapptainStorage.Scanner scanner = owner.spool.getScanner();
        for (ContentValues contentValues : scanner) {
            final Long spooledId = contentValues.getAsLong("id");
            final String xml = contentValues.getAsString("xml");
            final Long timestamp = contentValues.getAsLong("timestamp");
            try {
                XmlPullParser xpp = XmlParserProvider.getFactory().newPullParser();
                xpp.setInput(new StringReader(xml));
                xpp.nextTag();
                if ("message".equals(xpp.getName())) {
                    owner.sendSpooledMessage((Message) MessageParser.parse(xpp), spooledId);
                } else {
                    Stanza packet = ChannelConnection.xmlHelper.parseElement(xpp);
                    packet.setSpoolId(spooledId);
                    owner.addTimeOffset(packet, timestamp);
                    timestampedBatchProtos.add(packet);
                }
                // Skips the delete below, so only rows that fail to parse are removed.
                continue;
            } catch (Exception e) {
                // A corrupted row: deleted below.
            }
            owner.deleteSpooled(spooledId);
        }
        scanner.close();

        while (!timestampedBatchProtos.isEmpty()) {
            try {
                final Batch batch = owner.newBatch();
                long requestSize = batch.toXml().getBytes("UTF-8").length;
                while (!timestampedBatchProtos.isEmpty()) {
                    final Stanza logProto = timestampedBatchProtos.peek();
                    final int logSize = logProto.toXml().getBytes("UTF-8").length;
                    if (requestSize + logSize >= 64 * 1024)
                        break;

                    timestampedBatchProtos.poll();
                    batch.getLogs().add(logProto);
                    requestSize += logSize;
                }
                owner.sendPacket(batch);
            }
            catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        return this;
    }
    
    @Override
    public RequestBuilder unbind()
    {
        // The pending flush is cancelled because the channel is either finishing or flushing
        // everything right now.
        cancelFlush();
        if (owner.unbound && owner.spool.isEmpty()) {
            owner.disable();
        } else { // Flush packets now
            flush();
        }
        // Returns owner.state rather than this, so a state the owner reaches meanwhile is kept by
        // the caller's assignment.
        return owner.state;
    }
    
    @Override
    public RequestBuilder bind()
    {
        if (owner.packageName != null) {
            Intent activityIntent = new Intent(
                    "com.evriza.capptain.intent.action.APPID_GOT");
            activityIntent.putExtra("appId", owner.appId);
            IntentBroadcaster.broadcast(activityIntent, owner.packageName,
                    false);
            RealTimeLocationManager.getInstance().updateAppId(owner.packageName, owner.appId);
        }
        return this;
    }
    
    @Override
    public RequestBuilder onNetworkUnavailable()
    {
        cancelPending();
        return owner.disconnectedState;
    }
    
	@Override
	public RequestBuilder onDisconnected() {
		cancelPending();
		// Only a package channel that is still enabled retries discovery. The global channel, or a
		// channel disabled meanwhile, waits in Disconnected.
		if (owner.packageName != null && owner.enabled)
			return scheduleDiscoRetry();
		return owner.disconnectedState;
	}
    
    @Override
    public RequestBuilder onDisabled(boolean hard)
    {
        cancelPending();
        return disableFor(hard);
    }

    /**
     * Forgotten batches and message ids keep their spool rows, so they are sent again on the next
     * connect.
     */
    private void resetPending()
    {
        cancelFlush();
        owner.batchesById.clear();
        owner.logIdsByPacketId.clear();
    }
    
    @Override
    void cancelPending()
    {
        resetPending();
    }
    
    @Override
    public RequestBuilder onLogAcknowledged(int sequence)
    {
        // sequence is the batch counter from newBatch. Deleting the spool rows of the batch's logs
        // is what marks them as delivered; logs without a spool id have nothing to delete.
        Batch batch = owner.batchesById.remove(sequence);
        for (Stanza log : batch.getLogs()) {
            Long spooledId = log.getSpoolId();
            if (spooledId != null)
                owner.deleteSpooled(spooledId);
        }
        // Completes a pending unbind once the last spool row is gone.
        if (owner.unbound && owner.spool.isEmpty())
        	owner.disable();
        return this;
    }

    public RequestBuilder onMessageSent(int messageId) {
        owner.deleteSpooled(owner.logIdsByPacketId.get(messageId));
        if (owner.unbound && owner.spool.isEmpty())
        	owner.disable();
        return this;
    }
    
    public RequestBuilder onC2dmRegistrationIdAcked(int messageId)
	{
		// An ack for an older sequence is ignored, so a stale reply cannot mark a newer id as
		// acked.
		if (messageId == owner.messageSequence) {
			owner.prefs.edit().putBoolean("c2dmRegistrationIdAcked",
					true).commit();
		}
		return this;
	}
    
    public RequestBuilder onBurstThresholdChanged()
    {
        // Send any packet that could have been sent meanwhile
        if (flushTask.isScheduled()) {
            flushTask.unschedule();

            // Schedule flush
            long runTime = owner.burstThreshold
                    - (SystemClock.elapsedRealtime() - owner.lastSendTime);
            if (runTime >= 0) {
                owner.scheduler.schedule(flushTask, runTime);
            } else {
                flush();
            }
        }
        return this;
    }
}
