package com.evriza.capptain;

import java.io.IOException;

/**
 * A failure of the compressed stream.
 */
public final class ZStreamException extends IOException {

	private static final long serialVersionUID = 1L;

	public ZStreamException(String message) {
		super(message);
	}
}
