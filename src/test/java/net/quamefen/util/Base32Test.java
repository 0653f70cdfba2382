/*
 * Checks Base32 encoding and decoding in the standard and hex alphabets, round trips for every
 * tail length, and rejection of malformed input.
 */
package net.quamefen.util;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class Base32Test {

	@Test
	void encodesAndDecodesBothAlphabets() {
		byte[] foobar = "foobar".getBytes(US_ASCII);
		assertEquals("MZXW6YTBOI======", Base32.encodeString(foobar));
		// The same bytes give a different string in the hex alphabet, with the same padding.
		assertEquals("CPNMUOJ1E8======", new String(Base32.encodeHex(foobar), US_ASCII));
		assertEquals("foobar", Base32.decodeString("MZXW6YTBOI======", true));
		assertArrayEquals(foobar, Base32.decodeHex("CPNMUOJ1E8======", true));
	}

	@Test
	void roundTripsEveryPaddingLength() {
		// Lengths 1 to 5 cover every partial 5-byte group, so each padding length (6, 4, 3, 1 and
		// none) is produced, and bytes with the high bit set check sign handling.
		for (int n = 1; n <= 5; n++) {
			byte[] b = Arrays.copyOf(new byte[] { (byte)0xff, 0x10, (byte)0x80, 0x7f, 0x01 }, n);
			byte[] encoded = Base32.encode(b);
			assertTrue(Base32.isValid(encoded));
			assertArrayEquals(b, Base32.decode(encoded));
		}
	}

	@Test
	void rejectsInvalidInput() {
		// Seven characters do not make a whole 8-character group.
		assertThrows(IllegalArgumentException.class, () -> Base32.decode("MZXW6YT", true));
		// Data after padding is rejected.
		assertThrows(IllegalArgumentException.class, () -> Base32.decode("MZXW6YTBOI=====A", true));
		// A non-ASCII byte is outside the alphabet.
		assertThrows(IllegalArgumentException.class, () -> Base32.decode("MZXW6Y\u00e9".getBytes(UTF_8), true));
	}
}
