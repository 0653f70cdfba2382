/*
 * Reads DER-encoded data as a series of tag-length headers, each followed by its content. next()
 * reads a header into the shared tag and len fields, and getContent(), skipContent() or
 * parseContent() then consume exactly len bytes, so each header must be read before its content.
 * parseContent() returns a new parser over the content, which is how nested structures are read.
 */
package net.quamefen.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A basic parser of DER-encoded data. This is pretty much the smallest subset
 * of ASN.1 that one could parse.
 */
public class DERParser {
	final InputStream in;
	/**
	 * Tag and length of the last header read by next(); getContent() relies on len.
	 */
	int tag;
	long len;

	public DERParser(InputStream in) {
		this.in = in;
	}

	public DERParser(byte[] data) {
		this(new ByteArrayInputStream(data));
	}

	private int read() throws IOException {
		int b = in.read();
		if (b < 0)
			throw new IOException("unexpected end of stream");
		return b;
	}

	private int readTag() throws IOException {
		int tag = read();
		// All five low bits set marks a multi-byte tag number, which this parser rejects.
		if ((tag & 0x1f) == 0x1f)
			throw new UnsupportedOperationException("long tags are not supported yet");
		return tag;
	}

	private long readLength() throws IOException {
		long len = read();
		// Long form: the low seven bits give the number of length octets. For example, 0x82 0x01
		// 0x00 gives two octets and length 256. The limit of seven octets keeps the value positive
		// within a long.
		if ((len & 0x80) != 0) { // long format
			int octets = (int)len & 0x7f;
			if (octets > 7)
				throw new UnsupportedOperationException("length greater than 7 bytes is not supported");
			len = 0;
			for (int i = 0; i < octets; i++)
				len = (len << 8) | read();
		}
		return len;
	}

	public void next() throws IOException {
		tag = readTag();
		len = readLength();
	}

	public void next(int expectedTag) throws IOException {
		next();
		if (tag != expectedTag)
			throw new IOException("unexpected tag " + tag);
	}

	public int getTag() {
		return tag;
	}

	public long getLength() {
		return len;
	}

	public void skipContent() throws IOException {
		getContent();
	}

	public byte[] getContent() throws IOException {
		byte[] data = new byte[(int)len];
		// readNBytes can return fewer bytes when the stream ends, so a short count marks truncated
		// content.
		int read = in.readNBytes(data, 0, data.length);
		if (read < len)
			throw new IOException("unexpected end of stream (missing data)");
		return data;
	}

	public DERParser parseContent() throws IOException {
		return new DERParser(getContent());
	}
}
