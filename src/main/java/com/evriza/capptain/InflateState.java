package com.evriza.capptain;

import java.util.zip.Inflater;

/**
 * The decompressor of a {@link ZStream}.
 */
public final class InflateState {

	Inflater inflater;

	/**
	 * Raw inflate: no zlib header nor checksum.
	 */
	public void initWithoutHeader(ZStream stream) {
		inflater = new Inflater(true);
	}

	public void end(ZStream stream) {
		inflater.end();
	}
}
