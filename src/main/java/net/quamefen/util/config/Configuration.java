/*
 * Stores named configuration entries in insertion order, each holding either a non-empty String[]
 * of values or a non-empty Configuration[] of nested sections. Subclasses fill the map through the
 * protected set and add methods while parsing a source. add appends to an existing entry of the
 * same kind and refuses to mix the two kinds under one name. Readers query by name: getStrings and
 * getSections return whole arrays, while get, getSection and the typed getters take the first
 * element.
 */
package net.quamefen.util.config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.quamefen.util.Containers;
import net.quamefen.util.Strings;
import net.quamefen.util.Utils;

public class Configuration {

	public static Configuration EMPTY = new Configuration("EMPTY");

	protected String name;
	/**
	 * LinkedHashMap keeps the position where a name was first put, even when add later replaces
	 * its array, and items, sections, strings and toString all follow that order.
	 */
	protected final Map<String, Object> items = new LinkedHashMap<String, Object>();

	protected Configuration(String name) {
		this.name = name;
	}

	protected Configuration() { }

	/** Returns the name of this section. */
	public String getName() {
		return name;
	}

	/**
	 * Each ${...} reference is looked up by the text between the braces, and the lookup result and
	 * the whole matched reference go through Utils.def to form the replacement. Strings are
	 * rewritten inside the stored arrays, so arrays already returned by getStrings see the change.
	 * Nested sections are handled by recursion.
	 */
	public void substituteVariables(Map<String, String> variables) {
		Pattern pattern = Pattern.compile("\\$\\{([^}]*)\\}");
		for (Map.Entry<String, Object> e : items.entrySet()) {
			Object item = e.getValue();
			if (item instanceof String[]) {
				String[] strings = (String[])item;
				for (int i = 0; i < strings.length; i++) {
					if (strings[i].contains("${")) {
						Matcher matcher = pattern.matcher(strings[i]);
						StringBuffer sb = new StringBuffer(strings[i].length());
						while (matcher.find()) {
							String name = matcher.group(1);
							String val = Utils.def(variables.get(name), matcher.group(0));
							// appendReplacement reads $ and \ in the replacement as group
							// references and escapes, so they are escaped first to be inserted
							// literally.
							matcher.appendReplacement(sb, Strings.escape(val, "$\\"));
						}
						matcher.appendTail(sb);
						strings[i] = sb.toString();
					}
				}
			} else if (item instanceof Configuration[]) {
				for (Configuration c : (Configuration[])item)
					c.substituteVariables(variables);
			}
		}
	}

	protected void set(String name, Configuration ... values) {
		if (name == null || values == null)
			throw new NullPointerException();
		// An empty array is ignored rather than stored, which keeps every stored array non-empty;
		// the [0] reads in get and getSection rely on this.
		if (values.length > 0)
			items.put(name, values);
	}

	protected void set(String name, String ... values) {
		if (name == null || values == null)
			throw new NullPointerException();
		if (values.length > 0)
			items.put(name, values);
	}

	protected void add(String name, Configuration ... values) throws ConfigurationException {
		if (name == null || values == null)
			throw new NullPointerException();
		try {
			// The existing array, or null when the name is absent, is combined with the new values
			// through Containers.concat. A name already holding strings makes this cast fail,
			// which is reported as a ConfigurationException; the String overload below does the
			// same the other way round.
			Configuration[] v = (Configuration[])items.get(name);
			set(name, Containers.concat(v, values));
		} catch (ClassCastException cce) {
			throw new ConfigurationException(name + " already exists with a different type of value");
		}
	}

	protected void add(String name, String ... values) throws ConfigurationException {
		if (name == null || values == null)
			throw new NullPointerException();
		try {
			String[] v = (String[])items.get(name);
			set(name, Containers.concat(v, values));
		} catch (ClassCastException cce) {
			throw new ConfigurationException(name + " already exists with a different type of value");
		}
	}

	public boolean contains(String name) {
		return items.containsKey(name);
	}

	public Map<String, Object> items() {
		// Adding or removing names in the copy leaves this configuration alone, but the arrays
		// inside are the stored ones.
		return new LinkedHashMap<String, Object>(items);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map<String, Configuration[]> sections() {
		Map<String, Configuration[]> m = new LinkedHashMap<String, Configuration[]>(items.size());
		for (Map.Entry<String, Object> e : items.entrySet())
			if (e.getValue() instanceof Configuration[])
				m.put(e.getKey(), (Configuration[])e.getValue());
		return m;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map<String, String[]> allStrings() {
		Map<String, String[]> m = new LinkedHashMap<String, String[]>(items.size());
		for (Map.Entry<String, Object> e : items.entrySet())
			if (e.getValue() instanceof String[])
				m.put(e.getKey(), (String[])e.getValue());
		return m;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map<String, String> strings() {
		Map<String, String> m = new LinkedHashMap<String, String>(items.size());
		for (Map.Entry<String, Object> e : items.entrySet())
			if (e.getValue() instanceof String[])
				m.put(e.getKey(), ((String[])e.getValue())[0]);
		return m;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : items.entrySet())
			sb.append(e.getKey()).append(": ").append(Strings.contentOfArray(e.getValue())).append('\n');
		return sb.toString();
	}

	public Configuration[] getSections(String name, boolean required) throws ConfigurationException {
		Configuration[] v;
		try {
			// A name holding strings fails this cast whatever required is. A missing name throws
			// only when required; otherwise an empty array is returned, never null.
			v = (Configuration[])items.get(name);
		} catch (ClassCastException cce) {
			throw new ConfigurationException(name + " values are of a different type");
		}
		if (v == null) {
			if (required)
				throw new ConfigurationException("item not found: " + name);
			v = new Configuration[0];
		}
		return v;
	}

	public Configuration[] getSections(String name) throws ConfigurationException {
		return getSections(name, true);
	}

	public Configuration getSection(String name, boolean required) throws ConfigurationException {
		Configuration[] v = getSections(name, required);
		return v.length > 0 ? v[0] : null;
	}

	public Configuration getSection(String name) throws ConfigurationException {
		return getSections(name, true)[0];
	}

	public String[] getStrings(String name, boolean required) throws ConfigurationException {
		String[] v;
		try {
			v = (String[])items.get(name);
		} catch (ClassCastException cce) {
			throw new ConfigurationException(name + " values are of a different type");
		}
		if (v == null) {
			if (required)
				throw new ConfigurationException("item not found: " + name);
			v = new String[0];
		}
		return v;
	}

	public String[] getStrings(String name) throws ConfigurationException {
		return getStrings(name, true);
	}

	public String get(String name) throws ConfigurationException {
		return getStrings(name, true)[0];
	}

	public String get(String name, String def) {
		// getStrings with required false still throws when the name holds sections; def is
		// returned only when the name is absent.
		String[] v = getStrings(name, false);
		return v.length > 0 ? v[0] : def;
	}

	public int getInt(String name) throws ConfigurationException {
		return Integer.parseInt(get(name));
	}

	public int getInt(String name, int def) {
		String v = get(name, null);
		// Integer.parseInt throws NumberFormatException for text such as "12.5"; the default
		// applies only to a missing entry, not to one that fails to parse.
		return v == null ? def : Integer.parseInt(v);
	}

	public long getLong(String name) throws ConfigurationException {
		return Long.parseLong(get(name));
	}

	public long getLong(String name, long def) {
		String v = get(name, null);
		return v == null ? def : Long.parseLong(v);
	}

	public boolean getBoolean(String name) throws ConfigurationException {
		return Boolean.parseBoolean(get(name));
	}

	public boolean getBoolean(String name, boolean def) {
		String v = get(name, null);
		// Boolean.parseBoolean yields true only for "true" in any letter case, so text such as
		// "yes" gives false rather than the default.
		return v == null ? def : Boolean.parseBoolean(v);
	}

	/**
	 * Returns an enum value.
	 * This method returns {@code T.valueOf(get(name).toUpperCase())}.
	 * @param name name of entry
	 * @param enumType the type of enum
	 * @param <T> the type of enum
	 * @return the enum's value
	 * @throws ConfigurationException if no entry exists for the given name
	 * @throws IllegalArgumentException if no such enumeration value exists
	 *   for the given enum type
	 */
	public <T extends Enum<T>> T getEnum(String name, Class<T> enumType) throws ConfigurationException {
		return Enum.valueOf(enumType, get(name).toUpperCase());
	}

	/**
	 * Returns an enum value with a default if no such entry exists.
	 * This method returns {@code T.valueOf(get(name, null).toUpperCase())}.
	 * @param name name of entry
	 * @param enumType the type of enum
	 * @param def default value
	 * @param <T> the type of enum
	 * @return the enum's value, or {@code def} if no such entry exists
	 * @throws IllegalArgumentException if no such enumeration value
	 *   exists for the given enum type
	 */
	public <T extends Enum<T>> T getEnum(String name, Class<T> enumType, T def) {
		String v = get(name, null);
		return v == null ? def : Enum.valueOf(enumType, v.toUpperCase());
	}
}
