/*
 * Builds a Configuration from JSON whose top level must be an object: each member becomes an
 * entry, nested objects become sections, and arrays add one value per element under the member's
 * name. Numbers arriving as Double with no fractional part are stored in integer form.
 */
package net.quamefen.util.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import net.quamefen.util.Files;
import net.quamefen.util.JSON;

public class JSONConfiguration extends Configuration {

	public JSONConfiguration(InputStream in) throws IOException {
		try {
			set(JSON.fromJSON(in));
		} finally {
			in.close();
		}
	}

	public JSONConfiguration(String json) throws IOException {
		set(JSON.fromJSON(json));
	}

	public JSONConfiguration(File file) throws IOException {
		this(new FileInputStream(file));
		// Runs after the stream constructor has read and closed the file.
		name = Files.splitPath(file)[1];
	}

	@SuppressWarnings("unchecked")
	protected void set(Object value) throws IOException {
		if (!(value instanceof Map))
			throw new IOException("JSON configuration must contain an object");
		Map<String, Object> root = (Map<String, Object>)value;
		add(this, root);
	}

	protected static void add(Configuration conf, Map<String, Object> map) throws IOException, ConfigurationException {
		for (Map.Entry<String, Object> entry : map.entrySet())
			add(conf, entry.getKey(), entry.getValue());
	}

	@SuppressWarnings("unchecked")
	protected static void add(Configuration conf, String name, Object value) throws IOException {
		if (value == null) {
			throw new ConfigurationException("value cannot be null");
		} else if (value instanceof Map) {
			Configuration c = new Configuration(name);
			add(c, (Map<String, Object>)value);
			conf.add(name, c);
		} else if (value instanceof Object[]) {
			Class<?> type = null;
			for (Object val : (Object[])value) {
				if (val == null)
					throw new ConfigurationException("value cannot be null");
				if (type == null)
					type = val.getClass();
				// Classes are compared exactly, so an array mixing strings and numbers is rejected
				// before its later elements are added.
				if (type != val.getClass())
					throw new IOException("array elements must all have same type");
				add(conf, name, val);
			}
		} else if (value instanceof Double) {
			double d = (Double)value;
			// For example 3.0 becomes the long 3 and is stored as "3", while 2.5 stays "2.5".
			if (d == (long)d) // convert long values (no decimal digits) to long
				value = (long)d;
			conf.add(name, value.toString());
		} else {
			conf.add(name, value.toString());
		}
	}
}
