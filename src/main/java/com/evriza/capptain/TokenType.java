package com.evriza.capptain;

/**
 * The kind of a push token, written lower-cased in a {@link TokenRegistration}.
 */
public enum TokenType {
	C2DM, GCM
}
