/*
 * Checks Base64 encoding and decoding of UTF-8 strings and raw bytes in the standard and URL-safe
 * alphabets, and rejection of malformed input.
 */
package net.quamefen.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class Base64Test {

	@Test
	void encodesAndDecodesBothAlphabets() {
		assertEquals("Zm9vYmFy", Base64.encodeUTFString("foobar"));
		assertEquals("Zm8=", Base64.encodeUTFString("fo"));
		assertEquals("fo", Base64.decodeUTFString("Zm8=", true));
		// 0xfb 0xff splits into the 6-bit groups 62, 63 and 48, and 62 and 63 are the only values
		// where the alphabets differ ('+/' versus '-_').
		byte[] b = { (byte)0xfb, (byte)0xff };
		assertEquals("+/8=", Base64.encodeString(b));
		assertEquals("-_8=", Base64.encodeStringUrl(b));
		assertArrayEquals(b, Base64.decodeUrl("-_8=", true));
	}

	@Test
	void rejectsInvalidInput() {
		// Padding may not appear in the middle of a group.
		assertFalse(Base64.isValid("ab=c".getBytes()));
		assertThrows(IllegalArgumentException.class, () -> Base64.decode("ab=c", true));
		// The URL decoder rejects standard-alphabet characters.
		assertThrows(IllegalArgumentException.class, () -> Base64.decodeUrl("+/8=", true));
		assertThrows(IllegalArgumentException.class, () -> Base64.decode("Zm\u00e9".getBytes(UTF_8), true));
	}
}
