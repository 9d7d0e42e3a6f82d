package com.evriza.capptain;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An element of the namespace {@code urn:evriza:ermin:0}: a log of a batch, or an extension of a
 * message. It holds attributes, a text and raw inner XML, written in that order.
 */
public class Stanza implements XmppExtension {

	private final String name;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private String text;
	private String content;
	private boolean standalone;
	private Long spoolId;

	public Stanza(String name) {
		this.name = name;
	}

	public String getElementName() {
		return name;
	}

	public String getNamespace() {
		return "urn:evriza:ermin:0";
	}

	/**
	 * Sets an attribute, keeping its first position. A null value removes it.
	 */
	public void setAttribute(String name, String value) {
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * The text set, or for a parsed element that holds text only, that text.
	 */
	public String getText() {
		if (text != null || content == null || content.indexOf('<') >= 0)
			return text;
		return content.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Sets the raw inner XML, written after the text as it is.
	 */
	public void setContent(String xml) {
		this.content = xml;
	}

	String getContent() {
		return content;
	}

	/**
	 * A standalone stanza carries its namespace, as it must outside a batch.
	 */
	public void setStandalone(boolean standalone) {
		this.standalone = standalone;
	}

	public Long getSpoolId() {
		return spoolId;
	}

	public void setSpoolId(Long spoolId) {
		this.spoolId = spoolId;
	}

	public String toXml() {
		StringBuilder builder = new StringBuilder();
		builder.append("<").append(name);
		if (standalone)
			builder.append(" xmlns='").append(getNamespace()).append("'");
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			builder.append(" ").append(attribute.getKey()).append("=\"")
					.append(Hashes.escapeAttributeValue(attribute.getValue())).append("\"");
		}
		if (text == null && content == null)
			return builder.append("/>").toString();
		builder.append(">");
		if (text != null)
			builder.append(Hashes.escapeXml(text, false));
		if (content != null)
			builder.append(content);
		return builder.append("</").append(name).append(">").toString();
	}
}
