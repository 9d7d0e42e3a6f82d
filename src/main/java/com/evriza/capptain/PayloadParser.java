package com.evriza.capptain;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the element the parser stands on into a push payload.
 */
public interface PayloadParser {

	PushPayload parse(XmlPullParser xpp) throws XmlPullParserException, IOException;
}
