package com.evriza.capptain;

/**
 * A payload of the push namespace {@code urn:evriza:ermin:push:0}, carried by an iq.
 */
public abstract class PushPayload {

	public abstract String toXml();
}
