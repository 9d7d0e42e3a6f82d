package com.evriza.capptain;

import java.util.Locale;

/**
 * An XMPP iq, with the child element its subclass writes.
 */
public class Iq extends Packet {

	public enum Type {
		GET, SET, RESULT, ERROR;

		@Override
		public String toString() {
			return name().toLowerCase(Locale.ENGLISH);
		}
	}

	private Type type = Type.GET;

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * The XML inside the iq element; none by default.
	 */
	String getChildXml() {
		return "";
	}

	public String toXml() {
		StringBuilder builder = new StringBuilder("<iq");
		appendAttributes(builder);
		builder.append(" type=\"").append(type).append("\">");
		return builder.append(getChildXml()).append("</iq>").toString();
	}
}
