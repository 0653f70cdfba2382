package net.quamefen.util;

import java.io.UnsupportedEncodingException;

/**
 * Base64 utility methods.
 *
 */
public class Base64 {

    // encoding/decoding tables
    protected static final byte[] ENCODE;
    protected static final byte[] DECODE;
    protected static final byte[] ENCODE_URL;
    protected static final byte[] DECODE_URL;

    // static constructor to compute encoding/decoding tables
    static {
        byte[][] tables = createLookupTables("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
        ENCODE = tables[0]; DECODE = tables[1];
        tables = createLookupTables("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_");
        ENCODE_URL = tables[0]; DECODE_URL = tables[1];
    }

    // helper method for creating the encoding/decoding tables
    public static byte[][] createLookupTables(String table) {
        // 256 decode slots cover every value of a byte. Unused slots hold -1, which isValid treats
        // as an illegal symbol.
        byte[] enc = new byte[table.length()], dec = new byte[256];
        for (int i = 0; i < dec.length; i++) dec[i] = -1;
        for (int i = 0; i < enc.length; i++) {
            enc[i] = (byte)table.charAt(i);
            // The character is used directly as an index, so table characters must be below 128 to
            // avoid a negative byte index.
            dec[enc[i]] = (byte)i;
        }
        return new byte[][] { enc, dec };
    }

    /** Encodes the specified byte array to Base64 format. */
    public static byte[] encode(byte[] b, byte[] lookup) {
        // Input is handled in 3-byte groups that become 4 symbols. For example, 5 bytes give
        // full=3 and rem=2, so the output is 8 symbols.
        int full = b.length / 3 * 3;
        int rem = b.length - full;
        byte[] out = new byte[(b.length + 2) / 3 * 4];
        int i = 0, j = 0;
        while (i < full) {
            int t = ((b[i++] & 0xFF) << 16) | ((b[i++] & 0xFF) << 8) |
                     (b[i++] & 0xFF);
            out[j++] = lookup[t >> 18];
            out[j++] = lookup[(t >> 12) & 0x3F];
            out[j++] = lookup[(t >> 6) & 0x3F];
            out[j++] = lookup[t & 0x3F];
        }
        if (rem > 0) {
            // A partial group is padded with zero bits. One leftover byte yields "xx==" and two
            // yield "xxx=".
            int t = ((b[i++] & 0xFF) << 16) | (rem == 1 ? 0 : ((b[i] & 0xFF) << 8));
            out[j++] = lookup[t >> 18];
            out[j++] = lookup[(t >> 12) & 0x3F];
            out[j++] = rem == 1 ? (byte)'=' : lookup[(t >> 6) & 0x3F];
            out[j++] = '=';
        }
        return out;
    }

    /** Decodes the specified byte array from Base64 format. */
    public static byte[] decode(byte[] b, byte[] lookup) {
        int pad = 0;
        for (int i = b.length - 1; i >= 0 && b[i] == '='; i--) pad++;
        int full = (b.length - pad) / 4 * 4;
        // Each pad character removes one output byte. For example, 8 symbols with 2 pads decode to
        // 6-2=4 bytes.
        byte[] out = new byte[b.length / 4 * 3 - pad];
        int i = 0, j = 0;
        while (i < full) {
            // Input must be pre-validated for bytes without a table entry. Their -1 value would
            // sign-extend through the shifts, and bytes of 128 or more would index the table with
            // a negative number.
            int t = (lookup[b[i++]] << 18) | (lookup[b[i++]] << 12)
                | (lookup[b[i++]] << 6) | lookup[b[i++]];
            out[j++] = (byte)(t >> 16);
            out[j++] = (byte)(t >> 8);
            out[j++] = (byte)(t);
        }
        if (pad > 0) {
            // Only the symbols that carry data are read. With pad 2, the third symbol is '=' and
            // is skipped.
            int t = (lookup[b[i++]] << 18) | (lookup[b[i++]] << 12)
                | (pad == 1 ? lookup[b[i]] << 6 : 0);
            out[j++] = (byte)(t >> 16);
            if (pad == 1) out[j] = (byte)(t >> 8);
        }
        return out;
    }

    /** Checks if the specified byte array contains valid Base64 encoded bytes. */
    public static boolean isValid(byte[] b, byte[] lookup) {
        int len = b.length;
        if (len % 4 != 0)
            return false;
        for (int i = 0; i < len; i++) {
            // A byte with no table entry may appear only in the last two positions, must be '=',
            // and the final byte must also be '='. For example, "ab=c" is rejected.
            if (lookup[b[i] & 0xFF] < 0 && (i < len - 2 || b[i] != '=' || b[len - 1] != '='))
                return false;
        }
        return true;
    }

    /** Encodes the specified byte array to regular base64 format. */
    public static byte[] encode(byte[] b) {
        return encode(b, ENCODE);
    }

    /** Encodes the specified byte array to url-safe base64 format. */
    public static byte[] encodeUrl(byte[] b) {
        return encode(b, ENCODE_URL);
    }

    /** Decodes the specified byte array from (regular) base64 format. */
    public static byte[] decode(byte[] b) {
        return decode(b, DECODE);
    }

    /** Decodes the specified byte array from url-safe base64 format. */
    public static byte[] decodeUrl(byte[] b) {
        return decode(b, DECODE_URL);
    }

    /** Checks if the specified byte array contains valid base64 bytes. */
    public static boolean isValid(byte[] b) {
        return isValid(b, DECODE);
    }

    /** Checks if the specified byte array contains valid base64url bytes. */
    public static boolean isValidUrl(byte[] b) {
        return isValid(b, DECODE_URL);
    }

    /** Decodes the specified string from (regular) base64 format. */
    public static byte[] decode(String s, boolean validate) {
        return decode(Strings.getASCIIBytes(s), validate);
    }

    /** Decodes the specified string from url-safe base64 format. */
    public static byte[] decodeUrl(String s, boolean validate) {
        return decodeUrl(Strings.getASCIIBytes(s), validate);
    }

    /** Decodes the specified byte array from (regular) base64 format. */
    public static byte[] decode(byte[] b, boolean validate) {
        if (validate && !isValid(b))
            throw new IllegalArgumentException("invalid base64 bytes");
        return decode(b);
    }

    /** Decodes the specified byte array from url-safe base64 format. */
    public static byte[] decodeUrl(byte[] b, boolean validate) {
        if (validate && !isValidUrl(b))
            throw new IllegalArgumentException("invalid base64url bytes");
        return decodeUrl(b);
    }

    /** Encodes the contents of the specified byte array into a base64-encoded ASCII String. */
    public static String encodeString(byte[] b) {
        try {
            return new String(encode(b, ENCODE), "US-ASCII");
        } catch (UnsupportedEncodingException uee) {
            return null;
        }
    }

    /** Encodes the contents of the specified byte array into a url-base64-encoded ASCII String. */
    public static String encodeStringUrl(byte[] b) {
        try {
            return new String(encode(b, ENCODE_URL), "US-ASCII");
        } catch (UnsupportedEncodingException uee) {
            return null;
        }
    }

    /** Encodes the contents of the specified Unicode String into a base64-encoded ASCII String. */
    public static String encodeUTFString(String s) {
        try {
            return new String(encode(s.getBytes("UTF-8"), ENCODE), "US-ASCII");
        } catch (UnsupportedEncodingException uee) {
            return null;
        }
    }

    /** Encodes the contents of the specified String into a url-base64-encoded ASCII String. */
    public static String encodeUTFStringUrl(String s) {
        try {
            return new String(encode(s.getBytes("UTF-8"), ENCODE_URL), "US-ASCII");
        } catch (UnsupportedEncodingException uee) {
            return null;
        }
    }

    /**
     * Decodes the contents of an ASCII String that contains base64-encoded data
     * to the specified String representation.
     *
     * @param validate If true, will first validate the given String to ensure it
     * is base64-compliant base64 string, and throw an exception if not.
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
     * Decodes the contents of an ASCII String that contains url-base64-encoded data
     * to the specified String representation.
     *
     * @param validate If true, will first validate the given String to ensure it
     * is base64-compliant base64 string, and throw an exception if not.
     * @param charset The desired String encoding.
     * @return the decoded String.
     */
    public static String decodeStringUrl(String s, boolean validate, String charset) {
        try {
            return new String(decodeUrl(Strings.getASCIIBytes(s), validate), charset);
        } catch (UnsupportedEncodingException uee) {
            throw new IllegalArgumentException(uee);
        }
    }

    /**
     * Decodes the contents of an ASCII String that contains base-64-encoded data
     * to a Unicode String representation.
     *
     * @param validate If true, will first validate the given String to ensure it
     * is base64-compliant base64 string, and throw an exception if not.
     * @return the decoded Unicode String.
     */
    public static String decodeUTFString(String s, boolean validate) {
         return decodeString(s, validate, "UTF-8");
    }

    /**
     * Decodes the contents of an ASCII String that contains url-base-64-encoded data
     * to a Unicode String representation.
     *
     * @param validate If true, will first validate the given String to ensure it
     * is base64-compliant base64 string, and throw an exception if not.
     * @return the decoded Unicode String.
     */
    public static String decodeUTFStringUrl(String s, boolean validate) {
         return decodeStringUrl(s, validate, "UTF-8");
    }

    /**
     * Decodes the contents of an ASCII String that contains base-64-encoded data
     * to an ISO8859-1 String representation.
     *
     * @param validate If true, will first validate the given String to ensure it
     * is base64-compliant base64 string, and throw an exception if not.
     * @return the decoded ISO8859-1 (Latin-1) String.
     */
    public static String decodeString(String s, boolean validate) {
         return decodeString(s, validate, "ISO8859_1");
    }

}
