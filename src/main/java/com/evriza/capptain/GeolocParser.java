package com.evriza.capptain;

import java.io.IOException;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses an element into a {@link Stanza} holding its attributes and its
 * inner XML.
 */
public final class GeolocParser implements ElementParser {

	/**
	 * Expects xpp on the element's START_TAG. Outer attributes go into the stanza; everything up
	 * to the matching END_TAG is re-serialized as its content. The parser is left on that END_TAG.
	 */
	public static Stanza parseElement(XmlPullParser xpp) throws XmlPullParserException, IOException {
		Stanza st = new Stanza(xpp.getName());
		for (int i = 0; i < xpp.getAttributeCount(); i++) {
			st.setAttribute(xpp.getAttributeName(i), xpp.getAttributeValue(i));
		}

		// Stack of namespace URIs, the innermost first
		LinkedList namespaces = new LinkedList();
		// Base namespace. An xmlns is written only where a child's namespace differs from its
		// enclosing element's, so children in this namespace get none.
		namespaces.add("urn:evriza:ermin:0");

		// Inner XML of the element, stored in the stanza at the end
		StringBuilder xml = new StringBuilder();
		while (true) {
			switch (xpp.next()) {
			case XmlPullParser.START_TAG:
				xml.append("<").append(xpp.getName());
				if (!xpp.getNamespace().equals(namespaces.getFirst()))
					xml.append(" xmlns='").append(xpp.getNamespace()).append("'");
				for (int i = 0; i < xpp.getAttributeCount(); i++) {
					xml.append(" ").append(xpp.getAttributeName(i));
					xml.append("=\"").append(Hashes.escapeAttributeValue(xpp.getAttributeValue(i))).append("\"");
				}
				xml.append(">");
				namespaces.addFirst(xpp.getNamespace());
				break;
			case XmlPullParser.END_TAG:
				// Popped before the end test so the stack stays in step with the nesting.
				namespaces.removeFirst();

				// End of the parsed element: store the inner XML and exit
				if (xpp.getName().equals(st.getElementName()) && xpp.getNamespace().equals(st.getNamespace())) {
					st.setContent(xml.toString());
					return st;
				}

				xml.append("</").append(xpp.getName()).append(">");
				break;
			// A truncated document still returns the markup read so far.
			case XmlPullParser.END_DOCUMENT:
				st.setContent(xml.toString());
				return st;
			case XmlPullParser.TEXT:
				// getText returns decoded text, so it is escaped again to stay valid XML. Comments
				// and other events are dropped.
				xml.append(Hashes.escapeXml(xpp.getText(), false));
				break;
			}
		}
	}

	public XmppExtension parse(XmlPullParser xpp) throws XmlPullParserException, IOException {
		return parseElement(xpp);
	}
}
