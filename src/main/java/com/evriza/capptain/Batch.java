package com.evriza.capptain;

import java.util.ArrayList;
import java.util.List;

/**
 * An iq carrying logs to the logger service, in a {@code batch} element of
 * {@code urn:evriza:ermin:0}.
 */
public final class Batch extends Iq {

	private final String appId;
	private final List<Stanza> logs = new ArrayList<Stanza>();

	/**
	 * @param appId
	 *            the application ID, null for the logs of the global channel.
	 */
	public Batch(String appId) {
		this.appId = appId;
	}

	public List<Stanza> getLogs() {
		return logs;
	}

	@Override
	String getChildXml() {
		StringBuilder builder = new StringBuilder("<batch xmlns='urn:evriza:ermin:0'");
		if (appId != null)
			builder.append(" appid=\"").append(Hashes.escapeAttributeValue(appId)).append("\"");
		builder.append(">");
		for (Stanza log : logs)
			builder.append(log.toXml());
		return builder.append("</batch>").toString();
	}
}
