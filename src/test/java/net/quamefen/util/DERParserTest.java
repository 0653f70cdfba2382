/*
 * Checks that DERParser walks DER-encoded elements: next(tag) reads a header and demands that tag,
 * getLength and getContent expose the body, and parseContent gives a parser over the body for
 * nested elements. It also checks that a body arriving in several stream reads is joined, and that
 * a wrong tag or a cut-short body raises IOException.
 */
package net.quamefen.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DERParserTest {

	// SEQUENCE { INTEGER 5, INTEGER of 300 bytes }, both lengths in long form
	private static final byte[] BIG = new byte[300];
	/**
	 * 0x82 means two length bytes follow, so 0x0133 = 307 for the sequence and 0x012c = 300 for
	 * the second integer; 3 + 4 + 300 = 307, and 4 + 307 = 311 fills the buffer exactly.
	 */
	private static final byte[] DER = ByteBuffer.allocate(311)
		.put(new byte[] { 0x30, (byte)0x82, 0x01, 0x33, 0x02, 0x01, 0x05, 0x02, (byte)0x82, 0x01, 0x2c })
		.put(BIG).array();

	@Test
	void readsNestedElements() throws IOException {
		DERParser p = new DERParser(DER);
		p.next(0x30);
		assertEquals(307, p.getLength());
		DERParser sequence = p.parseContent();
		sequence.next(0x02);
		assertArrayEquals(new byte[] { 5 }, sequence.getContent());
		sequence.next(0x02);
		assertEquals(300, sequence.getLength());
		assertArrayEquals(BIG, sequence.getContent());
		// a stream may hand the content over in more than one read
		DERParser split = new DERParser(new SequenceInputStream(new ByteArrayInputStream(DER, 0, 100), new ByteArrayInputStream(DER, 100, 211)));
		split.next(0x30);
		assertArrayEquals(Arrays.copyOfRange(DER, 4, 311), split.getContent());
	}

	@Test
	void rejectsWrongTagAndTruncatedInput() {
		assertThrows(IOException.class, () -> new DERParser(DER).next(0x02));
		// Twenty bytes keep a header claiming 307 content bytes while only 16 remain.
		DERParser truncated = new DERParser(Arrays.copyOf(DER, 20));
		assertThrows(IOException.class, () -> {
			truncated.next(0x30);
			truncated.getContent();
		});
	}
}
