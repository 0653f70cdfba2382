/*
 * Checks DBManager on an in-memory H2 database: connections come from a pool bounded by
 * maxConnections, are refused before open, go back to the pool on close and are closed for real
 * when the manager closes; getConnection with a property override gives a connection that does not
 * count against the limit.
 */
package net.quamefen.util.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import net.quamefen.util.config.ConfigurationException;
import net.quamefen.util.config.JSONConfiguration;

class DBManagerTest {

	static DBManager configure(String database) throws Exception {
		DBManager manager = new DBManager();
		// DB_CLOSE_DELAY=-1 keeps the H2 database alive after its last connection closes; the
		// empty password still counts as given.
		manager.configure(new JSONConfiguration("{\"dataSourceClass\": \"org.h2.jdbcx.JdbcDataSource\", \"URL\": \"jdbc:h2:mem:"
			+ database + ";DB_CLOSE_DELAY=-1\", \"user\": \"sa\", \"password\": \"\", \"maxConnections\": 2, \"connectionTimeout\": 200}"));
		return manager;
	}

	@Test
	void poolsAndBoundsConnections() throws Exception {
		DBManager manager = configure("pool");
		assertThrows(IllegalStateException.class, manager::getConnection);
		manager.open();
		Connection first = manager.getConnection();
		// unwrap exposes the pooled physical connection, letting the test see that the next
		// getConnection reuses it.
		Connection underlying = first.unwrap(Connection.class);
		first.close();
		first.close(); // a second close does nothing
		Connection second = manager.getConnection();
		assertSame(underlying, second.unwrap(Connection.class));
		Connection third = manager.getConnection();
		// second and third hold both slots allowed by maxConnections, so this request fails once
		// the wait runs out.
		assertThrows(SQLException.class, manager::getConnection);

		try (Connection unpooled = manager.getConnection("URL", "jdbc:h2:mem:other")) {
			assertEquals("jdbc:h2:mem:other", unpooled.getMetaData().getURL());
		}
		second.close();
		third.close();
		manager.close();
		assertTrue(underlying.isClosed());
	}

	@Test
	void requiresLogin() {
		DBManager manager = new DBManager();
		// Without a password key the configuration is refused.
		assertThrows(ConfigurationException.class, () -> manager.configure(new JSONConfiguration(
			"{\"dataSourceClass\": \"org.h2.jdbcx.JdbcDataSource\", \"URL\": \"jdbc:h2:mem:x\", \"user\": \"sa\"}")));
	}
}
