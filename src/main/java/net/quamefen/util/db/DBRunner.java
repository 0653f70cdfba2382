package net.quamefen.util.db;

import static net.quamefen.util.db.ResultsHandlers.ARRAY_HANDLER;
import static net.quamefen.util.db.ResultsHandlers.ARRAY_LIST_HANDLER;
import static net.quamefen.util.db.ResultsHandlers.EXISTS_HANDLER;
import static net.quamefen.util.db.ResultsHandlers.SCALAR_HANDLER;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import net.quamefen.util.Streams;
import net.quamefen.util.Strings;
import net.quamefen.util.db.ResultsHandlers.BeanListResultsHandler;
import net.quamefen.util.db.ResultsHandlers.BeanResultsHandler;

/**
 * {@code DBRunner} is a JDBC-level class that provides methods for executing
 * batch or one-shot queries and updates, in a simple consistent manner that
 * takes care of some "annoyances" of JDBC, such as using loops to populate a
 * parameterized statement, closing all database resources after use, taking
 * advantage of auto-commit whenever possible, providing transaction support
 * using an interface similar to what users of JDBC are used to, and providing
 * sane methods for loading results in objects and collections. As this is a
 * very thin class that uses no automatic query generation or mapping,
 * you need to know SQL to use it.
 *
 * <p>The {@code DBRunner} class has two modes of operation - auto-commit mode
 * and transaction mode. In auto-commit mode (by supplying a {@link DBManager}
 * to the DBRunner), connections are obtained from the manager and closed by
 * the {@code DBRunner} after each operation. In transaction mode (by supplying
 * a connection directly), all operations use that connection, and the user
 * must commit, rollback and close it. Note that in transaction mode you're
 * still more or less on your own when querying, and should usually catch and
 * rollback on SQLExceptions.
 */
public class DBRunner implements Closeable {

	/* whether we're in transaction mode, using a single user-supplied connection */
	protected final boolean transaction;
	
	/* the manager used to get connections if DBRunner is in auto-commit mode */
	protected final DBManager manager;

	/* our connection */
	protected Connection conn;

	/* number of times to try main operations before giving up on SQLExceptions */
	protected int retries = 1;

	/* batch related fields */
	protected boolean useBatch;
	protected String batchQuery;
	protected Connection batchConn;
	protected PreparedStatement batch;

	/**
	 * Constructs a new {@code DBRunner} object over a shared {@link DBManager}.
	 *
	 * @param manager the db manager used to obtain and close connections
	 */
	public DBRunner(DBManager manager) {
		this.manager = manager;
		conn = null;
		transaction = false;
	}

	/**
	 * Constructs a new {@code DBRunner} object over a single connection,
	 * setting it to <i>transaction</i> mode (and thus requiring the user to
	 * explicitly commit and rollback operations, and close the connection when
	 * done using the DBRunner).
	 *
	 * @param conn the connection used for all database operations
	 */
	public DBRunner(Connection conn) {
		manager = null;
		this.conn = conn;
		transaction = true;
		// Transaction mode never auto-commits, so every change waits for an explicit commit or
		// rollback.
		setAutoCommit(conn, false);
	}

	/**
	 * Sets the number of times main operations (queries and updates) should be
	 * attempted in case of an SQLException(s) (the default is 1).
	 *
	 * @param retries the number of times operations should be attempted in case
	 * of an exception
	 */
	public void setRetries(int retries) {
		if (retries < 1)
			throw new IllegalArgumentException("retries must be greater than 0");
		this.retries = retries;
	}

	/*
	 * Sets the AutoCommit state of a connection, ignoring any SQLException.
	 */
	protected void setAutoCommit(Connection conn, boolean autocommit) {
		try {
			conn.setAutoCommit(autocommit);
		} catch (SQLException e) {}
	}

	/**
	 * Gets a database connection, of the current mode and state (or, if the
	 * DBRunner is in auto-commit mode, obtain a new connection from the
	 * {@link DBManager} and set to auto-commit).
	 * 
	 * While you can query or update directly using this, the connection will
	 * have no retries, and none of the DBRunner's batching and
	 * transaction-handling logic.
	 *
	 * @return a DB connection
	 * @throws SQLException if there's a database error
	 */
	public Connection getConnection() throws SQLException {
		// In auto-commit mode each call gets a fresh connection from the manager, which the caller
		// must close; in transaction mode the one shared connection is returned and must not be
		// closed by callers.
		Connection conn = transaction ? this.conn : manager.getConnection();
		if (!transaction)
			setAutoCommit(conn, true);
		else if (conn == null)
			throw new SQLException("DBRunner is closed");
		return conn;
	}

	/**
	 * Commits a transaction.
	 *
	 * @throws SQLException if there's a problem with the database
	 */
	public void commit() throws SQLException {
		if (conn != null)
			conn.commit();
	}

	/**
	 * Performs a rollback operation.
	 *
	 * @throws SQLException if there's a problem with the database
	 */
	public void rollback() throws SQLException {
		if (conn != null)
			conn.rollback();
	}

	/**
	 * Closes the transaction connection, if there is one, and sets it to null.
	 */
	@Override
	public void close() {
		if (conn != null)
			DBManager.closeSilently(conn);
		conn = null;
	}

	/**
	 * Parameters bind to placeholders 1..n in order; a null is bound with setNull since setObject
	 * cannot infer a type from null.
	 */
	public void setParams(PreparedStatement statement, Object... params) throws SQLException {
		int i = 1;
		for (Object param : params)
			if (param == null)
				statement.setNull(i++, Types.NULL);
			else
				statement.setObject(i++, param);
	}

	/**
	 * Turns on batch mode: every following query or update call is queued into one batch instead
	 * of running, until execBatch or closeBatch ends it.
	 */
	public void startBatch() {
		useBatch = true;
	}
	
	/**
	 * Calling this again with the same query reuses the open batch; a different query while one is
	 * open is rejected rather than silently replacing it.
	 */
	public void createBatch(String query) throws SQLException {
		if (batch != null) {
			if (query.equals(batchQuery))
				return;
			throw new IllegalStateException("previous batch must be closed before creating a new one");
		}
		try {
			batchConn = getConnection();
			batch = batchConn.prepareStatement(query);
		}
		catch (SQLException sqle) {
			// A failure after the connection was obtained must still release it, so batch state is
			// cleared before the original exception is rethrown.
			try {
				closeBatch();
			}
			catch (SQLException sqle2) {}
			throw sqle;
		}
		batchQuery = query;
	}
	
	/**
	 * A prepared statement holds one SQL text, so every queued row must use exactly the query the
	 * batch was created with.
	 */
	public void updateBatch(String query, Object... params) throws SQLException {
		if (batch == null)
			createBatch(query);
		else if (!query.equals(batchQuery))
			throw new IllegalStateException("all queries in a batch must be identical");
		setParams(batch, params);
		batch.addBatch();
	}

	/**
	 * Started in batch mode with nothing queued yields an empty result instead of an error; the
	 * batch is closed in every case.
	 */
	public int[] execBatch() throws SQLException {
		try {
			if (batch == null)
				if (useBatch)
					return new int[0];
				else
					throw new IllegalStateException("there is no batch to execute");
			return batch.executeBatch();
		}
		finally {
			closeBatch();
		}
	}

	/**
	 * Statement and connection closes are nested so a failing statement close still releases the
	 * connection, and the fields are always reset so the runner can start a new batch afterwards.
	 */
	public void closeBatch() throws SQLException {
		try {
			try {
				if (batch != null)
					batch.close();
			}
			finally {
				// The transaction connection belongs to the user and stays open.
				if (batchConn != null && !transaction)
					batchConn.close();
			}
		}
		finally {
			useBatch = false;
			batchConn = null;
			batch = null;
			batchQuery = null;
		}
	}
	
	public void exec(Connection conn, String query, Object... params) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(query);
			setParams(ps, params);
			ps.execute();
		}
		finally {
			DBManager.closeSilently(ps);
		}	
	}
	
	/**
	 * The stream is passed on and read there; it is not closed in this method.
	 */
	public void exec(File script, String delimiter, boolean continueOnError) throws IOException, SQLException {
		exec(new FileInputStream(script.getAbsolutePath()), delimiter, continueOnError);
	}
	
	public void exec(InputStream script, String delimiter, boolean continueOnError) throws IOException, SQLException {
		String content = Streams.readString(script, "UTF-8");
		// Each piece has one trailing semicolon trimmed because many drivers reject a statement
		// ending in one.
		String[] queries = Strings.split(content, delimiter, true);
		Connection conn = getConnection();
		try {
			for (String query : queries)
				try {
					exec(conn, Strings.trimRight(query, ';'));					
				}
				catch (SQLException sqle) {
					// With continueOnError a failed statement is skipped, so in transaction mode
					// the commit below still applies the statements that did succeed.
					if (!continueOnError)
						throw sqle;
				}
			if (transaction)
				conn.commit();
		}
		catch (SQLException sqle) {
			// Rollback happens only in transaction mode; in auto-commit mode statements already
			// run stay committed.
			if (transaction)
				conn.rollback();
			throw sqle;
		}
		finally {
			if (!transaction)
				DBManager.closeSilently(conn);
		}
	}
	
	/*
	 * Runs a query or update, retrying on failure and rethrowing the first
	 * SQLException; in batch mode, the statement is added to the batch instead.
	 */
	protected Object exec(boolean update, ResultsHandler<?> handler, String query, Object... params) throws SQLException {
		// Keeps the first failure because later attempts often fail for reasons caused by the
		// first one.
		SQLException e = null;
		// retries is the total number of attempts, so the default 1 means a single try with no
		// retry.
		for (int i = retries; i > 0; i--) {
			try {
				if (useBatch) {
					updateBatch(query, params);
					// Queued statements have no row count yet, so 0 is returned; the real counts
					// come from execBatch.
					return 0;
				}
				PreparedStatement ps = null;
				Connection conn = getConnection();
				ResultSet rs = null;
				try {
					ps = conn.prepareStatement(query);
					setParams(ps, params);
					if (update)
						return ps.executeUpdate();
					rs = ps.executeQuery();
					return handler.handle(rs);
				}
				finally {
					// The result set is closed before its statement and connection, and the
					// connection only outside transaction mode, even if closing the result set fails.
					try {
						if (rs != null)
							rs.close();
					}
					finally {
						DBManager.closeSilently(ps);
						if (!transaction)
							DBManager.closeSilently(conn);
					}
				}
			}
			catch (SQLException sqle) {
				if (e == null)
					e = sqle;
			}
		}
		throw e;
	}
	
	public <T> T query(ResultsHandler<T> handler, String query, Object... params) throws SQLException {
		return (T)exec(false, handler, query, params);
	}

	public int update(String query, Object... params) throws SQLException {
		// Unboxing is safe because the update path always returns an Integer, including the 0 from
		// batch mode.
		return (Integer)exec(true, null, query, params);
	}
	
	public int update1(String query, Object... params) throws SQLException {
		int res = update(query, params);
		// In batch mode 0 only means the row was queued, so the check is skipped there.
		if (res < 1 && batch == null)
			throw new SQLException("update did not affect any rows");
		return res;
	}

	public Object queryScalar(String query, Object... params) throws SQLException {
		return query(SCALAR_HANDLER, query, params);
	}

	public Object[] queryArray(String query, Object... params) throws SQLException {
		return query(ARRAY_HANDLER, query, params);
	}

	public List<Object[]> queryArrayList(String query, Object... params) throws SQLException {
		return query(ARRAY_LIST_HANDLER, query, params);
	}

	public boolean queryExists(String query, Object... params) throws SQLException {
		return query(EXISTS_HANDLER, query, params);
	}

	public Number queryNumber(String query, Object... params) throws SQLException {
		return (Number)query(SCALAR_HANDLER, query, params);
	}

	public Integer queryInt(String query, Object... params) throws SQLException {
		Number n = queryNumber(query, params);
		return n == null ? null : n.intValue();
	}

	public Long queryLong(String query, Object... params) throws SQLException {
		Number n = queryNumber(query, params);
		return n == null ? null : n.longValue();
	}

	public boolean queryNonZero(String query, Object... params) throws SQLException {
		// A query returning no row gives a null Long, so unboxing here throws
		// NullPointerException.
		return queryLong(query, params) != 0;
	}

	public String queryString(String query, Object... params) throws SQLException {
		return (String)query(SCALAR_HANDLER, query, params);
	}
	
	public byte[] queryBytes(String query, Object... params) throws SQLException {
		return (byte[])query(SCALAR_HANDLER, query, params);
	}

	public <T> T queryBean(Class<T> cls, String query, Object... params) throws SQLException {
		return query(new BeanResultsHandler<T>(cls), query, params);
	}

	public <T> T queryBean(Class<T> cls, boolean ignoreErrors, String query, Object... params) throws SQLException {
		return query(new BeanResultsHandler<T>(cls, ignoreErrors), query, params);
	}

	public <T> List<T> queryBeans(Class<T> cls, String query, Object... params) throws SQLException {
		return query(new BeanListResultsHandler<T>(cls), query, params);
	}

	public <T> List<T> queryBeans(Class<T> cls, boolean ignoreErrors, String query, Object... params) throws SQLException {
		return query(new BeanListResultsHandler<T>(cls, ignoreErrors), query, params);
	}
	
}
