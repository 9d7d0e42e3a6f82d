package com.evriza.capptain;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a {@code message} element into a {@link Message}.
 */
public final class MessageParser {

	private static final TickleParser tickleParser = new TickleParser();

	/**
	 * Expects xpp on the message START_TAG and leaves it on the matching END_TAG. A tickle goes
	 * through {@link TickleParser}, other extensions of {@code urn:evriza:ermin:0} through
	 * {@link GeolocParser#parseElement}; extensions of other namespaces are skipped.
	 */
	public static Packet parse(XmlPullParser xpp) throws XmlPullParserException, IOException {
		String namespace = xpp.getNamespace();
		Message message = new Message(xpp.getAttributeValue(null, "to"));
		message.setPacketId(xpp.getAttributeValue(null, "id"));
		message.setFrom(xpp.getAttributeValue(null, "from"));
		String type = xpp.getAttributeValue(null, "type");
		if (type != null)
			message.setType(Message.Type.parse(type));

		while (true) {
			switch (xpp.next()) {
			case XmlPullParser.START_TAG:
				String name = xpp.getName();
				if (namespace.equals(xpp.getNamespace())) {
					if ("body".equals(name))
						message.setBody(xpp.nextText());
					else if ("subject".equals(name))
						message.setSubject(xpp.nextText());
					else if ("thread".equals(name))
						message.setThread(xpp.nextText());
					else
						skip(xpp);
				} else if ("tickle".equals(name) && "urn:evriza:ermin:push:0".equals(xpp.getNamespace())) {
					message.addExtension(tickleParser.parse(xpp));
					skip(xpp);
				} else if ("urn:evriza:ermin:0".equals(xpp.getNamespace())) {
					// Outside a batch, the extension must carry its namespace.
					Stanza extension = GeolocParser.parseElement(xpp);
					extension.setStandalone(true);
					message.addExtension(extension);
				} else
					skip(xpp);
				break;
			case XmlPullParser.END_TAG:
				if ("message".equals(xpp.getName()) && namespace.equals(xpp.getNamespace()))
					return message;
				break;
			case XmlPullParser.END_DOCUMENT:
				throw new XmlPullParserException("Unterminated message");
			}
		}
	}

	/**
	 * Moves xpp from a START_TAG to its matching END_TAG.
	 */
	static void skip(XmlPullParser xpp) throws XmlPullParserException, IOException {
		for (int depth = 1; depth > 0;) {
			int event = xpp.next();
			if (event == XmlPullParser.START_TAG)
				depth++;
			else if (event == XmlPullParser.END_TAG)
				depth--;
			else if (event == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("Unterminated element");
		}
	}
}
