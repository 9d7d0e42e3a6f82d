package com.evriza.capptain;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.zip.Inflater;

import org.junit.Test;

public class CompressionTest {

	private static String read(InputStream in, int length) throws Exception {
		byte[] data = new byte[length];
		for (int n = 0; n < length;) {
			int read = in.read(data, n, length - n);
			if (read < 0)
				break;
			n += read;
		}
		return new String(data, "UTF-8");
	}

	@Test(timeout = 10000)
	public void syncFlushedStanzasInflateAsTheyAreWritten() throws Exception {
		StringBuilder large = new StringBuilder("<message>");
		for (int i = 0; i < 400; i++)
			large.append("<body>").append(i * 7919).append("</body>");
		String first = "<stream:stream to='example'>";
		String second = large.append("</message>").toString();

		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		PipedInputStream pipeIn = new PipedInputStream(1 << 20);
		PipedOutputStream pipeOut = new PipedOutputStream(pipeIn);
		DeflateOutputStream out = new DeflateOutputStream(wire);
		out.setSyncFlush();
		InflateInputStream in = new InflateInputStream(pipeIn);

		// Each stanza can be read in full before the next one is written.
		out.write(first.getBytes("UTF-8"));
		pipeOut.write(wire.toByteArray());
		int firstEnd = wire.size();
		assertEquals(first, read(in, first.length()));
		out.write(second.getBytes("UTF-8"));
		pipeOut.write(wire.toByteArray(), firstEnd, wire.size() - firstEnd);
		assertEquals(second, read(in, second.length()));

		// A plain raw inflater reads the same bytes.
		Inflater inflater = new Inflater(true);
		inflater.setInput(wire.toByteArray());
		byte[] plain = new byte[first.length() + second.length()];
		assertEquals(plain.length, inflater.inflate(plain));
		assertEquals(first + second, new String(plain, "UTF-8"));

		// Closing ends the compressed stream, where the reader sees its end.
		out.close();
		InflateInputStream whole = new InflateInputStream(new ByteArrayInputStream(wire.toByteArray()));
		assertEquals(first + second, read(whole, plain.length));
		assertEquals(-1, whole.read());
		assertEquals(0, whole.skip(10));
		assertEquals(0, whole.skip(-1));
	}

	@Test(expected = ZStreamException.class)
	public void corruptDataIsRefused() throws Exception {
		new InflateInputStream(new ByteArrayInputStream("<not compressed/>".getBytes("UTF-8"))).read();
	}
}
