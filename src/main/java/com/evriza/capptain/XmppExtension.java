package com.evriza.capptain;

/**
 * An element carried inside a packet, written back with {@link #toXml()}.
 */
public interface XmppExtension {

	String getElementName();

	String getNamespace();

	String toXml();
}
