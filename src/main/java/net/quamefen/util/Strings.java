package net.quamefen.util;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * String utility methods.
 */
public class Strings {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private Strings() {}

	/** Returns the US-ASCII bytes of the given string. */
	public static byte[] getASCIIBytes(String s) {
		// Chars outside ASCII become '?'.
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	/** Returns the given bytes as uppercase hex digits, with no separators. */
	public static String toHexRawString(byte[] b) {
		char[] chars = new char[b.length * 2];
		for (int i = 0; i < b.length; i++) {
			// >> sign-extends a negative byte; the mask keeps only the high nibble, so (byte)0xAB
			// gives 'A' then 'B'.
			chars[2 * i] = HEX[(b[i] >> 4) & 0xf];
			chars[2 * i + 1] = HEX[b[i] & 0xf];
		}
		return new String(chars);
	}

	/** Left-pads the given string with zeros up to the given length. */
	public static String padZeros(String s, int length) {
		// Padding only: "7" with length 3 gives "007", and a longer string is returned unchanged,
		// never truncated.
		StringBuilder sb = new StringBuilder(length);
		for (int i = s.length(); i < length; i++)
			sb.append('0');
		return sb.append(s).toString();
	}

	/**
	 * Returns the index-th piece of the string split around the delimiter,
	 * or null if there is no such piece.
	 */
	public static String substring(String s, String delimiter, int index) {
		// Index 0 is the text before the first delimiter: ("a,b,c", ",", 1) gives "b", and index 3
		// gives null.
		int start = 0;
		for (int i = 0; i < index; i++) {
			int pos = s.indexOf(delimiter, start);
			if (pos < 0)
				return null;
			// Skips the whole delimiter, not just one char.
			start = pos + delimiter.length();
		}
		int end = s.indexOf(delimiter, start);
		return s.substring(start, end < 0 ? s.length() : end);
	}

	/** Converts an underscore-separated name to camel case, e.g. USER_NAME to userName. */
	public static String toCamelCase(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		boolean upper = false;
		// Lowercases first, so "userName" becomes "username". "_id" gives "id", and "A__B" gives
		// "aB".
		for (char c : s.toLowerCase().toCharArray()) {
			if (c == '_') {
				// A leading underscore never capitalizes, since nothing has been appended yet.
				upper = sb.length() > 0;
			} else {
				sb.append(upper ? Character.toUpperCase(c) : c);
				upper = false;
			}
		}
		return sb.toString();
	}

	/** Puts a backslash before each occurrence of any of the given chars. */
	public static String escape(String s, String chars) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			// A backslash is escaped only if it is among chars.
			if (chars.indexOf(c) >= 0)
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	/** Returns an array's elements as text, e.g. [a, b]; other objects as their string value. */
	public static String contentOfArray(Object array) {
		// Nested arrays recurse, e.g. int[][] {{1}, {2}} gives "[[1], [2]]". Primitive elements
		// are boxed by Array.get.
		if (array == null || !array.getClass().isArray())
			return String.valueOf(array);
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < Array.getLength(array); i++)
			sb.append(i > 0 ? ", " : "").append(contentOfArray(Array.get(array, i)));
		return sb.append(']').toString();
	}

	/**
	 * Splits the string around the delimiter; when trim is true, the pieces
	 * are trimmed and empty ones are dropped.
	 */
	public static String[] split(String s, String delimiter, boolean trim) {
		List<String> pieces = new ArrayList<String>();
		int start = 0;
		// <= keeps the piece after a final delimiter: untrimmed, "a,b," gives [a, b, ""] and ""
		// gives [""].
		while (start <= s.length()) {
			int end = s.indexOf(delimiter, start);
			if (end < 0)
				end = s.length();
			String piece = s.substring(start, end);
			if (trim)
				piece = piece.trim();
			if (!trim || !piece.isEmpty())
				pieces.add(piece);
			start = end + delimiter.length();
		}
		return pieces.toArray(new String[0]);
	}

	/** Removes every trailing occurrence of the given char. */
	public static String trimRight(String s, char c) {
		int end = s.length();
		// "1.500" with '0' gives "1.5". A string made only of c gives "".
		while (end > 0 && s.charAt(end - 1) == c)
			end--;
		return s.substring(0, end);
	}
}
