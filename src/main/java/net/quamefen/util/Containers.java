package net.quamefen.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Array and collection utility methods.
 */
public class Containers {

	private Containers() {}

	/** Returns a new array holding the elements of a (which may be null) followed by those of b. */
	public static <T> T[] concat(T[] a, T[] b) {
		// When a is null, b itself is returned, not a copy.
		if (a == null)
			return b;
		T[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/** Returns whether both arrays hold the same elements, in any order. */
	public static <T> boolean equalsIgnoreOrder(T[] a, T[] b) {
		if (a.length != b.length)
			return false;
		// Each match is removed from this copy, so duplicates must occur equally often; for
		// example [x, x, y] against [x, y, y] is false.
		List<T> rest = new ArrayList<T>(Arrays.asList(b));
		for (T t : a)
			if (!rest.remove(t))
				return false;
		return true;
	}

	/** Puts the given alternating keys and values into the map. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void putAll(Map map, Object... keysAndValues) {
		// An odd argument count throws ArrayIndexOutOfBoundsException at the last key.
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put(keysAndValues[i], keysAndValues[i + 1]);
	}
}
