/*
 * Wraps a DataSource created by reflection and a DBConnectionPool over it. Calls go configure,
 * then open, then getConnection or the runners, then close; open fails without configure, and
 * after close it can be opened again with the same settings. Every single-string configuration
 * item is kept as a DataSource attribute, and getConnection with overrides builds a separate
 * DataSource for an unpooled connection.
 */
package net.quamefen.util.db;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.sql.DataSource;

import net.quamefen.util.Containers;
import net.quamefen.util.Reflect;
import net.quamefen.util.config.Configurable;
import net.quamefen.util.config.Configuration;
import net.quamefen.util.config.ConfigurationException;

public class DBManager implements Configurable, Closeable {

	protected volatile String dataSourceClassName;
	protected volatile Map<String, ?> defaultAttributes;
	protected volatile int maxConnections;
	protected volatile long connectionTimeout;
	protected volatile DBConnectionPool pool;

	protected static DataSource createDataSource(
		String dataSourceClassName, Map<String, ?> attributes) throws SQLException {
		DataSource dataSource;
		try {
			dataSource = (DataSource)Reflect.newInstance(dataSourceClassName);
		} catch (Exception e) {
			throw new SQLException("can't create datasource " + dataSourceClassName, e);
		}
		Reflect.setProperties(dataSource, attributes);
		return dataSource;
	}

	@Override
	public void configure(Configuration conf) throws Exception {
		// All string items, dataSourceClass and the pool settings included, become attributes
		// passed to Reflect.setProperties, and user and password must be among them. Missing pool
		// settings default to 25 connections and a 10000 ms wait.
		dataSourceClassName = conf.get("dataSourceClass");
		defaultAttributes = conf.strings();
		if (!defaultAttributes.containsKey("user") ||
			!defaultAttributes.containsKey("password"))
			throw new ConfigurationException("missing user/password");
		maxConnections = conf.getInt("maxConnections", 25);
		connectionTimeout = conf.getLong("connectionTimeout", 10000); // 10 seconds
	}

	public void open() throws SQLException {
		if (dataSourceClassName == null)
			throw new IllegalStateException("DBManager is not configured");
		if (pool != null)
			throw new IllegalStateException("DBManager is already open");
		DataSource dataSource = createDataSource(dataSourceClassName, defaultAttributes);
		pool = new DBConnectionPool(dataSource, connectionTimeout, maxConnections);

		// verify we can get a connection from the pool and check it
		Connection conn = getConnection();
		try {
			if (!testConnection(conn))
				throw new SQLException("connection test failed");
		} finally {
			conn.close(); // put this connection back in the pool
		}
	}

	@Override
	public void close() {
		if (pool != null)
			pool.close();
		pool = null;
	}

	public Connection getConnection(String ... attributes) throws SQLException {
		if (defaultAttributes == null)
			throw new IllegalStateException("DBManager has not been configured");

		// prepare final attributes, including optional overrides
		Map<String, Object> finalAttributes = new LinkedHashMap<String, Object>(defaultAttributes);
		// Overrides go into a copy, leaving defaultAttributes unchanged; the connection comes
		// straight from a new DataSource and is not counted by the pool.
		Containers.putAll(finalAttributes, (Object[])attributes);

		return createDataSource(dataSourceClassName, finalAttributes).getConnection();
	}

	public Connection getConnection() throws SQLException {
		if (defaultAttributes == null)
			throw new IllegalStateException("DBManager has not been configured");
		if (pool == null)
			throw new IllegalStateException("DBManager is closed");

		try {
			return pool.getConnection();
		} catch (InterruptedException ie) {
			throw new SQLException("interrupted while getting connection", ie);
		} catch (TimeoutException te) {
			throw new SQLException("timeout while getting connection", te);
		}
	}

	public static void closeSilently(Connection conn) {
		try {
			if (conn != null)
				conn.close();
		} catch (SQLException ignore) {
		}
	}

	public static void closeSilently(Statement statement) {
		try {
			if (statement != null)
				statement.close();
		} catch (SQLException ignore) {
		}
	}

	public static boolean testConnection(Connection conn) {
		try {
			// A timeout of 0 makes isValid wait without limit; any Throwable, such as from a
			// driver lacking isValid, counts as a failed test.
			return !conn.isClosed() && conn.isValid(0);
		} catch (Throwable t) { // include AbstractMethodError/SQLFeatureNotSupportedException
			return false;
		}
	}

	public DBRunner transactionRunner() throws SQLException {
		// Bound to one pooled connection, unlike runner, which is given the manager itself.
		return new DBRunner(getConnection());
	}

	public DBRunner runner() throws SQLException {
		return new DBRunner(this);
	}
}
