package com.evriza.capptain;

/**
 * A payload registering a device token.
 */
public final class TokenRegistration extends PushPayload {

	private final String appId;
	private final String deviceId;
	private final String key;
	private final TokenType type;
	private final String token;

	/**
	 * Creates a token registration.
	 * 
	 * @param appId
	 *            the application ID.
	 * @param deviceId
	 *            the ID of the device this token applies to, may be
	 *            {@code null}.
	 * @param token
	 *            the device token.
	 * @param type
	 *            the type of the token, may be {@code null}.
	 */
	public TokenRegistration(String appId, String deviceId, String token, TokenType type) {
		this.appId = appId;
		this.deviceId = deviceId;
		this.token = token;
		// The only constructor sets key to null, so the key attribute in toXml is never written.
		this.key = null;
		this.type = type;
	}

	@Override
	public String toXml() {
		StringBuffer xml = new StringBuffer();
		xml.append("<token xmlns='urn:evriza:ermin:push:0'");
		xml.append(" appid=\"" + Hashes.escapeAttributeValue(String.valueOf(this.appId)) + "\"");
		if (deviceId != null)
			xml.append(" deviceid=\"" + Hashes.escapeAttributeValue(this.deviceId) + "\"");
		if (key != null)
			xml.append(" key=\"" + Hashes.escapeAttributeValue(key) + "\"");
		// The lower-cased toString() of the type goes in single quotes, without escaping.
		if (type != null)
			xml.append(" type='" + type.toString().toLowerCase() + "'");
		// A null token is written as the text "null".
		xml.append(">" + Hashes.escapeXml(String.valueOf(this.token), false) + "</token>");
		return xml.toString();
	}
}
