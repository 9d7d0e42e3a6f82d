/*
 * Holds the type, subject, body, thread and extension elements of one XMPP message, and writes
 * them as XML. MessageParser fills it from the stream, and XmppConnection looks up its extensions
 * to tell tickles and device messages from other messages. toXml writes the id, to and from
 * attributes through Packet, then the type, then subject, body and thread as escaped text, and
 * last each extension's own XML in the order it was added.
 */
package com.evriza.capptain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * An XMPP message with its extensions.
 */
public class Message extends Packet {

	public enum Type {
		NORMAL, CHAT, GROUPCHAT, HEADLINE, ERROR;

		/**
		 * Throws on null or on a type that is not one of these.
		 */
		public static Type parse(String type) {
			// Upper-casing with the English locale lets the lower-case wire form map back, so
			// "chat" becomes CHAT whatever the device locale is.
			return valueOf(type.toUpperCase(Locale.ENGLISH));
		}

		@Override
		public String toString() {
			// This is the wire form, so GROUPCHAT is written as "groupchat".
			return name().toLowerCase(Locale.ENGLISH);
		}
	}

	/**
	 * toXml always writes this type, so a message that is never given one goes out as "normal".
	 */
	private Type type = Type.NORMAL;
	private String body;
	private String subject;
	private String thread;
	private final List<XmppExtension> extensions = new ArrayList<XmppExtension>();

	public Message(String to) {
		setTo(to);
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getThread() {
		return thread;
	}

	public void setThread(String thread) {
		this.thread = thread;
	}

	public void addExtension(XmppExtension extension) {
		extensions.add(extension);
	}

	/**
	 * Returns the first extension with this element name and namespace, or null.
	 */
	public XmppExtension getExtension(String name, String namespace) {
		for (Iterator<XmppExtension> i = extensions.iterator(); i.hasNext();) {
			XmppExtension extension = i.next();
			if (extension.getElementName().equals(name) && extension.getNamespace().equals(namespace))
				return extension;
		}
		return null;
	}

	public void removeExtension(XmppExtension extension) {
		extensions.remove(extension);
	}

	public List<XmppExtension> getExtensions() {
		return extensions;
	}

	public String toXml() {
		StringBuilder builder = new StringBuilder("<message");
		appendAttributes(builder);
		builder.append(" type=\"").append(type).append("\">");
		appendChild(builder, "subject", subject);
		appendChild(builder, "body", body);
		appendChild(builder, "thread", thread);
		for (XmppExtension extension : extensions)
			builder.append(extension.toXml());
		return builder.append("</message>").toString();
	}

	/**
	 * A null field writes nothing, while an empty string writes an empty element such as
	 * <body></body>; quotes stay unescaped because this is element text, not an attribute.
	 */
	private static void appendChild(StringBuilder builder, String name, String text) {
		if (text != null)
			builder.append("<").append(name).append(">").append(Hashes.escapeXml(text, false))
					.append("</").append(name).append(">");
	}
}
