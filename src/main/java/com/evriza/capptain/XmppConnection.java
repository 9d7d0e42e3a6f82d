package com.evriza.capptain;

import com.evriza.capptain.android.service.XmppDiscovery.DiscoResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The one XMPP connection of the service, shared by the global channel and the channel of every
 * bound package.
 */
public final class XmppConnection {

	private final String deviceId;
	private final int instanceCount;
	private final ConnectionListener2 listener;
	private final List<ChannelConnection> channels = new ArrayList<ChannelConnection>();
	private final Map<String, ChannelConnection> channelsByAppId = new HashMap<String, ChannelConnection>();
	private final ChannelConnection globalChannel;
	private boolean networkAvailable;
	private DiscoResult disco;
	private long connectedSince;

	public XmppConnection(String deviceId, int instanceCount, ConnectionListener2 listener) {
		this.deviceId = deviceId;
		this.instanceCount = instanceCount;
		this.listener = listener;
		globalChannel = new ChannelConnection(this);
	}

	public ChannelConnection createChannel(String packageName, String signature, ChannelCallbacks callbacks) {
		ChannelConnection channel = new ChannelConnection(this, packageName, signature, callbacks);
		channels.add(channel);
		return channel;
	}

	/**
	 * Hands the network state to every channel, the global one first.
	 */
	public void setNetworkAvailable(boolean available) {
		networkAvailable = available;
		List<ChannelConnection> all = new ArrayList<ChannelConnection>(channels);
		all.add(0, globalChannel);
		for (ChannelConnection channel : all) {
			if (available)
				channel.onNetworkAvailable2();
			else
				channel.onNetworkUnavailable2();
		}
	}

	public boolean isNetworkAvailable() {
		return networkAvailable;
	}

	public String getUsername() {
		return deviceId;
	}

	/**
	 * Records a discovered channel under its app id. A result naming another server than the
	 * current one is refused.
	 */
	public boolean registerChannel(ChannelConnection channel, DiscoResult disco) {
		if (this.disco != null && !(this.disco.hostname.equals(disco.hostname) && this.disco.port == disco.port
				&& this.disco.domain.equals(disco.domain)))
			return false;
		this.disco = disco;
		channelsByAppId.put(channel.getAppId(), channel);
		return true;
	}

	public String getLoggerJid() {
		return disco == null ? null : disco.serviceDomain;
	}

	public long getConnectedSince() {
		return connectedSince;
	}

	public void send(Packet packet) {
	}

	public void fetchMessages(String packageName, String appId) {
	}

	public void sendRegistrationId(String appId, String registrationId, boolean gcm, int sequence) {
	}

	public void onDelayUpdated() {
	}

	public void closeIfIdle() {
	}

	public void kill4() {
		globalChannel.kill3();
		for (ChannelConnection channel : channels)
			channel.kill3();
	}
}
