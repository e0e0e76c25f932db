/*
 * An HTTP body backed by one byte array. openStream gives a new stream over the whole array on
 * each call, and writeTo writes the whole array in one call.
 */
package net.jalvovia.body;

import net.jalvovia.HttpBody;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteArrayBody extends HttpBody {
	private final byte[] bytes;

	public ByteArrayBody(byte[] bytes) {
		this.bytes = bytes;
	}

	@Override
	public InputStream openStream() {
		return new ByteArrayInputStream(bytes);
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		outstream.write(bytes);
	}
}
