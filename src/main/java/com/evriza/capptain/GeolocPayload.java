package com.evriza.capptain;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A geolocation payload in the {@code http://jabber.org/protocol/geoloc}
 * namespace.
 */
public final class GeolocPayload implements XmppExtension {

	private Double accuracy;
	private Double alt;
	private String area;
	private Double bearing;
	private String building;
	private String country;
	private String countryCode;
	private String datum;
	private String description;
	private String floor;
	private Double lat;
	private String locality;
	private Double lon;
	private String postalCode;
	private String region;
	private String room;
	private Double speed;
	private String street;
	private String text;
	private Date timestamp;
	private String uri;
	
	/**
	 * SimpleDateFormat keeps state while formatting, so this single shared instance is only used
	 * inside a block synchronized on it.
	 */
	private static SimpleDateFormat timeFormat;

	static {
		// The 'Z' is a literal, not a zone, so the zone must be UTC (set below). For example, a
		// Date at epoch 0 formats as 1970-01-01T00:00:00Z.
		timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public GeolocPayload() {}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getLocality() {
		return locality;
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getElementName() {
		return "geoloc";
	}

	public String getNamespace() {
		return "http://jabber.org/protocol/geoloc";
	}

	/**
	 * Writes one child element per non-null field, in alphabetical order, and omits null fields.
	 * Strings are XML-escaped. Doubles use Java's toString form, so 10000000.0 is written as
	 * 1.0E7. With no fields set, only the opening and closing geoloc tags are written.
	 */
	public String toXml() {
		StringBuilder builder = new StringBuilder();
		builder.append("<geoloc xmlns='http://jabber.org/protocol/geoloc'>\n");
		if (accuracy != null)
			builder.append("\t<accuracy>" + accuracy + "</accuracy>\n");
		if (alt != null)
			builder.append("\t<alt>" + alt + "</alt>\n");
		if (area != null)
			builder.append("\t<area>" + Hashes.escapeXml(area, false) + "</area>\n");
		if (bearing != null)
			builder.append("\t<bearing>" + bearing + "</bearing>\n");
		if (building != null)
			builder.append("\t<building>" + Hashes.escapeXml(building, false) + "</building>\n");
		if (country != null)
			builder.append("\t<country>" + Hashes.escapeXml(country, false) + "</country>\n");
		if (countryCode != null)
			builder.append("\t<countrycode>" + Hashes.escapeXml(countryCode, false) + "</countrycode>\n");
		if (datum != null)
			builder.append("\t<datum>" + Hashes.escapeXml(datum, false) + "</datum>\n");
		if (description != null)
			builder.append("\t<description>" + Hashes.escapeXml(description, false) + "</description>\n");
		if (floor != null)
			builder.append("\t<floor>" + Hashes.escapeXml(floor, false) + "</floor>\n");
		if (lat != null)
			builder.append("\t<lat>" + lat + "</lat>\n");
		if (locality != null)
			builder.append("\t<locality>" + Hashes.escapeXml(locality, false) + "</locality>\n");
		if (lon != null)
			builder.append("\t<lon>" + lon + "</lon>\n");
		if (postalCode != null)
			builder.append("\t<postalcode>" + Hashes.escapeXml(postalCode, false) + "</postalcode>\n");
		if (region != null)
			builder.append("\t<region>" + Hashes.escapeXml(region, false) + "</region>\n");
		if (room != null)
			builder.append("\t<room>" + Hashes.escapeXml(room, false) + "</room>\n");
		if (speed != null)
			builder.append("\t<speed>" + speed + "</speed>\n");
		if (street != null)
			builder.append("\t<street>" + Hashes.escapeXml(street, false) + "</street>\n");
		if (text != null)
			builder.append("\t<text>" + Hashes.escapeXml(text, false) + "</text>\n");
		// The lock makes concurrent toXml calls on different payloads take turns on the shared
		// formatter.
		if (timestamp != null)
			synchronized (timeFormat) {
				builder.append("\t<timestamp>" + timeFormat.format(timestamp) + "</timestamp>\n");
			}
		if (uri != null)
			builder.append("\t<uri>" + Hashes.escapeXml(uri, false) + "</uri>\n");
		builder.append("</geoloc>");
		return builder.toString();
	}
}
