package com.evriza.capptain;

import java.util.Iterator;
import java.util.List;

/**
 * A payload holding a list of {@link PushMessage}.
 */
public final class MessagesPayload extends PushPayload {

	/**
	 * Raw list. toXml casts every element to PushMessage, so any other element type throws
	 * ClassCastException.
	 */
	private List messages;
	private String appId;

	/**
	 * Constructs a payload from an application ID and a list of messages.
	 * 
	 * @param appId
	 *            the application ID, written as the appid attribute.
	 * @param messages
	 *            the list of messages to include in this payload.
	 */
	public MessagesPayload(String appId, List messages) {
		this.appId = appId;
		this.messages = messages;
	}

	/**
	 * Leaves messages null, so toXml writes a self-closing messages element.
	 */
	public MessagesPayload(String appId) {
		this.appId = appId;
	}

	/**
	 * Returns the list of the messages included in this payload.
	 * 
	 * @return a {@link List} of {@link PushMessage}
	 */
	public List getMessages() {
		return messages;
	}

	@Override
	public String toXml() {
		StringBuilder builder = new StringBuilder();
		builder.append("<messages xmlns='urn:evriza:ermin:push:0'");
		if (appId != null)
			builder.append(" appid=\"").append(Hashes.escapeAttributeValue(appId)).append("\"");
		// A null or empty list gives "<messages .../>" with no children.
		if (messages != null && !messages.isEmpty()) {
			builder.append(">");
			for (Iterator i = messages.iterator(); i.hasNext();) {
				PushMessage msg = (PushMessage) i.next();
				// String.valueOf writes a null id or replyTo as the text "null".
				builder.append("<message id=\"").append(Hashes.escapeAttributeValue(String.valueOf(msg.getId()))).append("\" ");
				builder.append("replyto=\"").append(Hashes.escapeAttributeValue(String.valueOf(msg.getReplyTo()))).append("\">");
				builder.append("<payload><![CDATA[").append(cdataContent(msg.getPayload())).append("]]></payload>\n");
				builder.append("<signature>").append(Hashes.escapeXml(String.valueOf(msg.getSignature()), false)).append("</signature>");
				builder.append("</message>");
			}
			builder.append("</messages>");
		} else
			builder.append("/>");
		return builder.toString();
	}

	/**
	 * Splits each "]]>" across two CDATA sections, because it would otherwise end the section
	 * early. For example, "a]]>b" becomes "a]]]]><![CDATA[>b". A null payload returns null, which
	 * the builder appends as "null".
	 */
	private static String cdataContent(String text) {
		return text == null ? null : text.replace("]]>", "]]]]><![CDATA[>");
	}
}
