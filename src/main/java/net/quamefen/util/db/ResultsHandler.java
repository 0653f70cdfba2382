/*
 * Defines the callback that converts an executed query's result set into a value.
 */
package net.quamefen.util.db;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultsHandler<T> {
	T handle(ResultSet rs) throws SQLException;
}
