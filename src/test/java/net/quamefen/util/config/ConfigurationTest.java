/*
 * Checks substituteVariables and the typed getters shared by Configuration, using
 * JSONConfiguration as the concrete source.
 */
package net.quamefen.util.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConfigurationTest {

	enum Mode { READ, WRITE }

	@Test
	void substitutesKnownVariablesLiterally() throws IOException {
		Configuration conf = new JSONConfiguration("{\"url\": \"${host}:${port}\", \"db\": {\"url\": \"${host}/${path}\"}}");
		// Only known names are replaced, nested sections included; ${port} stays as written, and
		// the $1 and backslash in a value are copied literally rather than read as replacement
		// syntax.
		conf.substituteVariables(Map.of("host", "db", "path", "a$1\\b"));
		assertEquals("db:${port}", conf.get("url"));
		assertEquals("db/a$1\\b", conf.getSection("db").get("url"));
	}

	@Test
	void typedGettersAndDefaults() throws IOException {
		Configuration conf = new JSONConfiguration("{\"mode\": \"read\", \"db\": {\"user\": \"sa\"}}");
		// The stored "read" maps to Mode.READ, so enum lookup ignores case.
		assertEquals(Mode.READ, conf.getEnum("mode", Mode.class));
		assertEquals(Mode.WRITE, conf.getEnum("missing", Mode.class, Mode.WRITE));
		assertEquals("none", conf.get("missing", "none"));
		assertEquals(5, conf.getInt("missing", 5));
		assertThrows(ConfigurationException.class, () -> conf.get("missing"));
		// db names a section, not an item, so get fails just as for a missing key.
		assertThrows(ConfigurationException.class, () -> conf.get("db"));
		assertTrue(conf.toString().startsWith("mode: [read]\ndb: [user: [sa]"), conf.toString());
	}
}
