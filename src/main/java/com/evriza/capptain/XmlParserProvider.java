package com.evriza.capptain;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds the namespace-aware pull parser factory shared by every parser.
 */
public final class XmlParserProvider {

	private static XmlPullParserFactory factory;

	public static synchronized XmlPullParserFactory getFactory() throws XmlPullParserException {
		if (factory == null) {
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
		}
		return factory;
	}
}
