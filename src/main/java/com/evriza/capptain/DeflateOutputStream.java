/*
 * Compresses every byte written to it with deflate, set up without a header, and passes the
 * compressed bytes on to the wrapped stream. Each write hands the caller's array to the shared
 * ZStream and runs deflate into a 512-byte buffer, copying each filled part to the sink, until all
 * input is used. close drives deflate with FINISH until no output is left, then flushes and closes
 * the sink and drops the ZStream. The constructor sets compress to true, so the deflate branches
 * are the ones taken.
 */
package com.evriza.capptain;

import java.io.IOException;
import java.io.OutputStream;

public final class DeflateOutputStream extends OutputStream {
	
	/**
	 * Carries the input and output positions and counts between write and close; release sets it
	 * to null.
	 */
	protected ZStream	state = new ZStream();

	protected boolean	compress;
	protected int		bufferSize	= 512;
	protected int		flush		= 0;
	/**
	 * Reused for every deflate call; only its filled prefix is copied to the sink.
	 */
	protected byte[]	buffer		= new byte[bufferSize];
	protected byte[]	singleByte	= new byte[1];
	protected OutputStream sink;
	
	public DeflateOutputStream(OutputStream outputStream) {
		super();
		
		sink = outputStream;
		this.state.deflateState = new DeflateState();
		this.state.deflateState.initWithoutHeader(this.state);
		compress = true;
	}
	
	public final void write(int b) throws IOException {
		singleByte[0] = (byte) b;
		write(singleByte, 0, 1);
	}
	
	public final void write(byte[] b, int off, int len) throws IOException {
		// A zero-length write returns without running deflate.
		if(len==0) return;
		state.input = b;
		state.nextIn = off;
		state.availIn = len;

		int err;
		// Loops while input remains or the buffer came back completely full, since a full buffer
		// may leave output pending; for example, incompressible input longer than 512 bytes takes
		// several passes of 512 bytes each.
		do {
			state.output = buffer;
			state.nextOut = 0;
			state.availOut = bufferSize;
			if (compress) {
				err = state.deflate(flush);
			} else {
				err = state.inflate(flush);
			}
			if (err != ZStream.OK)
				throw new ZStreamException((compress ? "de" : "in") + "flating: "+state.msg);
			// bufferSize minus availOut is the number of bytes deflate produced in this pass.
			sink.write(buffer, 0, bufferSize - state.availOut);
		} while (state.availIn > 0 || state.availOut == 0);
		
	}
	
	public final void setSyncFlush() {
		// Later writes pass SYNC_FLUSH to deflate, so all data compressed so far is emitted at the
		// end of each write.
		flush = ZStream.SYNC_FLUSH;
	}
	
	private void release() {
		if(state == null) return;
		if (compress) {
			if(state.deflateState != null){
				state.deflateState.end();
				state.deflateState = null;
			}
		} else {
			if(state.inflateState != null){
				state.inflateState.end(state);
				state.inflateState = null;
			}
		}
		state.input = null;
		state.output = null;
		state.msg = null;
		state.adler = null;
		state = null;
	}
	
	public final void close() throws IOException {
		try {
			int err;
			for(;;){
				state.output = buffer;
				state.nextOut = 0;
				state.availOut = bufferSize;
				if(compress)
					err = state.deflate(ZStream.FINISH);
				else
					err = state.inflate(ZStream.FINISH);
				// With FINISH, deflate can return OK while output is still pending and STREAM_END
				// once it is done.
				if(err!=ZStream.STREAM_END&&err!=ZStream.OK)
					throw new ZStreamException((compress ? "de" : "in") + "flating: "+state.msg);
				
				if(bufferSize-state.availOut>0){
					sink.write(buffer, 0, bufferSize-state.availOut);
				}
				
				// A completely full buffer means there may be more to drain, so the loop runs
				// again.
				if(state.availIn>0 || state.availOut==0){
					continue;
				}
				break;
			}
			flush();
		} catch (IOException ignored) {
			//ignore original cause, just release
		} finally {
			// Runs even after an error, so the state is released and the sink closed on every
			// path.
			release();
			sink.close();
			sink = null;
		}
	}
	
	public final void flush() throws IOException {
		sink.flush();
	}
}
