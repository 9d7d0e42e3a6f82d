package com.evriza.capptain;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a {@code messages} payload of namespace
 * {@code urn:evriza:ermin:push:0} into a {@link MessagesPayload}.
 */
public final class MessagesParser implements PayloadParser {

	/**
	 * Expects xpp on the messages START_TAG and reads until its END_TAG. Tags outside the push
	 * namespace are ignored.
	 */
	public PushPayload parse(XmlPullParser xpp) throws XmlPullParserException, IOException {

		String appId = xpp.getAttributeValue(null, "appid");

		String id = null;
		String payload = null;
		String signature = null;
		String replyTo = null;

		// Return a PushPayload when </messages> is encountered
		List messages = new LinkedList();

		// Parse all messages
		while (true) {
			switch (xpp.next()) {
			case XmlPullParser.START_TAG:
				if (xpp.getNamespace().equals("urn:evriza:ermin:push:0")) {
					String name = xpp.getName();
					if ("message".equals(name)) {
						// Reset per message, so a message without payload or signature does not
						// inherit the previous message's. Absent attributes give null.
						payload = null;
						signature = null;

						id = xpp.getAttributeValue(null, "id");
						replyTo = xpp.getAttributeValue(null, "replyto");
					} else if ("payload".equals(name))
						payload = xpp.nextText();
					else if ("signature".equals(name))
						signature = xpp.nextText();
				}
				break;
			case XmlPullParser.END_TAG:
				if (xpp.getNamespace().equals("urn:evriza:ermin:push:0")) {
					String name = xpp.getName();
					if ("messages".equals(name)) { // Response end reached
						return new MessagesPayload(appId, messages);
					}
					// Or a message has been completely loaded
					else if ("message".equals(name))
						messages.add(new PushMessage(id, payload, signature, replyTo));
				}
				break;
			}
		}
	}
}
