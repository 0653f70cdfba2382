package net.quamefen.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream utility methods.
 */
public class Streams {

	private Streams() {}

	/** Reads the stream to its end as a string in the given charset, then closes it. */
	public static String readString(InputStream in, String charset) throws IOException {
		// Closes the caller's stream as well, even on error.
		try (InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			is.transferTo(out);
			// An unknown charset name throws UnsupportedEncodingException, an IOException.
			return out.toString(charset);
		}
	}
}
