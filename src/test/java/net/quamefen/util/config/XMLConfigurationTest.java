/*
 * Checks that XMLConfiguration, built from a path or a stream, takes the root element's name as
 * its name, attributes and text-only children as items, repeated children as string lists and
 * nested elements as sections.
 */
package net.quamefen.util.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLConfigurationTest {

	@Test
	void readsItemsAndSections(@TempDir File dir) throws IOException {
		File file = new File(dir, "server.xml");
		Files.writeString(file.toPath(), "<server port=\"8080\">\n <name>main</name>\n <host>a</host><host>b</host>\n <db><user>sa</user></db>\n</server>");
		XMLConfiguration conf = new XMLConfiguration(file.getPath());
		assertEquals("server", conf.getName());
		// port is an attribute, not a child element, yet reads like any item.
		assertEquals(8080, conf.getInt("port"));
		assertEquals("main", conf.get("name"));
		assertArrayEquals(new String[] { "a", "b" }, conf.getStrings("host"));
		assertEquals("sa", conf.getSection("db").get("user"));
	}

	@Test
	void rejectsMalformedXml() {
		// The document ends with both elements still open.
		assertThrows(IOException.class, () -> new XMLConfiguration(new ByteArrayInputStream("<server><name>".getBytes())));
	}
}
