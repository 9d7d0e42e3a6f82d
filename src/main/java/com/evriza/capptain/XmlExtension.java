package com.evriza.capptain;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An extension given as XML by a client application: one element, written back as it came.
 */
public final class XmlExtension implements XmppExtension {

	private final String xml;
	private final String name;
	private final String namespace;

	/**
	 * Reads the name and namespace of the root element; throws if the XML has none.
	 */
	public XmlExtension(String xml) throws XmlPullParserException, IOException {
		XmlPullParser xpp = XmlParserProvider.getFactory().newPullParser();
		xpp.setInput(new StringReader(xml));
		xpp.nextTag();
		this.xml = xml;
		this.name = xpp.getName();
		this.namespace = xpp.getNamespace();
	}

	public String getElementName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String toXml() {
		return xml;
	}
}
