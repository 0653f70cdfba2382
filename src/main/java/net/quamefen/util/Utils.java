package net.quamefen.util;

/**
 * General utility methods.
 */
public class Utils {

	private Utils() {}

	/** Returns the value, or the default if the value is null. */
	public static <T> T def(T value, T def) {
		return value != null ? value : def;
	}

	/** Reads an unsigned 32-bit integer from the buffer at the given offset. */
	public static long getU32(byte[] buf, int off, boolean littleEndian) {
		long value = 0;
		for (int i = 0; i < 4; i++)
			value = (value << 8) | (buf[off + (littleEndian ? 3 - i : i)] & 0xFF);
		return value;
	}

	/** Writes the len low-order bytes of the value into the buffer at the given offset. */
	public static void getBytes(long value, boolean littleEndian, byte[] buf, int off, int len) {
		// >>> shifts in zeros, so bytes past the eighth are written as 0. 0x0102 with len 2
		// big-endian writes 01 02.
		for (int i = 0; i < len; i++, value >>>= 8)
			buf[off + (littleEndian ? i : len - 1 - i)] = (byte)value;
	}

	/** Returns the sign of the given value: -1, 0 or 1. */
	public static int signum(long value) {
		return Long.signum(value);
	}
}
