package com.evriza.capptain;

/**
 * A tickle element in the push namespace, carrying appid and packageName attributes.
 */
public final class TicklePayload implements XmppExtension {

	private String appId;
	private String packageName;

	public TicklePayload(String appId, String packageName) {
		this.appId = appId;
		this.packageName = packageName;
	}

	public String getAppId() {
		return appId;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getElementName() {
		return "tickle";
	}

	public String getNamespace() {
		return "urn:evriza:ermin:push:0";
	}

	public String toXml() {
		StringBuilder builder = new StringBuilder();
		builder.append("<tickle");
		builder.append(" xmlns='urn:evriza:ermin:push:0' ");
		// Both attributes are always written. A null value comes out as the text "null".
		builder.append("appid=\"" + Hashes.escapeAttributeValue(String.valueOf(appId)) + "\" ");
		builder.append("packageName=\"" + Hashes.escapeAttributeValue(String.valueOf(packageName)) + "\"/>");
		return builder.toString();
	}
}
