/*
 * Checks DBRunner as handed out by DBManager: running a delimited SQL script with or without
 * skipping failed statements, single-value and row queries with positional parameters, mapping
 * rows onto beans through setters, update counts, batching, and transactions that are rolled back
 * or committed.
 */
package net.quamefen.util.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DBRunnerTest {

	/**
	 * Bean for queryBeans and queryBean; the test expects column user_name to reach setUserName.
	 */
	public static class User {
		int id;
		String userName;

		public void setId(int id) {
			this.id = id;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}
	}

	private static final String CREATE = "CREATE TABLE users (id INT PRIMARY KEY, user_name VARCHAR(50));\n";

	DBManager manager;
	DBRunner runner;

	@BeforeEach
	void open() throws Exception {
		// A new database name per test, since DB_CLOSE_DELAY=-1 would otherwise let tables from
		// one test linger into the next.
		manager = DBManagerTest.configure("runner" + System.nanoTime());
		manager.open();
		runner = manager.runner();
	}

	@AfterEach
	void close() {
		manager.close();
	}

	private static InputStream script(String sql) {
		return new ByteArrayInputStream(sql.getBytes());
	}

	@Test
	void runsScriptsQueriesAndUpdates() throws Exception {
		runner.exec(script(CREATE + "INSERT INTO users VALUES (1, 'ann');\nINSERT INTO users VALUES (2, 'bob');\n"), ";", false);
		assertEquals(2, runner.queryInt("SELECT COUNT(*) FROM users"));
		assertEquals("bob", runner.queryString("SELECT user_name FROM users WHERE id = ?", 2));
		assertTrue(runner.queryExists("SELECT 1 FROM users WHERE id = ?", 1));
		assertFalse(runner.queryExists("SELECT 1 FROM users WHERE id = ?", 3));
		assertEquals(1, runner.update1("UPDATE users SET user_name = ? WHERE id = ?", "amy", 1));
		// No row has id 9, so no row changes and update1 signals that with SQLException.
		assertThrows(SQLException.class, () -> runner.update1("UPDATE users SET user_name = ? WHERE id = ?", "x", 9));
		List<Object[]> rows = runner.queryArrayList("SELECT id, user_name FROM users ORDER BY id");
		assertArrayEquals(new Object[] { 1, "amy" }, rows.get(0));
		List<User> users = runner.queryBeans(User.class, "SELECT id, user_name FROM users ORDER BY id");
		assertEquals(2, users.get(1).id);
		assertEquals("bob", users.get(1).userName);
		// The integer id, aliased to user_name, goes through the String setter, so it arrives
		// converted to "2".
		assertEquals("2", runner.queryBean(User.class, "SELECT id AS user_name FROM users WHERE id = ?", 2).userName);
	}

	@Test
	void scriptSkipsFailuresOnlyWhenAsked() throws Exception {
		String sql = CREATE + "INSERT INTO missing VALUES (1);\nINSERT INTO users VALUES (1, 'ann');\n";
		// The insert into the missing table fails and is skipped, so the next statement still runs
		// and the count is 1.
		runner.exec(script(sql), ";", true);
		assertEquals(1, runner.queryInt("SELECT COUNT(*) FROM users"));
		assertThrows(SQLException.class, () -> runner.exec(script("INSERT INTO missing VALUES (1);"), ";", false));
	}

	@Test
	void batchesAndTransactions() throws Exception {
		runner.exec(script(CREATE), ";", false);
		// Between startBatch and execBatch, update queues statements; execBatch returns one count
		// per queued insert.
		runner.startBatch();
		for (int i = 1; i <= 3; i++)
			runner.update("INSERT INTO users VALUES (?, ?)", i, "user" + i);
		assertArrayEquals(new int[] { 1, 1, 1 }, runner.execBatch());

		try (DBRunner transaction = manager.transactionRunner()) {
			transaction.update("INSERT INTO users VALUES (?, ?)", 10, "temp");
			// The try block closes the runner after rollback; id 10 must not be visible
			// afterwards.
			transaction.rollback();
		}
		assertFalse(runner.queryExists("SELECT 1 FROM users WHERE id = ?", 10));
		try (DBRunner transaction = manager.transactionRunner()) {
			transaction.update("INSERT INTO users VALUES (?, ?)", 11, "kept");
			transaction.commit();
		}
		// Three batched rows plus the committed id 11 make 4.
		assertEquals(4, runner.queryInt("SELECT COUNT(*) FROM users"));
	}
}
