package com.evriza.capptain;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;

import com.evriza.capptain.android.service.AppContext;
import com.evriza.capptain.android.service.XmppDiscovery.DiscoResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The one XMPP connection of the service, shared by the global channel and the channel of every
 * bound package. The socket is served by a thread of its own; every channel and listener call runs
 * on the main thread.
 */
public final class XmppConnection {

	private static final String PUSH_NS = "urn:evriza:ermin:push:0";

	private final String deviceId;
	private final int instanceCount;
	private final XmppConnectionListener listener;
	private final Handler handler = AppContext.getHandler();
	private final List<ChannelConnection> channels = new ArrayList<ChannelConnection>();
	private final Map<String, ChannelConnection> channelsByAppId = new HashMap<String, ChannelConnection>();
	private final ChannelConnection globalChannel;
	private boolean networkAvailable;

	/** The server of the current connection, or of the pending one; null when there is none. */
	private DiscoResult disco;
	private long connectRequestTime;
	private Session session;
	private boolean connected;
	private long connectedSince;

	private final Runnable connectRunnable = new Runnable() {
		public void run() {
			session = new Session(disco);
			session.start();
		}
	};

	public XmppConnection(String deviceId, int instanceCount, XmppConnectionListener listener) {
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
	 * Hands the network state to every channel, the global one first, and drops the connection
	 * when the network goes.
	 */
	public void setNetworkAvailable(boolean available) {
		networkAvailable = available;
		List<ChannelConnection> all = new ArrayList<ChannelConnection>(channels);
		all.add(0, globalChannel);
		for (ChannelConnection channel : all) {
			if (available)
				channel.onNetworkAvailable();
			else
				channel.onNetworkUnavailable();
		}
		if (!available)
			close();
	}

	/** The channel of the logs of the device, not of an app. */
	public ChannelConnection getGlobalChannel() {
		return globalChannel;
	}

	public boolean isNetworkAvailable() {
		return networkAvailable;
	}

	public String getUsername() {
		return deviceId;
	}

	/**
	 * Records a discovered channel under its app id and connects to the server it names, unless
	 * already connected or connecting there. A result naming another server is refused.
	 */
	public boolean registerChannel(ChannelConnection channel, DiscoResult disco) {
		if (this.disco != null && !(this.disco.hostname.equals(disco.hostname) && this.disco.port == disco.port
				&& this.disco.domain.equals(disco.domain)))
			return false;
		channelsByAppId.put(channel.getAppId(), channel);
		if (this.disco == null) {
			this.disco = disco;
			connectRequestTime = SystemClock.elapsedRealtime();
			scheduleConnect();
		} else if (connected)
			channel.onConnected();
		return true;
	}

	/**
	 * Connects once the smallest connection delay of the registered channels has passed since the
	 * connection was asked for.
	 */
	private void scheduleConnect() {
		handler.removeCallbacks(connectRunnable);
		if (disco == null || session != null)
			return;
		long delay = Long.MAX_VALUE;
		for (ChannelConnection channel : channelsByAppId.values())
			delay = Math.min(delay, channel.getConnectionDelay());
		long elapsed = SystemClock.elapsedRealtime() - connectRequestTime;
		handler.postDelayed(connectRunnable, Math.max(0, delay - elapsed));
	}

	public void onDelayUpdated() {
		scheduleConnect();
	}

	public String getLoggerJid() {
		return disco == null ? null : disco.serviceDomain;
	}

	public long getConnectedSince() {
		return connectedSince;
	}

	/**
	 * Writes the packet if connected. Once a message of id {@code <appId>:<n>} is written, the
	 * channel of that app id is told {@code onMessageSent(n)}.
	 */
	public void send(Packet packet) {
		if (connected)
			session.write(packet);
	}

	public void fetchMessages(String packageName, String appId) {
		send(newIq(Iq.Type.GET, "messages:" + appId, new MessagesPayload(appId)));
	}

	public void sendRegistrationId(String appId, String registrationId, boolean gcm, int sequence) {
		send(newIq(Iq.Type.SET, "token:" + appId + ":" + sequence,
				new TokenRegistration(appId, deviceId, registrationId, gcm ? TokenType.GCM : TokenType.C2DM)));
	}

	private Iq newIq(Iq.Type type, String id, final PushPayload payload) {
		Iq iq = new Iq() {
			@Override
			String getChildXml() {
				return payload.toXml();
			}
		};
		iq.setType(type);
		iq.setPacketId(id);
		iq.setTo(getLoggerJid());
		return iq;
	}

	/**
	 * Closes the connection when no package channel is enabled.
	 */
	public void closeIfIdle() {
		for (ChannelConnection channel : channels)
			if (channel.isEnabled())
				return;
		close();
	}

	public void kill() {
		globalChannel.kill();
		for (ChannelConnection channel : channels)
			channel.kill();
		close();
	}

	private void close() {
		handler.removeCallbacks(connectRunnable);
		if (session != null) {
			session.close();
			ended();
		}
		disco = null;
	}

	/**
	 * The connection ended, whatever the cause: an established one is reported as lost, one that
	 * was never established as failed.
	 */
	private void ended() {
		session = null;
		disco = null;
		boolean wasConnected = connected;
		connected = false;
		if (wasConnected)
			listener.onDisconnected();
		for (ChannelConnection channel : registeredChannels()) {
			if (wasConnected)
				channel.onDisconnected();
			else
				channel.onConnectionFailed();
		}
	}

	private void bound(long since) {
		connected = true;
		connectedSince = since;
		listener.onConnected();
		for (ChannelConnection channel : registeredChannels())
			channel.onConnected();
	}

	/** The global channel first, then the channels registered under an app id. */
	private List<ChannelConnection> registeredChannels() {
		List<ChannelConnection> registered = new ArrayList<ChannelConnection>(channelsByAppId.values());
		registered.add(0, globalChannel);
		return registered;
	}

	private ChannelConnection channelOf(String appId) {
		return appId.length() == 0 ? globalChannel : channelsByAppId.get(appId);
	}

	private void onMessage(Message message) {
		TicklePayload tickle = (TicklePayload) message.getExtension("tickle", PUSH_NS);
		Stanza deviceMessage = (Stanza) message.getExtension("deviceMessage", "urn:evriza:ermin:0");
		if (tickle != null)
			fetchMessages(tickle.getPackageName(), tickle.getAppId());
		else if (deviceMessage != null)
			listener.onDeviceMessage(deviceMessage.getAttribute("packageName"), message.getFrom(),
					deviceMessage.getContent(), message.getPacketId());
		else
			listener.onXmppMessage(message);
	}

	/**
	 * An iq result: of a message fetch, of a token registration or of a batch, told by its id.
	 */
	private void onResult(String id, MessagesPayload messages) {
		int colon = id.lastIndexOf(':');
		if (messages != null) {
			ChannelConnection channel = channelOf(id.substring("messages:".length()));
			if (channel != null)
				for (Object message : messages.getMessages())
					listener.onPushMessage(channel.getPackageName(), (PushMessage) message);
			return;
		}
		if (colon < 0)
			return;
		boolean token = id.startsWith("token:");
		ChannelConnection channel = channelOf(id.substring(token ? "token:".length() : 0, colon));
		int sequence;
		try {
			sequence = Integer.parseInt(id.substring(colon + 1));
		} catch (NumberFormatException e) {
			return;
		}
		if (channel == null)
			return;
		if (token)
			channel.onC2dmRegistrationIdAcked(sequence);
		else
			channel.onLogAcknowledged(sequence);
	}

	/**
	 * One connection to the server: opened, authenticated, compressed and bound on its own
	 * thread, which then reads the stream. Packets are written by a writer thread.
	 */
	private final class Session extends Thread {

		private final DiscoResult server;
		private final ExecutorService writer = Executors.newSingleThreadExecutor();
		private final Socket socket = new Socket();
		private OutputStream out;
		private XmlPullParser xpp;

		Session(DiscoResult server) {
			super("XMPP connection " + instanceCount);
			setDaemon(true);
			this.server = server;
		}

		@Override
		public void run() {
			try {
				socket.connect(new InetSocketAddress(server.hostname, server.port), 30000);
				InputStream in = socket.getInputStream();
				out = socket.getOutputStream();
				Reader reader = new InputStreamReader(in, "UTF-8");
				openStream(reader);
				byte[] credentials = ("\0" + deviceId + "\0").getBytes("UTF-8");
				writeXml("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
						+ Base64.encodeToString(credentials, Base64.NO_WRAP) + "</auth>");
				expect("success");
				openStream(reader);
				writeXml("<compress xmlns='http://jabber.org/protocol/compress'><method>zlib</method></compress>");
				expect("compressed");
				DeflateOutputStream deflater = new DeflateOutputStream(out);
				deflater.setSyncFlush();
				out = deflater;
				openStream(new InputStreamReader(new InflateInputStream(in), "UTF-8"));
				writeXml("<iq type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>"
						+ Hashes.escapeXml(AppContext.getContext().getPackageName(), false)
						+ "</resource></bind></iq>");
				expect("iq");
				final long since = System.currentTimeMillis();
				post(new Runnable() {
					public void run() {
						bound(since);
					}
				});
				read();
			} catch (Exception e) {
				// Refused, lost or closed: reported below.
			} finally {
				close();
				post(new Runnable() {
					public void run() {
						ended();
					}
				});
			}
		}

		/**
		 * Runs on the main thread what this connection read, unless it was closed meanwhile.
		 */
		private void post(final Runnable runnable) {
			handler.post(new Runnable() {
				public void run() {
					if (session == Session.this)
						runnable.run();
				}
			});
		}

		/**
		 * Opens a new stream and reads the server's stream header and features.
		 */
		private void openStream(Reader reader) throws IOException, XmlPullParserException {
			writeXml("<?xml version='1.0'?><stream:stream to='" + Hashes.escapeAttributeValue(server.domain)
					+ "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
			xpp = XmlParserProvider.getFactory().newPullParser();
			xpp.setInput(reader);
			xpp.nextTag();
			expect("features");
		}

		/**
		 * Reads the next element, which must have this name, up to its end.
		 */
		private void expect(String name) throws IOException, XmlPullParserException {
			xpp.nextTag();
			if (!name.equals(xpp.getName()) || "error".equals(xpp.getAttributeValue(null, "type")))
				throw new IOException("Expected " + name + ", got " + xpp.getName());
			MessageParser.skip(xpp);
		}

		/**
		 * Reads the stanzas of the stream until it ends.
		 */
		private void read() throws IOException, XmlPullParserException {
			while (true) {
				int event = xpp.next();
				if (event == XmlPullParser.END_DOCUMENT || event == XmlPullParser.END_TAG && xpp.getDepth() == 1)
					return;
				if (event != XmlPullParser.START_TAG)
					continue;
				if ("message".equals(xpp.getName())) {
					final Message message = (Message) MessageParser.parse(xpp);
					post(new Runnable() {
						public void run() {
							onMessage(message);
						}
					});
				} else if ("iq".equals(xpp.getName()) && "result".equals(xpp.getAttributeValue(null, "type"))) {
					final String id = xpp.getAttributeValue(null, "id");
					MessagesPayload messages = null;
					while (xpp.nextTag() == XmlPullParser.START_TAG) {
						if ("messages".equals(xpp.getName()) && PUSH_NS.equals(xpp.getNamespace()))
							messages = (MessagesPayload) new MessagesParser().parse(xpp);
						else
							MessageParser.skip(xpp);
					}
					final MessagesPayload result = messages;
					if (id != null)
						post(new Runnable() {
							public void run() {
								onResult(id, result);
							}
						});
				} else
					MessageParser.skip(xpp);
			}
		}

		private void writeXml(String xml) throws IOException {
			out.write(xml.getBytes("UTF-8"));
			out.flush();
		}

		void write(final Packet packet) {
			final String xml = packet.toXml();
			try {
				writer.execute(new Runnable() {
					public void run() {
						try {
							writeXml(xml);
						} catch (IOException e) {
							close();
							return;
						}
						final String id = packet.getPacketId();
						if (packet instanceof Message && id != null && id.indexOf(':') >= 0)
							post(new Runnable() {
								public void run() {
									ChannelConnection channel = channelOf(id.substring(0, id.lastIndexOf(':')));
									if (channel != null)
										channel.onMessageSent(Integer.parseInt(id.substring(id.lastIndexOf(':') + 1)));
								}
							});
					}
				});
			} catch (RejectedExecutionException e) {
				// Closed: the end of the connection is being reported.
			}
		}

		void close() {
			writer.shutdown();
			try {
				socket.close();
			} catch (IOException e) {
				// Already closed
			}
		}
	}
}
