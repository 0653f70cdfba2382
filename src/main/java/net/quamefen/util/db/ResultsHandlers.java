/*
 * Converts an open JDBC result set into common shapes: a row-present flag, the first column of the
 * first row, the first row as an array, every row as arrays, or objects built by reflection from
 * rows. The shared constant handlers keep no state, while bean handlers hold the target class and
 * whether unmatched columns are skipped. The list handler reuses one bean handler's row conversion
 * for every row. Each handler moves the cursor itself with next().
 */
package net.quamefen.util.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.quamefen.util.Reflect;
import net.quamefen.util.Strings;

public class ResultsHandlers {

	private ResultsHandlers() {}
	
	public static final ResultsHandler<Boolean> EXISTS_HANDLER = new ResultsHandler<Boolean>() {
		@Override
		public Boolean handle(ResultSet rs) throws SQLException {
			// True when at least one row exists; only the first row is fetched.
			return rs.next();
		}
	};

	public static final ResultsHandler<Object> SCALAR_HANDLER = new ResultsHandler<Object>() {
		@Override
		public Object handle(ResultSet rs) throws SQLException {
			// Returns null both when there are no rows and when column 1 holds SQL NULL, so
			// callers can't tell these apart.
			return rs.next() ? rs.getObject(1) : null;
		}
	};

	public static final ResultsHandler<Object[]> ARRAY_HANDLER = new ResultsHandler<Object[]>() {
		@Override
		public Object[] handle(ResultSet rs) throws SQLException {
			// Only the first row is copied; an empty result yields null rather than an empty
			// array.
			if (!rs.next())
				return null;
			int len = rs.getMetaData().getColumnCount();
			Object[] arr = new Object[len];
			for (int i = 0; i < len; i++)
				arr[i] = rs.getObject(i + 1);
			return arr;
		}
	};

	public static final ResultsHandler<List<Object[]>> ARRAY_LIST_HANDLER = new ResultsHandler<List<Object[]>>() {
		@Override
		public List<Object[]> handle(ResultSet rs) throws SQLException {
			List<Object[]> list = new ArrayList<>();
			// The column count is read once before looping; an empty result gives an empty list,
			// never null.
			int len = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] arr = new Object[len];
				for (int i = 0; i < len; i++)
					arr[i] = rs.getObject(i + 1);
				list.add(arr);
			}
			return list;
		}
	};
	
	public static class BeanResultsHandler<T> implements ResultsHandler<T> {
		
		protected final Class<T> cls;
		protected final boolean ignoreErrors;
		
		public BeanResultsHandler(Class<T> cls, boolean ignoreErrors) {
			this.cls = cls;
			this.ignoreErrors = ignoreErrors;
		}

		public BeanResultsHandler(Class<T> cls) {
			this(cls, false);
		}
		
		@Override
		public T handle(ResultSet rs) throws SQLException {
			return rs.next() ? toBean(rs, rs.getMetaData()) : null;
		}

		protected T toBean(ResultSet rs, ResultSetMetaData meta) throws SQLException {
			int len = meta.getColumnCount();
			try {
				// Requires a no-argument constructor; any failure here or while setting
				// properties, including the unmatched-column IllegalArgumentException, is rethrown
				// wrapped in an SQLException.
				T bean = cls.getDeclaredConstructor().newInstance();
				for (int i = 1; i <= len; i++)
					setProperty(bean, rs, meta, i);
				return bean;
			}
			catch (Exception e) {
				throw new SQLException("error converting results to bean", e);	
			}
		}

		protected void setProperty(T bean, ResultSet rs, ResultSetMetaData meta, int column) throws SQLException {
			// The column label is used, so a query can pick the target property by aliasing a
			// column.
			setProperty(bean, meta.getColumnLabel(column), rs.getObject(column));	
		}

		protected void setProperty(T bean, String name, Object value) {
			// When Reflect.setProperty reports failure, the column is skipped if ignoreErrors is
			// set and rejected otherwise.
			String field = Strings.toCamelCase(name);
			if (!Reflect.setProperty(bean, field, value) && !ignoreErrors)
				throw new IllegalArgumentException("can't find bean property " + field);
			
		}
		
	}
	
	public static class BeanListResultsHandler<T> implements ResultsHandler<List<T>> {

		protected final BeanResultsHandler<T> handler;
		
		public BeanListResultsHandler(BeanResultsHandler<T> handler) {
			this.handler = handler;
		}

		public BeanListResultsHandler(Class<T> cls, boolean ignoreErrors) {
			this(new BeanResultsHandler<T>(cls, ignoreErrors));
		}

		public BeanListResultsHandler(Class<T> cls) {
			this(new BeanResultsHandler<T>(cls));
		}

		@Override
		public List<T> handle(ResultSet rs) throws SQLException {
			// Metadata is fetched once and passed to toBean for every row; calling the wrapped
			// handler's handle would read only one row.
			ResultSetMetaData meta = rs.getMetaData();
			List<T> list = new ArrayList<>();
			while (rs.next())
				list.add(handler.toBean(rs, meta));
			return list;
		}
		
	}
	
}
