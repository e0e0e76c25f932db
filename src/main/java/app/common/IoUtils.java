/*
 * Two stream helpers: a quiet close that skips null and swallows IOException, and a buffered copy
 * that counts bytes.
 */
package app.common;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {
	/**
	 * Closes quietly; a null is ignored.
	 */
	public static void close(Closeable closeable) {
		if (closeable == null) return;
		try {
			closeable.close();
		} catch (IOException e) {
			// Nothing to do.
		}
	}

	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		long total = 0;
		int n;
		// Reads until -1 (end of stream); writing just n bytes keeps a short last read exact.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			total += n;
		}
		return total;
	}
}
