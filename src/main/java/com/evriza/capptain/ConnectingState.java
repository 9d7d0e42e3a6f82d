/*
 * Handles a channel whose app id is known while its XMPP connection is being set up. On connect it
 * replays the whole spool: messages are sent one by one with packet ids, and other stanzas are
 * packed into batches under the size cap. It then fetches pending messages for package channels,
 * resends a registration id that has no ack yet, and moves to Enabled. Losing the network resets
 * the retry delay. A connection failure schedules a discovery retry for package channels.
 */
package com.evriza.capptain;

import android.content.ContentValues;
import android.content.Intent;

import com.evriza.capptain.android.service.IntentBroadcaster;
import com.evriza.capptain.storage.CapptainStorage;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;

final class ConnectingState extends ChannelConnection.BaseState {

	final ChannelConnection owner;

	ConnectingState(ChannelConnection owner) {
		owner.super();
		this.owner = owner;
	}
	
	public final String toString() {
		return "Connecting";
	}
	
	@Override
	public RequestBuilder onNetworkUnavailable() {
		owner.retryDelay = null;
        return owner.disconnectedState;
	}
	
	@Override
	public RequestBuilder onConnectionFailed()
	{
        // The global channel has no discovery to retry, so it waits in Disconnected.
        if (owner.packageName == null) {
            return owner.disconnectedState;
        }
        return scheduleDiscoRetry();
	}
	
	@Override
	public RequestBuilder onConnected()
	{
        Stanza packet;
        // A successful connection makes retry backoff start again from 60000 ms.
        owner.retryDelay = null;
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
                    packet = ChannelConnection.xmlHelper
                            .parseElement(xpp);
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

        // Logs are packed greedily in spool order. For example, with a 200-byte empty batch and
        // 30000-byte logs, two logs fit (60200 bytes); the third would make 90200 ≥ 65536 and
        // starts a new batch.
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
        if (owner.packageName != null)
            owner.host.fetchMessages(owner.packageName, owner.appId);

        // The global channel has no prefs. The stored id is sent again on every connect until the
        // ack flag is set.
        if (owner.prefs != null && !owner.prefs.getBoolean("c2dmRegistrationIdAcked", false)) {
            String registrationId = owner.prefs.getString("c2dmRegistrationId", null);
            boolean gcm = owner.prefs.getBoolean("c2dmRegistrationIdGcm", false);
            if (registrationId != null) {
            	// The new sequence is matched against the ack in EnabledState.onC2dmRegistrationIdAcked.
            	owner.messageSequence++;
            	owner.host.sendRegistrationId(owner.appId, registrationId, gcm, owner.messageSequence);
            }
        }
        return owner.enabledState;
	}
	
	/**
	 * Rebinding broadcasts the known app id to the package and to RealTimeLocationManager again,
	 * as Resolving does after discovery.
	 */
	@Override
	public RequestBuilder bind()
	{
		if (owner.packageName != null) {
			Intent intent = new Intent("com.evriza.capptain.intent.action.APPID_GOT");
			intent.putExtra("appId", owner.appId);
			IntentBroadcaster.broadcast(intent, owner.packageName, false);
			RealTimeLocationManager.getInstance().updateAppId(owner.packageName, owner.appId);
		}
		return this;
	}
}
