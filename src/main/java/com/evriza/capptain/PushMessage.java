/*
 * Immutable value of one push message: its id, payload, signature and reply-to address are fixed
 * at construction and returned unchanged, and XmppConnection hands each one to its listener with
 * its channel's package.
 */
package com.evriza.capptain;

/**
 * One push message of a {@link MessagesPayload}.
 */
public final class PushMessage {

	private final String id;
	private final String payload;
	private final String signature;
	private final String replyTo;

	public PushMessage(String id, String payload, String signature, String replyTo) {
		this.id = id;
		this.payload = payload;
		this.signature = signature;
		this.replyTo = replyTo;
	}

	public String getId() {
		return id;
	}

	public String getPayload() {
		return payload;
	}

	public String getSignature() {
		return signature;
	}

	public String getReplyTo() {
		return replyTo;
	}
}
