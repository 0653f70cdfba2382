package net.quamefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A JSON parser. Objects become insertion-ordered {@code Map<String, Object>},
 * arrays become {@code Object[]}, numbers become Double, true and false become
 * Boolean, and null becomes null.
 */
public class JSON {

	protected final String s;
	/**
	 * The index of the next unread char. Each parse method leaves it just past what it consumed.
	 */
	protected int pos;

	protected JSON(String s) {
		this.s = s;
	}

	/**
	 * Parses the given JSON text.
	 * @throws IOException if the text is not valid JSON
	 */
	public static Object fromJSON(String json) throws IOException {
		// A parser holds position state, so each call uses a fresh one.
		JSON parser = new JSON(json);
		Object value = parser.parseValue();
		// Trailing whitespace is allowed. Any other text after the top-level value, as in "1 2",
		// is an error.
		parser.skipWhitespace();
		if (parser.pos < json.length())
			throw parser.error("unexpected text after value");
		return value;
	}

	/**
	 * Parses the JSON text read from the stream (in UTF-8), which is closed when done.
	 * @throws IOException if an I/O error occurs or the text is not valid JSON
	 */
	public static Object fromJSON(InputStream in) throws IOException {
		return fromJSON(Streams.readString(in, "UTF-8"));
	}

	protected IOException error(String message) {
		return new IOException(message + " at position " + pos);
	}

	protected void skipWhitespace() {
		// Only the four JSON whitespace chars are skipped.
		while (pos < s.length() && " \t\r\n".indexOf(s.charAt(pos)) >= 0)
			pos++;
	}

	/**
	 * Skips whitespace first so callers see the next significant char. It throws at end of text,
	 * so callers need no bounds check.
	 */
	protected char peek() throws IOException {
		skipWhitespace();
		if (pos >= s.length())
			throw error("unexpected end of text");
		return s.charAt(pos);
	}

	protected void expect(char c) throws IOException {
		if (peek() != c)
			throw error("expected '" + c + "'");
		pos++;
	}

	protected Object parseValue() throws IOException {
		char c = peek();
		if (c == '{')
			return parseObject();
		if (c == '[')
			return parseArray();
		if (c == '"')
			return parseString();
		// Only the prefix is matched. A following char such as in "truex" is left for the caller,
		// which then fails.
		if (s.startsWith("true", pos))
			return parseLiteral("true", Boolean.TRUE);
		if (s.startsWith("false", pos))
			return parseLiteral("false", Boolean.FALSE);
		if (s.startsWith("null", pos))
			return parseLiteral("null", null);
		// Any other token is tried as a number and so reports "invalid value".
		return parseNumber();
	}

	protected Object parseLiteral(String literal, Object value) {
		pos += literal.length();
		return value;
	}

	protected Map<String, Object> parseObject() throws IOException {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		expect('{');
		// The empty object is handled before the loop, which always expects at least one member.
		if (peek() == '}') {
			pos++;
			return map;
		}
		do {
			// A trailing comma, as in {"a":1,}, fails here because '}' is not a quote.
			if (peek() != '"')
				throw error("expected a member name");
			String name = parseString();
			expect(':');
			// A duplicate name replaces the earlier value but keeps its original position in the
			// map.
			map.put(name, parseValue());
		} while (next('}'));
		return map;
	}

	protected Object[] parseArray() throws IOException {
		List<Object> list = new ArrayList<Object>();
		expect('[');
		if (peek() == ']') {
			pos++;
			return list.toArray();
		}
		do {
			// A trailing comma, as in [1,], fails because ']' is parsed as an invalid number.
			list.add(parseValue());
		} while (next(']'));
		return list.toArray();
	}

	/** Reads a ',' (returning true) or the closing char (returning false). */
	protected boolean next(char close) throws IOException {
		char c = peek();
		// The char is consumed before it is checked, so an error position is one past it.
		pos++;
		if (c == ',')
			return true;
		if (c != close)
			throw error("expected ',' or '" + close + "'");
		return false;
	}

	protected String parseString() throws IOException {
		StringBuilder sb = new StringBuilder();
		// Callers have already checked that this char is '"'.
		pos++; // opening quote
		while (true) {
			if (pos >= s.length())
				throw error("unterminated string");
			char c = s.charAt(pos++);
			if (c == '"')
				return sb.toString();
			// JSON forbids raw chars below U+0020 inside strings; they must be escaped.
			if (c < 0x20)
				throw error("control character in string");
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			if (pos >= s.length())
				throw error("unterminated string");
			char e = s.charAt(pos++);
			// Each escape letter maps to the char at the same index in the second string, e.g. 'n'
			// at index 5 gives '\n'.
			int i = "\"\\/bfnrt".indexOf(e);
			if (i >= 0) {
				sb.append("\"\\/\b\f\n\r\t".charAt(i));
			} else if (e == 'u' && pos + 4 <= s.length()) {
				try {
					sb.append((char)Integer.parseInt(s.substring(pos, pos + 4), 16));
				} catch (NumberFormatException nfe) {
					throw error("invalid unicode escape");
				}
				pos += 4;
			} else {
				throw error("invalid escape");
			}
		}
	}

	protected Double parseNumber() throws IOException {
		int start = pos;
		// Takes the longest run of number chars, then checks it against the JSON number grammar,
		// so "01", "1." and "+1" are rejected.
		while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0)
			pos++;
		String number = s.substring(start, pos);
		if (!number.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?"))
			throw error("invalid value");
		// Every number becomes a Double, so integers above 2^53 lose precision.
		return Double.valueOf(number);
	}
}
