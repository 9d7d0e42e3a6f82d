package com.evriza.capptain;

import android.os.Bundle;

import com.evriza.capptain.utils.BundleToJSON;

/**
 * A log built by a binder: a stanza whose children are appended as XML.
 */
public final class XmlElement extends Stanza {

	public XmlElement(String name) {
		super(name);
	}

	public void appendXml(String xml) {
		String content = getContent();
		setContent(content == null ? xml : content + xml);
	}

	/**
	 * Appends the extras as the JSON text of an {@code extras} child. Null adds nothing.
	 */
	public void addExtras(Bundle extras) {
		if (extras != null)
			appendXml("<extras>" + Hashes.escapeXml(BundleToJSON.toString(extras), false) + "</extras>");
	}
}
