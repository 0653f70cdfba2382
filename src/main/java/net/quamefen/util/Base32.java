package net.quamefen.util;

import java.io.UnsupportedEncodingException;

/**
 * Base32 utility methods.
 *
 */
public class Base32 {

    // encoding/decoding tables
    protected static final byte[] ENCODE;
    protected static final byte[] DECODE;
    protected static final byte[] ENCODE_HEX;
    protected static final byte[] DECODE_HEX;

    // static constructor to compute encoding/decoding tables
    static {
        // The table strings are indexed by symbol value, so their order defines the encoding, and
        // each one must have exactly 32 characters.
        byte[][] tables = Base64.createLookupTables("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567");
        byte[][] tablesHex = Base64.createLookupTables("0123456789ABCDEFGHIJKLMNOPQRSTUV");
        ENCODE = tables[0]; DECODE = tables[1];
        ENCODE_HEX = tablesHex[0]; DECODE_HEX = tablesHex[1];
    }

    /** Encodes the specified byte array to Base32 format. */
    public static byte[] encode(byte[] b, byte[] lookup) {
        // Input is processed in 5-byte groups that become 8 symbols. For example, 12 bytes give
        // full=10 and rem=2, so the output is 16 symbols.
        int full = b.length / 5 * 5;
        int rem = b.length - full;
        byte[] out = new byte[(b.length + 4) / 5 * 8];
        int i = 0, j = 0;
        while (i < full) {
            // The first two shifts need long operands because 40 bits do not fit in an int. The
            // lower bytes fit under bit 31, so int shifts are enough for them.
            long t = ((b[i++] & 0xFFL) << 32) | ((b[i++] & 0xFFL) << 24) |
                     ((b[i++] & 0xFF) << 16) | ((b[i++] & 0xFF) << 8) | (b[i++] & 0xFF);
            out[j++] = lookup[(int)(t >> 35)];
            out[j++] = lookup[(int)(t >> 30) & 0x1F];
            out[j++] = lookup[(int)(t >> 25) & 0x1F];
            out[j++] = lookup[(int)(t >> 20) & 0x1F];
            out[j++] = lookup[(int)(t >> 15) & 0x1F];
            out[j++] = lookup[(int)(t >> 10) & 0x1F];
            out[j++] = lookup[(int)(t >> 5) & 0x1F];
            out[j++] = lookup[(int)(t) & 0x1F];
        }
        // Symbols that carry only padding bits become '='. 1, 2, 3 or 4 leftover bytes give 6, 4,
        // 3 or 1 pad characters, and the last symbol is always '='.
        if (rem > 0) {
            long t = ((b[i++] & 0xFFL) << 32) |
                     (rem <= 1 ? 0L : ((b[i++] & 0xFFL) << 24)) |
                     (rem <= 2 ? 0 : ((b[i++] & 0xFF) << 16)) |
                     (rem <= 3 ? 0 : ((b[i] & 0xFF) << 8));
            out[j++] = lookup[(int)(t >> 35)];
            out[j++] = lookup[(int)(t >> 30) & 0x1F];
            out[j++] = rem <= 1 ? (byte)'=' : lookup[(int)(t >> 25) & 0x1F];
            out[j++] = rem <= 1 ? (byte)'=' : lookup[(int)(t >> 20) & 0x1F];
            out[j++] = rem <= 2 ? (byte)'=' : lookup[(int)(t >> 15) & 0x1F];
            out[j++] = rem <= 3 ? (byte)'=' : lookup[(int)(t >> 10) & 0x1F];
            out[j++] = rem <= 3 ? (byte)'=' : lookup[(int)(t >> 5) & 0x1F];
            out[j++] = '=';
        }
        return out;
    }

    /** Decodes the specified byte array from Base32 format. */
    public static byte[] decode(byte[] b, byte[] lookup) {
        int pad = 0;
        // Only trailing '=' characters are counted, so a '=' in the middle is passed to the lookup
        // table as data.
        for (int i = b.length - 1; i >= 0 && b[i] == '='; i--) pad++;
        int full = (b.length - pad) / 8 * 8;
        // This maps the pad count to the byte shortfall of the last group. Pad 6 gives -4 (1
        // byte), pad 4 gives -3 (2 bytes), pad 3 gives -2 (3 bytes) and pad 1 gives -1 (4 bytes).
        int rem = pad == 0 ? 0 :  (9 - pad) / 2 - 5;
        byte[] out = new byte[b.length / 8 * 5 + rem];
        int i = 0, j = 0;
        while (i < full) {
            long t = (((long)lookup[b[i++]]) << 35) | (((long)lookup[b[i++]]) << 30) |
                     (lookup[b[i++]] << 25) | (lookup[b[i++]] << 20) |
                     (lookup[b[i++]] << 15) | (lookup[b[i++]] << 10) |
                     (lookup[b[i++]] << 5) | lookup[b[i++]];
            out[j++] = (byte)(t >> 32);
            out[j++] = (byte)(t >> 24);
            out[j++] = (byte)(t >> 16);
            out[j++] = (byte)(t >> 8);
            out[j++] = (byte)(t);
        }
        if (pad > 0) {
            // Only the symbols that carry data are read. The pad thresholds match the pad counts
            // produced by encode.
            long t = (((long)lookup[b[i++]]) << 35) | (((long)lookup[b[i++]]) << 30) |
                     (pad <= 4 ? lookup[b[i++]] << 25 : 0) |
                     (pad <= 4 ? lookup[b[i++]] << 20 : 0) |
                     (pad <= 3 ? lookup[b[i++]] << 15 : 0) |
                     (pad <= 1 ? lookup[b[i++]] << 10 : 0) |
                     (pad <= 1 ? lookup[b[i]] << 5 : 0);
            out[j++] = (byte)(t >> 32);
            if (pad <= 4) out[j++] = (byte)(t >> 24);
            if (pad <= 3) out[j++] = (byte)(t >> 16);
            if (pad <= 1) out[j] = (byte)(t >> 8);
        }
        return out;
    }

    /** Checks if the specified byte array contains valid Base32 encoded bytes. */
    public static boolean isValid(byte[] b, byte[] lookup) {
        int len = b.length;
        if (len % 8 != 0)
            return false;
        int pad = 0;
        for (int i = b.length - 1; i >= 0 && b[i] == '='; i--) pad++;
        // These are the only pad lengths encode can produce. For example, pad 2 or 5 cannot come
        // from any whole number of bytes.
        if (pad != 0 && pad != 1 && pad != 3 && pad != 4 && pad != 6)
            return false;
        for (int i = 0; i < len; i++) {
            // A byte with no table entry is allowed only if it is a '=' inside the trailing pad
            // run.
            if (lookup[b[i] & 0xFF] < 0 && (i < len - pad || b[i] != '='))
                return false;
        }
        return true;
    }
    
    /** Encodes the specified byte array to base32 format. */
    public static byte[] encode(byte[] b) {
        return encode(b, ENCODE);
    }

    /** Encodes the specified byte array to hex-base32 format. */
    public static byte[] encodeHex(byte[] b) {
        return encode(b, ENCODE_HEX);
    }

    /** Decodes the specified byte array from base32 format. */
    public static byte[] decode(byte[] b) {
        return decode(b, DECODE);
    }

    /** Decodes the specified byte array from hex-base32 format. */
    public static byte[] decodeHex(byte[] b) {
        return decode(b, DECODE_HEX);
    }

    /** Checks if the specified byte array contains valid base32 bytes. */
    public static boolean isValid(byte[] b) {
        return isValid(b, DECODE);
    }

    /** Checks if the specified byte array contains valid hex-base32 bytes. */
    public static boolean isValidHex(byte[] b) {
        return isValid(b, DECODE_HEX);
    }

    /** Decodes the specified string from base32 format. */
    public static byte[] decode(String s, boolean validate) {
        return decode(Strings.getASCIIBytes(s), validate);
    }

    /** Decodes the specified byte array from base32 format. */
    public static byte[] decode(byte[] b, boolean validate) {
        if (validate && !isValid(b))
            throw new IllegalArgumentException("invalid base32 bytes");
        return decode(b);
    }

    /** Decodes the specified string from hex-base32 format. */
    public static byte[] decodeHex(String s, boolean validate) {
        return decodeHex(Strings.getASCIIBytes(s), validate);
    }

    /** Decodes the specified byte array from hex-base32 format. */
    public static byte[] decodeHex(byte[] b, boolean validate) {
        if (validate && !isValidHex(b))
            throw new IllegalArgumentException("invalid base32 bytes");
        return decodeHex(b);
    }

    /** Encodes the contents of the specified byte array into a base32-encoded ASCII String. */
    public static String encodeString(byte[] b) {
        try {
            return new String(encode(b, ENCODE), "US-ASCII");
        } catch (UnsupportedEncodingException uee) {
            return null;
        }
    }

    /**
     * Decodes the contents of an ASCII String that contains based32-encoded data
     * to the specified String representation.
     *
     * @param validate If true, will first validate the given String to ensure it
     * is base32-compliant base32 string, and throw an exception if not.
     * @param charset The desired String encoding.
     * @return the decoded String.
     */
    public static String decodeString(String s, boolean validate, String charset) {
        try {
            return new String(decode(Strings.getASCIIBytes(s), validate), charset);
        } catch (UnsupportedEncodingException uee) {
            throw new IllegalArgumentException(uee);
        }
    }

    /**
     * Decodes the contents of an ASCII String that contains based32-encoded data
     * to an ISO8859-1 String representation.
     *
     * @param validate If true, will first validate the given String to ensure it
     * is base32-compliant base32 string, and throw an exception if not.
     * @return the decoded ISO8859-1 (Latin-1) String.
     */
    public static String decodeString(String s, boolean validate) {
        return decodeString(s, validate, "ISO8859_1");
    }
 
}
