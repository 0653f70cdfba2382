/*
 * Checks that JSONConfiguration turns a JSON object into items and sections: scalars become
 * strings, string arrays become string lists, nested objects and arrays of objects become
 * sections, and input it cannot hold or parse raises an exception.
 */
package net.quamefen.util.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JSONConfigurationTest {

	@Test
	void readsItemsAndSections(@TempDir File dir) throws IOException {
		File file = new File(dir, "db.json");
		Files.writeString(file.toPath(), "{\"port\": 8080, \"ratio\": 1.5, \"debug\": true, \"hosts\": [\"a\", \"b\"],\n"
			+ " \"db\": {\"user\": \"s\\u0061\"}, \"nodes\": [{\"id\": 1}, {\"id\": 2}], \"text\": \"a\\\"b\\\\c\\n\"}");
		JSONConfiguration conf = new JSONConfiguration(file);
		// The name is the file name with its .json extension dropped.
		assertEquals("db", conf.getName());
		assertEquals("8080", conf.get("port"));
		assertEquals("1.5", conf.get("ratio"));
		assertTrue(conf.getBoolean("debug"));
		assertArrayEquals(new String[] { "a", "b" }, conf.getStrings("hosts"));
		assertEquals("sa", conf.getSection("db").get("user"));
		Configuration[] nodes = conf.getSections("nodes");
		assertEquals(2, nodes.length);
		assertEquals(2, nodes[1].getInt("id"));
		assertEquals("a\"b\\c\n", conf.get("text"));
	}

	@Test
	void refusesWhatItCannotHold() {
		assertThrows(IOException.class, () -> new JSONConfiguration("[1, 2]"));
		// null is valid JSON but gives no item value, so it fails as a configuration error rather
		// than an IOException.
		assertThrows(ConfigurationException.class, () -> new JSONConfiguration("{\"a\": null}"));
		assertThrows(IOException.class, () -> new JSONConfiguration("{\"a\": [1, \"x\"]}"));
		// In turn: a missing value, an unclosed object, a leading zero, an unknown escape and text
		// after the object.
		for (String malformed : new String[] { "{\"a\": }", "{\"a\": 1", "{\"a\": 01}", "{\"a\": \"\\x\"}", "{} x" })
			assertThrows(IOException.class, () -> new JSONConfiguration(malformed), malformed);
	}
}
