/*
 * Runs Crypto.main with stdout and stderr captured to check the printed HOTP code and the error
 * and usage text shown for a missing key.
 */
package net.quamefen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class CryptoMainTest {

	@Test
	void printsHotpAndReportsMissingKey() {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream(), errors = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(printed, true));
			System.setErr(new PrintStream(errors, true));
			Crypto.main("hotp", "-k", "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", "-c", "1");
			// main reports the missing -k on stderr with usage text instead of throwing, so the
			// test reaches its asserts.
			Crypto.main("totp");
		} finally {
			// Restored in finally so a failing call cannot leave the streams redirected for later
			// tests.
			System.setOut(out);
			System.setErr(err);
		}
		assertEquals("287082", printed.toString().trim());
		assertTrue(errors.toString().startsWith("Error: missing required option --key or -k"));
		assertTrue(errors.toString().contains("Usage: java net.quamefen.util.Crypto"));
	}
}
