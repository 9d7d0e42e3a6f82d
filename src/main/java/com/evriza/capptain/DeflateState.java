package com.evriza.capptain;

import java.util.zip.Deflater;

/**
 * The compressor of a {@link ZStream}.
 */
public final class DeflateState {

	Deflater deflater;

	/**
	 * Raw deflate: no zlib header nor checksum.
	 */
	public void initWithoutHeader(ZStream stream) {
		deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
	}

	public void end() {
		deflater.end();
	}
}
