package com.evriza.capptain;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Input and output buffers of a compressed stream, each a window given by an array, a next index
 * and an available count, which deflate and inflate move forward.
 */
public final class ZStream {

	/** Return codes, as zlib's. */
	static final int OK = 0, STREAM_END = 1, DATA_ERROR = -3, BUF_ERROR = -5;

	/** Flush modes, as zlib's. */
	static final int SYNC_FLUSH = 2, FINISH = 4;

	byte[] input;
	int nextIn;
	int availIn;
	byte[] output;
	int nextOut;
	int availOut;
	String msg;
	Object adler;
	DeflateState deflateState;
	InflateState inflateState;

	/**
	 * Compresses the available input into the available output.
	 * 
	 * @return {@link #STREAM_END} once finished, else {@link #OK}.
	 */
	int deflate(int flush) {
		Deflater deflater = deflateState.deflater;
		deflater.setInput(input == null ? new byte[0] : input, nextIn, availIn);
		if (flush == FINISH)
			deflater.finish();
		long read = deflater.getBytesRead();
		int written = deflater.deflate(output, nextOut, availOut,
				flush == SYNC_FLUSH ? Deflater.SYNC_FLUSH : Deflater.NO_FLUSH);
		moveWindows((int) (deflater.getBytesRead() - read), written);
		return deflater.finished() ? STREAM_END : OK;
	}

	/**
	 * Decompresses the available input into the available output.
	 * 
	 * @return {@link #STREAM_END} at the end of the compressed data, {@link #BUF_ERROR} when
	 *         nothing could be read nor written, {@link #DATA_ERROR} on corrupt data, else
	 *         {@link #OK}.
	 */
	int inflate(int flush) {
		Inflater inflater = inflateState.inflater;
		inflater.setInput(input, nextIn, availIn);
		int available = availIn;
		int written;
		try {
			written = inflater.inflate(output, nextOut, availOut);
		} catch (DataFormatException e) {
			msg = e.getMessage();
			return DATA_ERROR;
		}
		moveWindows(availIn - inflater.getRemaining(), written);
		if (inflater.finished())
			return STREAM_END;
		return written == 0 && availIn == available ? BUF_ERROR : OK;
	}

	private void moveWindows(int consumed, int written) {
		nextIn += consumed;
		availIn -= consumed;
		nextOut += written;
		availOut -= written;
	}
}
