package com.evriza.capptain;

/**
 * A top-level XMPP stanza of the client stream.
 */
public abstract class Packet {

	private String packetId;
	private String to;
	private String from;

	public String getPacketId() {
		return packetId;
	}

	public void setPacketId(String packetId) {
		this.packetId = packetId;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * Writes the id, to and from attributes that are set.
	 */
	void appendAttributes(StringBuilder builder) {
		if (packetId != null)
			builder.append(" id=\"").append(Hashes.escapeAttributeValue(packetId)).append("\"");
		if (to != null)
			builder.append(" to=\"").append(Hashes.escapeAttributeValue(to)).append("\"");
		if (from != null)
			builder.append(" from=\"").append(Hashes.escapeAttributeValue(from)).append("\"");
	}

	public abstract String toXml();
}
