/*
 * Decompresses data read from the wrapped stream with inflate, set up without a header. read
 * refills a 512-byte buffer from the source once its input is used up and inflates into the
 * caller's array. It keeps looping until at least one byte is produced, and returns -1 when the
 * source has ended or the compressed stream ended with nothing produced.
 */
package com.evriza.capptain;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class InflateInputStream extends FilterInputStream {
	
	protected ZStream	state	= new ZStream();

	protected boolean	compress;
	protected int		bufferSize	= 512;
	protected int		flush		= 0;
	protected byte[]	buffer		= new byte[bufferSize];
	protected byte[]	singleByte	= new byte[1];
	protected InputStream source = null;

	public InflateInputStream(InputStream inputStream) {
		super(inputStream);
		
		source = inputStream;
		this.state.inflateState = new InflateState();
		this.state.inflateState.initWithoutHeader(this.state);
		compress = false;
		// Inflate reads its input from buffer; availIn of 0 makes the first read fill it.
		this.state.input = buffer;
		this.state.nextIn = 0;
		this.state.availIn = 0;
	}

	public final int read() throws IOException {
		if (read(singleByte, 0, 1) == -1)
			return -1;
		return singleByte[0] & 0xff;
	}

	/**
	 * Set once the source returns -1; after that the source is not read again.
	 */
	private boolean	eof	= false;
	
	public final int read(byte[] b, int off, int len) throws IOException {
		if(len==0) return 0;
		state.output = b;
		state.nextOut = off;
		state.availOut = len;
		int userlen = len;
		
		int err;
		do {
			// Refills only after inflate has used all buffered input.
			if (state.availIn == 0 && !eof) {
				state.nextIn = 0;
				state.availIn = source.read(buffer, 0, bufferSize);
				if (state.availIn == -1) {
					state.availIn = 0;
					eof = true;
				}
			}
			if (compress) {
				err = state.deflate(flush);
			} else {
				err = state.inflate(flush);
			}
			
			// At the end of the source, BUF_ERROR means inflate can make no further progress, so
			// this is reported as end of stream.
			if(eof && err == ZStream.BUF_ERROR)
				return -1;
			
			if (err != ZStream.OK && err != ZStream.STREAM_END)
				throw new ZStreamException((compress ? "de" : "in") + "flating: "+state.msg);
			
			// Returns -1 instead of 0 when the stream is over and nothing was produced.
			if ((eof || err == ZStream.STREAM_END) &&
					state.availOut == userlen) {
				return -1;
			}
			
		} while(state.availOut==userlen && err == ZStream.OK);
			
		// Bytes produced: with len 100 and availOut 40 left, this returns 60.
		return userlen-state.availOut;
	}

	public final long skip(long n) throws IOException {
		// Skips at most 512 bytes per call; n of 100 reads 100, and a negative n gives a
		// zero-length read that returns 0.
		int len = 512;
		if (n < len)
			len = (int) Math.max(n, 0);
		byte[] tmp = new byte[len];
		// Nothing is skipped at the end of the stream.
		return Math.max(read(tmp), 0);
	}

	public final void setSyncFlush() {
		flush = ZStream.SYNC_FLUSH;
	}

	public final void close() throws IOException {
		// Closes only the wrapped source.
		source.close();
	}
	
}
