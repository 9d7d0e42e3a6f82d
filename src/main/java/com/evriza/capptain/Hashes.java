package com.evriza.capptain;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * XML escaping and the hex digest used for ids and signatures.
 */
public final class Hashes {

	/**
	 * Escapes the XML markup characters of a text. With {@code quotes}, both quote characters are
	 * escaped as well, as an attribute value needs.
	 */
	public static String escapeXml(String text, boolean quotes) {
		StringBuilder builder = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				builder.append("&amp;");
				break;
			case '<':
				builder.append("&lt;");
				break;
			case '>':
				builder.append("&gt;");
				break;
			case '"':
				builder.append(quotes ? "&quot;" : "\"");
				break;
			case '\'':
				builder.append(quotes ? "&apos;" : "'");
				break;
			default:
				builder.append(c);
			}
		}
		return builder.toString();
	}

	public static String escapeAttributeValue(String value) {
		return escapeXml(value, true);
	}

	/**
	 * Returns the MD5 digest of the UTF-8 bytes of the text, in lower-case hex.
	 */
	public static String hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support MD5 and UTF-8.
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
