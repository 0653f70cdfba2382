/*
 * Checks Crypto's digests, HMAC, HOTP and TOTP against fixed expected values, TOTP validation
 * windows, building an SSLContext from a freshly generated keystore, EC signing with a hex private
 * key and conversion of DER EC signatures to raw form.
 */
package net.quamefen.util;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoTest {

	@Test
	void hashesBuffersStringsAndStreams() throws IOException {
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Crypto.sha256("abc"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Crypto.md5(""));
		// A stream is read to its end and must hash the same as the byte array.
		assertArrayEquals(Crypto.sha1("abc".getBytes(US_ASCII)), Crypto.sha1(new ByteArrayInputStream("abc".getBytes(US_ASCII))));
		// Offset 1 and length 3 hash only the "abc" inside "xabcx", so the result matches the
		// whole-buffer digest.
		assertArrayEquals(Crypto.sha1("abc".getBytes(US_ASCII)), Crypto.sha1("xabcx".getBytes(US_ASCII), 1, 3));
	}

	@Test
	void computesHmac() {
		byte[] mac = Crypto.hmacSHA256("Jefe".getBytes(US_ASCII), "what do ya want for nothing?".getBytes(US_ASCII));
		assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", HexFormat.of().formatHex(mac));
		// a key longer than the block size is hashed first (RFC 4231 test case 6)
		byte[] longKey = new byte[131];
		// 131 bytes exceeds the 64-byte SHA-256 block, so the key-hashing path runs.
		Arrays.fill(longKey, (byte)0xaa);
		mac = Crypto.hmacSHA256(longKey, "Test Using Larger Than Block-Size Key - Hash Key First".getBytes(US_ASCII));
		assertEquals("60e431591ee0b67f0d8a26aacbf5b77f8e0bc6213728c5140546040f0ee37f54", HexFormat.of().formatHex(mac));
		// A digest name without a known block size is rejected.
		assertThrows(IllegalArgumentException.class, () -> Crypto.getBlockSize("WHIRLPOOL"));
	}

	@Test
	void computesRfc4226Hotp() {
		byte[] secret = "12345678901234567890".getBytes(US_ASCII);
		String[] expected = { "755224", "287082", "359152", "969429", "338314", "254676", "287922", "162583", "399871", "520489" };
		// Counters 0 to 9 with 6 digits each, and every expected code must match in order.
		for (int counter = 0; counter < expected.length; counter++)
			assertEquals(expected[counter], Crypto.hotp(secret, counter, 6));
	}

	@Test
	void computesRfc6238Totp() {
		String seed = "1234567890123456789012345678901234567890123456789012345678901234";
		// The seed is cut to 20, 32 and 64 bytes to match each digest's output size, and the SHA-1
		// result ends in 287082, the HOTP code for counter 1, consistent with this time and step
		// mapping to counter 1.
		assertEquals("94287082", Crypto.totp(seed.substring(0, 20).getBytes(US_ASCII), 59000, 30, "SHA-1", 8));
		assertEquals("46119246", Crypto.totp(seed.substring(0, 32).getBytes(US_ASCII), 59000, 30, "SHA-256", 8));
		assertEquals("90693936", Crypto.totp(seed.getBytes(US_ASCII), 59000, 30, "SHA-512", 8));
	}

	@Test
	void validatesTotp() {
		byte[] secret = "12345678901234567890".getBytes(US_ASCII);
		// The code is made for the current step and checked a moment later; if a step boundary
		// passes in between, it matches one step back, so delta is 0 or -1.
		Integer delta = Crypto.validateTotp(secret, 30, "SHA-1", 6, Crypto.totp(secret, 30, 6), -1, 1);
		assertTrue(delta == 0 || delta == -1);
		// A non-numeric code matches no step in the window, giving null.
		assertNull(Crypto.validateTotp(secret, 30, "SHA-1", 6, "abcdef", -1, 1));
		// A window whose lower end exceeds its upper end is rejected.
		assertThrows(IllegalArgumentException.class, () -> Crypto.validateTotp(secret, 30, "SHA-1", 6, "123456", 1, -1));
	}

	@Test
	void createsSSLContextFromKeystore(@TempDir File dir) throws Exception {
		String keystore = new File(dir, "test.p12").getPath();
		// Uses the JDK's keytool to write a PKCS12 keystore holding one EC key pair into the
		// temporary directory, discarding its output.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
			"-alias", "test", "-keyalg", "EC", "-dname", "CN=test", "-storetype", "PKCS12",
			"-keystore", keystore, "-storepass", "secret", "-keypass", "secret")
			.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// A non-zero exit means the keystore was not created.
		assertEquals(0, keytool.waitFor());
		String algorithm = KeyManagerFactory.getDefaultAlgorithm();
		assertEquals("TLS", Crypto.createSSLContext(keystore, "PKCS12", null, "secret", "secret", algorithm, null, "TLS", null).getProtocol());
		// Wrong store and key passwords surface as IOException.
		assertThrows(IOException.class, () -> Crypto.createSSLContext(keystore, "PKCS12", null, "wrong", "wrong", algorithm, null, "TLS", null));
	}

	@Test
	void signsWithHexPrivateKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair pair = generator.generateKeyPair();
		byte[] data = "message".getBytes(US_ASCII);
		// The private scalar is passed as a hex string, and the result verifies with the JDK's
		// SHA256withECDSA against the matching public key, so it is in the form that Signature
		// accepts.
		byte[] signature = Crypto.getECSignature(((ECPrivateKey)pair.getPrivate()).getS().toString(16), data);
		Signature verifier = Signature.getInstance("SHA256withECDSA");
		verifier.initVerify(pair.getPublic());
		verifier.update(data);
		assertTrue(verifier.verify(signature));
	}

	@Test
	void stripsSignBytesFromDerSignature() throws IOException {
		// Builds a DER SEQUENCE (0x30, length 0x45 = 69 = 35 + 34) of two INTEGERs: r with length
		// 0x21 = 33, which is a 0x00 byte then 32 bytes of 0x81, and s with length 0x20 = 32 bytes
		// of 0x22.
		byte[] der = new byte[2 + 35 + 34];
		der[0] = 0x30; der[1] = 0x45;
		// The 0x00 is needed because 0x81 has its top bit set and would otherwise read as
		// negative.
		der[2] = 0x02; der[3] = 0x21; der[4] = 0x00; // r with a sign byte
		Arrays.fill(der, 5, 37, (byte)0x81);
		der[37] = 0x02; der[38] = 0x20;
		Arrays.fill(der, 39, 71, (byte)0x22);
		byte[] raw = Crypto.toECRawSignature(der);
		// The raw form is r then s, 32 bytes each, with the sign byte dropped.
		assertEquals(64, raw.length);
		assertArrayEquals(Arrays.copyOfRange(der, 5, 37), Arrays.copyOf(raw, 32));
		assertArrayEquals(Arrays.copyOfRange(der, 39, 71), Arrays.copyOfRange(raw, 32, 64));
		// r is one byte short, so it is padded back to 32 bytes
		byte[] shortR = new byte[2 + 33 + 34];
		// Here r has length 0x1f = 31 bytes of 0x11 and the sequence length is 0x43 = 67 = 33 +
		// 34, while s is copied unchanged from the first signature.
		shortR[0] = 0x30; shortR[1] = 0x43;
		shortR[2] = 0x02; shortR[3] = 0x1f;
		Arrays.fill(shortR, 4, 35, (byte)0x11);
		System.arraycopy(der, 37, shortR, 35, 34);
		raw = Crypto.toECRawSignature(shortR);
		assertEquals(64, raw.length);
		// The missing leading byte of r is restored as a zero.
		assertEquals(0, raw[0]);
		assertArrayEquals(Arrays.copyOfRange(shortR, 4, 35), Arrays.copyOfRange(raw, 1, 32));
		assertArrayEquals(Arrays.copyOfRange(der, 39, 71), Arrays.copyOfRange(raw, 32, 64));
	}
}
