/*
 * Tests the Arguments parser with the option set that Crypto.main uses, covering typed values,
 * defaults, positionals mixed with options, boolean flags and each kind of parse or lookup error.
 */
package net.quamefen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ArgumentsTest {

	// the options that Crypto.main parses
	private static Arguments cryptoOptions() {
		return new Arguments().add("algorithm", "a", "SHA-1").add("step", "s", int.class, 30).add("counter", "c", long.class, 0L).add("digits", "d", int.class, 6).add("key", "k", String.class, true);
	}

	@Test
	void parsesTypedOptionsDefaultsAndPositionals() {
		// Options may follow positionals: "extra" sits between "-k KEY" and "-d 8", yet count() is
		// 2, and both long and short option names are accepted.
		Arguments args = cryptoOptions().parse("hotp", "--counter", "7", "-k", "KEY", "extra", "-d", "8");
		assertEquals(2, args.count());
		assertEquals("hotp", args.get(0));
		assertEquals("extra", args.get(1));
		assertEquals(7L, (long)args.get("counter"));
		assertEquals(8, (int)args.get("digits"));
		// Neither step nor algorithm was given, so their declared defaults 30 and "SHA-1" come
		// back.
		assertEquals(30, (int)args.get("step"));
		assertEquals("SHA-1", args.get("algorithm"));
		assertEquals("KEY", args.get("key"));
	}

	@Test
	void booleanOptionTakesNoValue() {
		// A boolean option takes no following value, so "file" stays the first positional.
		Arguments args = new Arguments().add("quiet", "q", boolean.class, false).parse("-q", "file");
		assertTrue((boolean)args.get("quiet"));
		assertEquals("file", args.get(0));
	}

	@Test
	void rejectsBadArguments() {
		assertThrows(IllegalArgumentException.class, () -> cryptoOptions().parse("-x"));
		// "-c" is the last token, so it has no value to take.
		assertThrows(IllegalArgumentException.class, () -> cryptoOptions().parse("hotp", "-c"));
		Arguments args = cryptoOptions().parse("hotp");
		// Parsing succeeds without -k, and the missing required key is reported only when it is
		// read.
		IllegalArgumentException missing = assertThrows(IllegalArgumentException.class, () -> args.get("key"));
		assertEquals("missing required option --key or -k", missing.getMessage());
		assertThrows(IllegalArgumentException.class, () -> args.get(1));
		// Options cannot be added once parse has run.
		assertThrows(IllegalStateException.class, () -> args.add("quiet", "q"));
	}
}
