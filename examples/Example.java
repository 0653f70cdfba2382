/*
 * Builds a DBManager from an inline JSON configuration naming an H2 in-memory data source, creates
 * a table, inserts two rows with bound parameters and prints them back.
 */
import net.quamefen.util.config.JSONConfiguration;
import net.quamefen.util.db.DBManager;
import net.quamefen.util.db.DBRunner;

/**
 * Configures a DBManager from JSON, writes two rows with DBRunner and reads them back.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String json = "{\"dataSourceClass\": \"org.h2.jdbcx.JdbcDataSource\", \"URL\": \"jdbc:h2:mem:example\", "
			+ "\"user\": \"sa\", \"password\": \"\"}";
		DBManager manager = new DBManager();
		manager.configure(new JSONConfiguration(json));
		manager.open();
		try {
			DBRunner runner = manager.runner();
			runner.update("CREATE TABLE users (id INT PRIMARY KEY, user_name VARCHAR(50))");
			runner.update("INSERT INTO users VALUES (?, ?)", 1, "ann");
			runner.update("INSERT INTO users VALUES (?, ?)", 2, "bob");
			// ORDER BY id makes the output "1 ann" then "2 bob", and each row arrives as an
			// Object[] in column order.
			for (Object[] row : runner.queryArrayList("SELECT id, user_name FROM users ORDER BY id"))
				System.out.println(row[0] + " " + row[1]);
		} finally {
			// Runs even when a statement throws, so the manager opened above is always closed.
			manager.close();
		}
	}
}
