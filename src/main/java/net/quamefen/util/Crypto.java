package net.quamefen.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A collection of useful Cryptography-related functions.
 */
public class Crypto {

	/**
	 * Calculates a hash of the given type for the given buffer, in the form of a
	 * byte array.
	 * @param buf the buffer to hash
	 * @param off offset in the buffer to start from
	 * @param len number of bytes to hash
	 * @return the hashed byte array
	 */
	public static byte[] hash(String algorithm, byte[] buf, int off, int len) {
		try {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			digest.update(buf, off, len);
			return digest.digest();
		} catch (NoSuchAlgorithmException nsae) {
			// A missing algorithm is unchecked here, so callers need no throws clause.
			throw new RuntimeException(nsae);
		}
	}

	/**
	 * Calculates a hash of the given type for the given buffers, in the form of
	 * a byte array.
	 * @param bufs the buffers to hash
	 * @return the hashed byte array
	 */
	public static byte[] hash(String algorithm, byte[]... bufs) {
		try {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			// Buffers are digested as if concatenated. With no buffers, this is the digest of
			// empty input.
			for (byte[] buf : bufs)
				digest.update(buf);
			return digest.digest();
		} catch (NoSuchAlgorithmException nsae) {
			throw new RuntimeException(nsae);
		}
	}

	/**
	 * Calculates a hash of the given type for the given string, in the form of
	 * a hex string.
	 * @param s the input string
	 * @param charset the charset name with which to convert the input string to
	 *            a byte array
	 * @return the hashed hex-string
	 * @throws UnsupportedEncodingException if the charset is not supported
	 */
	public static String hash(String algorithm, String s, String charset) throws UnsupportedEncodingException {
		byte[] buf = s.getBytes(charset);
		// The hex output is forced to lowercase.
		return Strings.toHexRawString(hash(algorithm, buf)).toLowerCase();
	}

	/**
	 * Calculates a hash of the given type for the given string, in the form of
	 * a hex string, using ISO-8859-1 as the charset.
	 * @param s the input string
	 * @return the hashed hex-string
	 */
	public static String hash(String algorithm, String s) {
		try {
			// ISO8859_1 is an alias of ISO-8859-1, which every Java platform supports. This null
			// return happens only if that lookup fails.
			return hash(algorithm, s, "ISO8859_1");
		} catch (UnsupportedEncodingException uee) {
			return null;
		}
	}

	/**
	 * Calculates a hash of the given type for the content read from the given
	 * stream, in the form of a byte array. The stream is closed at the end of
	 * the operation.
	 * @param in the stream to hash
	 * @return the hashed byte array
	 * @throws IOException if an I/O error occurs while reading the stream
	 */
	public static byte[] hash(String algorithm, InputStream in) throws IOException {
		// Input is digested in chunks of up to 8192 bytes. Memory use does not depend on stream
		// length.
		byte[] buf = new byte[8192];
		try {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			BufferedInputStream bin = new BufferedInputStream(in);
			for (int len; (len = bin.read(buf)) != -1;)
				digest.update(buf, 0, len);
			return digest.digest();
		} catch (NoSuchAlgorithmException nsae) {
			throw new RuntimeException(nsae);
		} finally {
			// The caller's stream is closed on every path, including a missing algorithm.
			in.close();
		}
	}

	/**
	 * Returns the block size for a given algorithm. It is used by the
	 * {@link #hmac(String, byte[], byte[])} method. If you need to use a hash
	 * algorithm not supported here, explicitly provide the block size to
	 * {@link #hmac(String, int, byte[], byte[])}.
	 * @param algo the algorithm
	 * @return the block size
	 */
	public static int getBlockSize(String algo) {
		// Block sizes in bytes: 512-bit hashes give 64, 1024-bit hashes give 128.
		if ("MD5".equals(algo) || "SHA-0".equals(algo) || "SHA-1".equals(algo) || "SHA-224".equals(algo) || "SHA-256".equals(algo))
			return 512 / 8;
		if ("SHA-384".equals(algo) || "SHA-512".equals(algo) || "SHA-512/224".equals(algo) || "SHA-512/256".equals(algo))
			return 1024 / 8;
		// SHA3 block size is the sponge rate, (1600 - 2 × output bits) / 8. SHA3-256 gives (1600 -
		// 512) / 8 = 136 bytes.
		if ("SHA3-224".equals(algo))
			return (1600 - 2 * 224) / 8;
		if ("SHA3-256".equals(algo))
			return (1600 - 2 * 256) / 8;
		if ("SHA3-384".equals(algo))
			return (1600 - 2 * 384) / 8;
		if ("SHA3-512".equals(algo))
			return (1600 - 2 * 512) / 8;
		// Unlisted names fail here, even if MessageDigest supports them. Use the overload that
		// takes an explicit block size instead.
		throw new IllegalArgumentException("block size for " + algo + " is unknown");
	}

	/**
	 * Calculates an HMAC (Hash Message Authentication Code) using any hash
	 * algorithm.
	 * @param algorithm the algorithm
	 * @param key the key
	 * @param data the data to hash
	 * @return the HMAC
	 * @see #hmac(String, int, byte[], byte[])
	 */
	public static byte[] hmac(String algorithm, byte[] key, byte[] data) {
		return hmac(algorithm, getBlockSize(algorithm), key, data);
	}

	/**
	 * Calculates an HMAC (Hash Message Authentication Code) using any hash
	 * algorithm.
	 * @param algorithm the algorithm
	 * @param blockSize the algorithm block size (in bytes)
	 * @param key the key
	 * @param data the data to hash
	 * @return the HMAC
	 * @see #hmac(String, byte[], byte[])
	 */
	public static byte[] hmac(String algorithm, int blockSize, byte[] key, byte[] data) {
		// Order matters: a long key is first hashed to the digest length, then zero-padded to the
		// block size. For SHA-1, a 100-byte key becomes 20 bytes, then 64.
		if (key.length > blockSize)
			key = hash(algorithm, key);
		if (key.length < blockSize)
			key = Arrays.copyOf(key, blockSize);
		byte[] kipad = new byte[blockSize];
		byte[] kopad = new byte[blockSize];
		for (int i = 0; i < blockSize; i++) {
			// 0x36 and 0x5c are the HMAC inner and outer pad bytes. Both pads are derived from the
			// same padded key.
			kipad[i] = (byte)(key[i] ^ 0x36);
			kopad[i] = (byte)(key[i] ^ 0x5c);
		}
		// The result is H(kopad || H(kipad || data)). The varargs hash feeds its buffers in order.
		return hash(algorithm, kopad, hash(algorithm, kipad, data));
	}

	/**
	 * Calculates an HOTP (HMAC-based One-Time Password) value over the given data.
	 * @param secret the shared secret
	 * @param data the data to authenticate
	 * @param algo the HMAC algorithm to use (either SHA-1, SHA-256 or SHA-512)
	 * @param digits the number of digits in the generated value
	 * @param radix the radix to display the result in (e.g. 16, 36)
	 * @param truncationOffset the offset into the MAC result to begin
	 *            truncation. If this value is negative, then a dynamic
	 *            truncation is performed (using the lower 4 bits of the MAC).
	 * @return the HOTP string
	 */
	public static String hotp(byte[] secret, byte[] data, String algo, int digits, int radix, int truncationOffset) {
		// The MAC length follows the algorithm: 20 bytes for SHA-1, 32 for SHA-256, 64 for
		// SHA-512. A fixed truncationOffset must leave four bytes after it.
		byte[] hash = hmac(algo, secret, data);
		if (truncationOffset < 0)
			truncationOffset = hash[hash.length - 1] & 0xf; // dynamic truncation
		// Masking off the top bit keeps the value in 0..2,147,483,647. The result is never
		// negative, so Integer.toString never adds a minus sign.
		int value = (int)Utils.getU32(hash, truncationOffset, false) & 0x7fffffff;
		// compute radix^digits, or 0 if it exceeds the int range
		long max = 1;
		// max holds at most Integer.MAX_VALUE before each multiply, so with radix up to 36 the
		// long product cannot overflow. For 6 digits in radix 10, max becomes 1,000,000. For 10
		// decimal digits, 10^10 exceeds the int range and max becomes 0. 36^6 = 2,176,782,336 is
		// also too large.
		for (int i = 0; i < digits && max != 0; i++) {
			max *= radix;
			if (max > Integer.MAX_VALUE)
				max = 0;
		}
		// When max is 0, the full 31-bit value is kept. The output can then be shorter or longer
		// than the digit count only through padding.
		if (max > 0)
			value %= (int)max;
		String otp = Integer.toString(value, radix);
		// Left-pads with zeros, so 6 digits turns 1234 into "001234".
		return Strings.padZeros(otp, digits);
	}

	/**
	 * Calculates an HOTP (HMAC-based One-Time Password) value.
	 * @param secret the shared secret
	 * @param movingFactor the counter/time value
	 * @param algo the HMAC algorithm to use (either SHA-1, SHA-256 or SHA-512)
	 * @param digits the number of digits in the generated value
	 * @param radix the radix to display the result in (e.g. 16, 36)
	 * @param truncationOffset the offset into the MAC result to begin
	 *            truncation. If this value is negative, then a dynamic
	 *            truncation is performed (using the lower 4 bits of the MAC).
	 * @return the HOTP string
	 */
	public static String hotp(byte[] secret, long movingFactor, byte[] extraData, String algo, int digits, int radix, int truncationOffset) {
		int extra = (extraData == null) ? 0 : extraData.length;
		// The layout is any extra bytes followed by eight moving-factor bytes. With null or empty
		// extra data, the input is exactly eight bytes.
		byte[] data = new byte[extra + 8];
		if (extra > 0)
			System.arraycopy(extraData, 0, data, 0, extraData.length);
		Utils.getBytes(movingFactor, false, data, extra, 8);
		return hotp(secret, data, algo, digits, radix, truncationOffset);
	}

	/**
	 * Calculates an HOTP (HMAC-based One-Time Password) value.
	 * @param secret the shared secret
	 * @param movingFactor the counter/time value
	 * @param algo the HMAC algorithm to use (either SHA-1, SHA-256 or SHA-512)
	 * @param digits the number of digits in the generated code
	 * @param radix the radix to display the result in (e.g. 16, 36)
	 * @param truncationOffset the offset into the MAC result to begin
	 *            truncation. If this value is negative, then a dynamic
	 *            truncation is performed (using the lower 4 bits of the MAC).
	 * @return the HOTP string
	 */
	public static String hotp(byte[] secret, long movingFactor, String algo, int digits, int radix, int truncationOffset) {
		return hotp(secret, movingFactor, null, algo, digits, radix, truncationOffset);
	}

	/**
	 * Calculates an HOTP (HMAC-based One-Time Password) value.
	 * @param secret the shared secret
	 * @param movingFactor the counter/time value
	 * @param algo the HMAC algorithm to use (either SHA-1, SHA-256 or SHA-512)
	 * @param digits the number of digits in the generated value
	 * @return the HOTP value
	 */
	public static String hotp(byte[] secret, long movingFactor, String algo, int digits) {
		return hotp(secret, movingFactor, algo, digits, 10, -1);
	}

	/**
	 * Calculates an HOTP (HMAC-based One-Time Password) value (defaults to SHA-1).
	 * @param secret the shared secret
	 * @param movingFactor the counter/time value
	 * @param digits the number of digits in the generated value
	 * @return the HOTP value
	 */
	public static String hotp(byte[] secret, long movingFactor, int digits) {
		return hotp(secret, movingFactor, "SHA-1", digits);
	}

	/**
	 * Calculates a TOTP (Time-based One-Time Password) value.
	 * @param secret the shared secret
	 * @param timestamp the timestamp for which to calculate the TOTP value
	 * @param step the time step (in seconds)
	 * @param algo the HMAC algorithm to use (either SHA-1, SHA-256 or SHA-512)
	 * @param digits the number of digits in the generated value
	 * @return the TOTP string value
	 */
	public static String totp(byte[] secret, long timestamp, int step, String algo, int digits) {
		// Milliseconds become seconds, then whole steps. A timestamp of 59,000 ms with a 30 s step
		// gives counter 1. A step of 0 throws ArithmeticException.
		return hotp(secret, (timestamp / 1000) / step, algo, digits, 10, -1);
	}

	/**
	 * Calculates a TOTP (Time-based One-Time Password) value (defaults to SHA-1).
	 * @param secret the shared secret
	 * @param timestamp the timestamp for which to calculate the TOTP value
	 * @param step the time step (in seconds)
	 * @param digits the number of digits in the generated value
	 * @return the TOTP string value
	 */
	public static String totp(byte[] secret, long timestamp, int step, int digits) {
		return totp(secret, timestamp, step, "SHA-1", digits);
	}

	/**
	 * Calculates a TOTP (Time-based One-Time Password) value (defaults to SHA-1
	 * and to the current time).
	 * @param secret the shared secret
	 * @param step the time step (in seconds)
	 * @param digits the number of digits in the generated value
	 * @return the TOTP string value
	 */
	public static String totp(byte[] secret, int step, int digits) {
		return totp(secret, System.currentTimeMillis(), step, "SHA-1", digits);
	}

	/**
	 * Validates a TOTP (Time-based One-Time Password) value. The value is
	 * checked against several time steps before and after the current time.
	 * @param secret the shared secret
	 * @param step the time step (in seconds)
	 * @param algo the HMAC algorithm to use (either SHA-1, SHA-256 or SHA-512)
	 * @param digits the number of digits in the generated value
	 * @param value the value to validate
	 * @param rangeStart limit the search to this many steps before the current
	 *            time
	 * @param rangeEnd limit the search to this many steps after the current time
	 * @return the step delta if the value is valid, null otherwise
	 */
	public static Integer validateTotp(byte[] secret, int step, String algo, int digits, String value, int rangeStart, int rangeEnd) {
		if (rangeStart > rangeEnd)
			throw new IllegalArgumentException("range start is greater than range end");
		// Read once so every candidate step is measured from the same instant.
		long now = System.currentTimeMillis();
		// loop on values, alternating between growing negative (0, -1, -2, ...) and positive (1, 2, 3, ...)
		for (int n = 0, periods = 1 + (2 * Math.max(Math.abs(rangeStart), Math.abs(rangeEnd))); n < periods; n++) {
			// Maps n = 0, 1, 2, 3, 4 to 0, -1, 1, -2, 2. The nearest steps are tried first, so the
			// smallest matching delta is returned.
			int i = (n >>> 1) ^ -(n & 1); // zigzag decoding
			// Comparison is exact and case-sensitive on the generated string.
			if (i >= rangeStart && i <= rangeEnd && totp(secret, now + (i * step * 1000L), step, algo, digits).equals(value))
				return i;
		}
		return null;
	}

	/**
	 * Calculates a hash of type MD5 for the given buffer, in the form of a byte
	 * array.
	 * @param buf the buffer to hash
	 * @param off offset in the buffer to start from
	 * @param len number of bytes to hash
	 * @return the hashed byte array
	 */
	public static byte[] md5(byte[] buf, int off, int len) {
		return hash("MD5", buf, off, len);
	}

	/**
	 * Calculates a hash of type MD5 for the given buffers, in the form of
	 * a byte array.
	 * @param bufs the buffers to hash
	 * @return the hashed byte array
	 */
	public static byte[] md5(byte[]... bufs) {
		return hash("MD5", bufs);
	}

	/**
	 * Calculates a hash of type MD5 for the given string, in the form of a hex
	 * string.
	 * @param s the input string
	 * @param charset the charset name with which to convert the input string to
	 *            a byte array
	 * @return the hashed hex-string
	 * @throws UnsupportedEncodingException if the charset is not supported
	 */
	public static String md5(String s, String charset) throws UnsupportedEncodingException {
		return hash("MD5", s, charset);
	}

	/**
	 * Calculates a hash of type MD5 for the given string, in the form of a hex
	 * string, using ISO-8859-1 as the charset.
	 * @param s the input string
	 * @return the hashed hex-string
	 */
	public static String md5(String s) {
		return hash("MD5", s);
	}

	/**
	 * Calculates a hash of type MD5 for the content read from the given stream,
	 * in the form of a byte array. The stream is closed at the end of the
	 * operation.
	 * @param in the stream to hash
	 * @return the hashed byte array
	 * @throws IOException if an I/O error occurs while reading the stream
	 */
	public static byte[] md5(InputStream in) throws IOException {
		return hash("MD5", in);
	}

	/**
	 * Calculates an HMAC (Hash Message Authentication Code) using the MD5 hash
	 * function.
	 * @param key the key
	 * @param data the data to hash
	 * @return the HMAC
	 */
	public static byte[] hmacMD5(byte[] key, byte[] data) {
		return hmac("MD5", key, data);
	}

	/**
	 * Calculates a hash of type SHA-1 for the given buffer, in the form of a
	 * byte array.
	 * @param buf the buffer to hash
	 * @param off offset in the buffer to start from
	 * @param len number of bytes to hash
	 * @return the hashed byte array
	 */
	public static byte[] sha1(byte[] buf, int off, int len) {
		return hash("SHA-1", buf, off, len);
	}

	/**
	 * Calculates a hash of type SHA-1 for the given buffers, in the form of
	 * a byte array.
	 * @param bufs the buffers to hash
	 * @return the hashed byte array
	 */
	public static byte[] sha1(byte[]... bufs) {
		return hash("SHA-1", bufs);
	}

	/**
	 * Calculates a hash of type SHA-1 for the given string, in the form of a
	 * hex string.
	 * @param s the input string
	 * @param charset the charset name with which to convert the input string to
	 *            a byte array
	 * @return the hashed hex-string
	 * @throws UnsupportedEncodingException if the charset is not supported
	 */
	public static String sha1(String s, String charset) throws UnsupportedEncodingException {
		return hash("SHA-1", s, charset);
	}

	/**
	 * Calculates a hash of type SHA-1 for the given string, in the form of a
	 * hex string, using ISO-8859-1 as the charset.
	 * @param s the input string
	 * @return the hashed hex-string
	 */
	public static String sha1(String s) {
		return hash("SHA-1", s);
	}

	/**
	 * Calculates a hash of type SHA-1 for the content read from the given
	 * stream, in the form of a byte array. The stream is closed at the end of
	 * the operation.
	 * @param in the stream to hash
	 * @return the hashed byte array
	 * @throws IOException if an I/O error occurs while reading the stream
	 */
	public static byte[] sha1(InputStream in) throws IOException {
		return hash("SHA-1", in);
	}

	/**
	 * Calculates an HMAC (Hash Message Authentication Code) using the SHA-1
	 * hash function.
	 * @param key the key
	 * @param data the data to hash
	 * @return the HMAC
	 */
	public static byte[] hmacSHA1(byte[] key, byte[] data) {
		return hmac("SHA-1", key, data);
	}

	/**
	 * Calculates a hash of type SHA-256 for the given buffer, in the form of a
	 * byte array.
	 * @param buf the buffer to hash
	 * @param off offset in the buffer to start from
	 * @param len number of bytes to hash
	 * @return the hashed byte array
	 */
	public static byte[] sha256(byte[] buf, int off, int len) {
		return hash("SHA-256", buf, off, len);
	}

	/**
	 * Calculates a hash of type SHA-256 for the given buffers, in the form of
	 * a byte array.
	 * @param bufs the buffers to hash
	 * @return the hashed byte array
	 */
	public static byte[] sha256(byte[]... bufs) {
		return hash("SHA-256", bufs);
	}

	/**
	 * Calculates a hash of type SHA-256 for the given string, in the form of a
	 * hex string.
	 * @param s the input string
	 * @param charset the charset name with which to convert the input string to
	 *            a byte array
	 * @return the hashed hex-string
	 * @throws UnsupportedEncodingException if the charset is not supported
	 */
	public static String sha256(String s, String charset) throws UnsupportedEncodingException {
		return hash("SHA-256", s, charset);
	}

	/**
	 * Calculates a hash of type SHA-256 for the given string, in the form of a
	 * hex string, using ISO-8859-1 as the charset.
	 * @param s the input string
	 * @return the hashed hex-string
	 */
	public static String sha256(String s) {
		return hash("SHA-256", s);
	}

	/**
	 * Calculates a hash of type SHA-256 for the content read from the given
	 * stream, in the form of a byte array. The stream is closed at the end of
	 * the operation.
	 * @param in the stream to hash
	 * @return the hashed byte array
	 * @throws IOException if an I/O error occurs while reading the stream
	 */
	public static byte[] sha256(InputStream in) throws IOException {
		return hash("SHA-256", in);
	}

	/**
	 * Calculates an HMAC (Hash Message Authentication Code) using the SHA-256
	 * hash function.
	 * @param key the key
	 * @param data the data to hash
	 * @return the HMAC
	 */
	public static byte[] hmacSHA256(byte[] key, byte[] data) {
		return hmac("SHA-256", key, data);
	}

	/**
	 * Creates an SSLContext using the specified keystore file and various other
	 * properties.
	 * @param keystore the file containing the keystore
	 * @param ksType the keystore type (see <i>KeyStore</i> classes in <i>Java
	 *            Cryptography Architecture API Specification and Reference</i>),
	 *            e.g. "PKCS12"
	 * @param ksProvider the keystore provider (see {@link java.security.Provider},
	 *            or null for default
	 * @param ksPass the keystore password
	 * @param keyPass the key password
	 * @param algorithm the {@link KeyManagerFactory} algorithm
	 * @param algoProvider the {@link KeyManagerFactory} algorithm provider name
	 *            (see {@link java.security.Provider}, or null for default
	 * @param protocol the secure socket protocol (see <i>SSLContext</i> classes
	 *            in <i>Java Cryptography Architecture API Specification and
	 *            Reference</i>)
	 * @param protoProvider the secure socket protocol provider name (see {@link
	 *            java.security.Provider}, or null for default
	 * @throws IOException if an I/O Error occurs
	 */
	public static SSLContext createSSLContext(String keystore, String ksType, String ksProvider, String ksPass, String keyPass, String algorithm, String algoProvider, String protocol, String protoProvider) throws IOException {
		// try-with-resources closes the keystore file before returning or throwing.
		try (FileInputStream in = new FileInputStream(keystore)) {
			KeyStore ks = (ksProvider == null) ? KeyStore.getInstance(ksType) : KeyStore.getInstance(ksType, ksProvider);
			ks.load(in, ksPass.toCharArray());
			KeyManagerFactory kmf = (algoProvider == null) ? KeyManagerFactory.getInstance(algorithm) : KeyManagerFactory.getInstance(algorithm, algoProvider);
			kmf.init(ks, keyPass.toCharArray());
			SSLContext sslcontext = (protoProvider == null) ? SSLContext.getInstance(protocol) : SSLContext.getInstance(protocol, protoProvider);
			// Null trust managers and a null random source make SSLContext use the platform
			// defaults. Only the key managers come from the keystore.
			sslcontext.init(kmf.getKeyManagers(), null, null);
			return sslcontext;
		} catch (Exception e) {
			// Every failure is reported as IOException with the cause attached. This covers a
			// wrong password, an unknown type or provider, and a null password.
			throw new IOException("error initializing SSLContext", e);
		}
	}

	/**
	 * Parses a hex private scalar, without a 0x prefix, as a key on the fixed curve secp256r1.
	 * Keys for other curves cannot be built here.
	 */
	public static PrivateKey toECPrivateKey(String rawHexPrivateKey) throws InvalidParameterSpecException, NoSuchAlgorithmException, InvalidKeySpecException {
		BigInteger keyValue = new BigInteger(rawHexPrivateKey, 16);

		AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
		parameters.init(new ECGenParameterSpec("secp256r1"));
		ECParameterSpec ecSpec = parameters.getParameterSpec(ECParameterSpec.class);

		ECPrivateKeySpec keySpec = new ECPrivateKeySpec(keyValue, ecSpec);
		KeyFactory kf = KeyFactory.getInstance("EC");
		return kf.generatePrivate(keySpec);
	}

	/**
	 * The returned signature is DER-encoded. Use toECRawSignature to get the concatenated r and s
	 * bytes.
	 */
	public static byte[] getECSignature(String rawHexPrivateKey, byte[] data) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException, InvalidKeyException, SignatureException {
		PrivateKey privkey = toECPrivateKey(rawHexPrivateKey);
		Signature ecdsaSign = Signature.getInstance("SHA256withECDSA");
		ecdsaSign.initSign(privkey);
		ecdsaSign.update(data);
		return ecdsaSign.sign();
	}

	/**
	 * Expects a DER SEQUENCE holding two INTEGERs, r then s. Any other tag throws IOException.
	 */
	public static byte[] toECRawSignature(byte[] derSignature) throws IOException {
		DERParser p = new DERParser(derSignature);
		p.next(0x30); // constructed sequence
		p = p.parseContent(); // contains two integers (r,s)
		p.next(0x02); // integer
		byte[] r = p.getContent();
		// DER prepends a zero byte when an integer's top bit is set, to keep it positive. Exactly
		// one such byte is dropped.
		int rpad = (r[0] == 0) ? 1 : 0;
		p.next(0x02); // integer
		byte[] s = p.getContent();
		int spad = (s[0] == 0) ? 1 : 0;

		// strip the leading zero sign octet of each integer, if present, and left-pad each with
		// zeros to the same width, at least the 32 bytes of a secp256r1 integer
		int width = Math.max(32, Math.max(r.length - rpad, s.length - spad));
		byte[] rs = new byte[2 * width];
		System.arraycopy(r, rpad, rs, width - r.length + rpad, r.length - rpad);
		System.arraycopy(s, spad, rs, 2 * width - s.length + spad, s.length - spad);
		return rs;
	}

	/** Command-line entry point for hash, HOTP and TOTP calculation. */
	public static void main(String... args) {
		try {
			Arguments arguments = new Arguments().add("algorithm", "a", "SHA-1").add("step", "s", int.class, 30).add("counter", "c", long.class, 0L).add("digits", "d", int.class, 6).add("key", "k", String.class, true).parse(args);
			// An exception with no message prints only the usage text.
			if (arguments.count() == 0)
				throw new IllegalArgumentException();

			String command = arguments.get(0);
			String algorithm = arguments.get("algorithm");

			if (command.equals("hash")) {
				// The text is hashed as ISO-8859-1 and printed as lowercase hex.
				System.out.println(hash(algorithm, arguments.get(1)));
			} else if (command.equals("hotp")) {
				long counter = arguments.get("counter");
				int digits = arguments.get("digits");
				String encodedKey = arguments.get("key");
				// The key is upper-cased before Base32 decoding, so lowercase keys are accepted.
				byte[] key = Base32.decode(encodedKey.toUpperCase(), true);
				System.out.println(hotp(key, counter, algorithm, digits));
			} else if (command.equals("totp")) {
				int step = arguments.get("step");
				int digits = arguments.get("digits");
				String encodedKey = arguments.get("key");
				byte[] key = Base32.decode(encodedKey.toUpperCase(), true);
				System.out.println(totp(key, System.currentTimeMillis(), step, algorithm, digits));
			} else {
				throw new IllegalArgumentException("invalid arguments");
			}
		} catch (IllegalArgumentException iae) {
			// Argument errors without a message skip the "Error:" line.
			if (iae.getMessage() != null)
				System.err.println("Error: " + iae.getMessage());
			System.err.println("\nUsage: java " + Crypto.class.getName() + " <command> [options...]");
			System.err.println("\nCommands:");
			System.err.println("  hash [-a algorithm] <text>\tcalculate hash of text");
			System.err.println("       algorithm\tthe hash algorithm [default: SHA-1]");
			System.err.println("       text     \tthe text to hash");
			System.err.println("  totp -k <key> [-a algorithm] [-s step] [-d digits]\tgenerate a TOTP code");
			System.err.println("       key      \tthe base-32 encoded secret key");
			System.err.println("       algorithm\tthe hash algorithm [default: SHA-1]");
			System.err.println("       step     \tthe time step in seconds [default: 30]");
			System.err.println("       digits   \tthe generated code length [default: 6]");
			System.err.println("  hotp -k <key> [-a algorithm] [-c counter] [-d digits]\tgenerate an HOTP code");
			System.err.println("       key      \tthe base-32 encoded secret key");
			System.err.println("       algorithm\tthe hash algorithm [default: SHA-1]");
			System.err.println("       counter  \tthe counter value [default: 0]");
			System.err.println("       digits   \tthe generated code length [default: 6]");
		}
	}
}
