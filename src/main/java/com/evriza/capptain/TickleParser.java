package com.evriza.capptain;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses a tickle element.
 * 
 */
public final class TickleParser implements ElementParser {

	/**
	 * Reads the two attributes of the current tag without advancing the parser. Missing attributes
	 * give null.
	 */
	public XmppExtension parse(XmlPullParser xpp) {
		return new TicklePayload(xpp.getAttributeValue(null, "appid"), xpp.getAttributeValue(null, "packageName"));
	}
}
