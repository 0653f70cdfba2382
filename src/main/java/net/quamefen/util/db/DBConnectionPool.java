/*
 * Limits concurrent use of a DataSource to maxConnections through a fair semaphore and reuses
 * connections through a stack of wrappers. getConnection takes a permit, then pops a wrapper or
 * opens a new connection and hands out the wrapper's proxy. Closing that proxy returns the wrapper
 * to the stack and releases the permit. Each wrapper caches prepared statements by SQL text and
 * remembers the last SQLException thrown through it or its statements, which decides whether it is
 * tested before reuse.
 */
package net.quamefen.util.db;

import java.io.Closeable;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import net.quamefen.util.ConcurrentStack;
import net.quamefen.util.DelegatingProxy;

public class DBConnectionPool implements Closeable {

	protected class ConnectionWrapper extends DelegatingProxy<Connection> {

		protected class PreparedStatementWrapper extends DelegatingProxy<PreparedStatement> {

			public PreparedStatementWrapper(PreparedStatement statement) {
				super(true, statement, PreparedStatement.class);
			}

			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				try {
					return super.invoke(proxy, method, args);
				} catch (SQLException sqle) {
					// Records the failure on the owning connection so that its close tests the
					// connection before putting it back.
					ConnectionWrapper.this.exception = sqle;
					throw sqle;
				}
			}

			public Connection getConnection() throws SQLException {
				return ConnectionWrapper.this.getProxy();
			}

			public void close() throws SQLException {
				// Keeps the statement open and cached for the next prepareStatement with the same
				// SQL; only if resetting it fails is it closed and dropped from the cache.
				try {
					target.clearParameters();
					target.clearWarnings();
					target.clearBatch();
				} catch (SQLException sqle) {
					reallyClose();
				}
			}

			public void reallyClose() {
				ConnectionWrapper.this.statements.values().remove(this);
				DBManager.closeSilently(target);
			}
		}

		private final ConcurrentMap<String, PreparedStatementWrapper> statements =
			new ConcurrentHashMap<>();
		protected volatile Exception exception;
		protected volatile long lastUsedTime;
		protected volatile boolean autoCommit = true;
		/** Set once the borrower closes it, so that a second close does nothing. */
		protected final AtomicBoolean released = new AtomicBoolean();

		public ConnectionWrapper(Connection conn) {
			super(true, conn, Connection.class);
		}

		protected void updateLastUsedTime() {
			lastUsedTime = System.currentTimeMillis();
		}

		protected long getLastUsedTime() {
			return lastUsedTime;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			try {
				Object result = super.invoke(proxy, method, args);
				// Only methods declared by Connection count as use; calls declared by Object, such
				// as toString, leave the idle timer alone.
				if (method.getDeclaringClass() == Connection.class)
					updateLastUsedTime();
				return result;
			} catch (SQLException sqle) {
				exception = sqle;
				throw sqle;
			}
		}

		public boolean getAutoCommit() throws SQLException {
			// Answered from the cached flag; the flag survives return to the pool, so the next
			// borrower sees the last setting.
			return autoCommit;
		}

		public void setAutoCommit(boolean autoCommit) throws SQLException {
			if (this.autoCommit != autoCommit) {
				getTarget().setAutoCommit(autoCommit);
				this.autoCommit = autoCommit;
			}
		}

		public PreparedStatement prepareStatement(String query) throws SQLException {
			// Keyed by exact SQL text, so preparing the same query again, even by a later
			// borrower, returns the same statement proxy.
			PreparedStatementWrapper psw = statements.get(query);
			if (psw == null) {
				psw = new PreparedStatementWrapper(target.prepareStatement(query));
				statements.put(query, psw);
			}
			return psw.getProxy();
		}

		public void close() throws SQLException {
			// Makes a second close a no-op, so the permit isn't released twice.
			if (released.getAndSet(true))
				return;
			boolean reuse = false;
			try {
				// Reused if nothing failed during this borrow or if the connection still passes
				// the test; otherwise the wrapper is closed and dropped. The finally block clears
				// the failure and releases the permit even when the test throws.
				reuse = exception == null || DBManager.testConnection(target);
				if (!reuse)
					reallyClose();
			} finally {
				exception = null;
				releaseConnectionWrapper(this, reuse);
			}
		}

		public void reallyClose() {
			for (PreparedStatementWrapper psw : statements.values())
				psw.reallyClose();
			DBManager.closeSilently(target);
		}
	}

	protected final DataSource source;
	protected final long timeout;
	protected final long idleConnectionTestTimeout = 600000; // 10 minutes
	protected final int maxConnections;
	protected final ConcurrentStack<ConnectionWrapper> pool;
	protected final Semaphore sem;
	protected final AtomicBoolean closed = new AtomicBoolean();

	public DBConnectionPool(DataSource source, long timeout, int maxConnections) {
		this.source = source;
		this.timeout = timeout;
		this.maxConnections = maxConnections;
		pool = new ConcurrentStack<>(maxConnections);

		// pool initialization
		sem = new Semaphore(maxConnections, true);
	}

	public Connection getConnection() throws InterruptedException, TimeoutException, SQLException {
		if (closed.get())
			throw new SQLException("pool is closed"); // not TimeoutException
		if (!sem.tryAcquire(timeout, TimeUnit.MILLISECONDS))
			throw new TimeoutException("timed out waiting for connection");
		Connection conn = null;
		try {
			conn = acquireConnectionWrapper().getProxy();
		} finally {
			// A failure while opening a new connection leaves conn null, so the permit is given
			// back.
			if (conn == null)
				sem.release();
		}
		return conn;
	}

	private ConnectionWrapper acquireConnectionWrapper() throws SQLException {
		ConnectionWrapper cw = null;
		// An idle wrapper last used more than 10 minutes ago that fails the test is closed and
		// the next is tried; if none remain, a new connection is opened.
		do {
			if (cw != null)
				cw.reallyClose();
			cw = pool.poll();
		} while (cw != null && System.currentTimeMillis() - cw.getLastUsedTime() >
			idleConnectionTestTimeout && !DBManager.testConnection(cw.getProxy()));

		if (cw == null) {
			cw = new ConnectionWrapper(source.getConnection());
		}
		// Clears the previous borrower's flag so the new borrower's close is honored.
		cw.released.set(false);
		return cw;
	}

	private void releaseConnectionWrapper(ConnectionWrapper wrapper, boolean returnToPool) {
		try {
			if (returnToPool)
				pool.offer(wrapper);
		} finally {
			sem.release();
		}
	}

	@Override
	public void close() {
		if (!closed.compareAndSet(false, true))
			return;
		try {
			// Taking every permit means waiting until all borrowed connections are closed. With 25
			// connections and 3 still out, 22 permits are free and the message reports 3 of the
			// 25.
			boolean done = sem.tryAcquire(maxConnections, timeout, TimeUnit.MILLISECONDS);
			if (!done) throw new RuntimeException(String.format("timeout waiting for %d of the %d pooled connections to be released. This may indicate a leak (connections not closed properly), a thread that is stuck while holding the connection, or a query that is taking too long to complete", (maxConnections - sem.availablePermits()), maxConnections));
		} catch (InterruptedException ie) {
			// proceed with closing anyway
		}

		// close all pooled connections
		for (ConnectionWrapper cw = pool.poll(); cw != null; cw = pool.poll())
			cw.reallyClose();
	}
}
