package net.quamefen.util;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Map;

/**
 * Reflection utility methods.
 */
public class Reflect {

	private Reflect() {}

	/**
	 * Converts a string to the given type: String, a primitive type or its wrapper.
	 * @throws IllegalArgumentException if the type is not supported or the value is malformed
	 */
	@SuppressWarnings("unchecked")
	public static <T> T convert(String value, Class<T> type) {
		Object v;
		// Number parsing throws NumberFormatException, a subclass of IllegalArgumentException.
		// Boolean.valueOf never throws: anything but "true" in any case gives false. char needs
		// exactly one char.
		if (type == String.class)
			v = value;
		else if (type == int.class || type == Integer.class)
			v = Integer.valueOf(value);
		else if (type == long.class || type == Long.class)
			v = Long.valueOf(value);
		else if (type == boolean.class || type == Boolean.class)
			v = Boolean.valueOf(value);
		else if (type == double.class || type == Double.class)
			v = Double.valueOf(value);
		else if (type == float.class || type == Float.class)
			v = Float.valueOf(value);
		else if (type == short.class || type == Short.class)
			v = Short.valueOf(value);
		else if (type == byte.class || type == Byte.class)
			v = Byte.valueOf(value);
		else if ((type == char.class || type == Character.class) && value.length() == 1)
			v = value.charAt(0);
		else
			throw new IllegalArgumentException("can't convert \"" + value + "\" to " + type.getName());
		// For a primitive type the wrapper object is returned, since T is then the wrapper type.
		return (T)v;
	}

	/**
	 * Returns the method with the given name and parameter types, declared in the
	 * class or one of its superclasses, whatever its access, or null if there is none.
	 */
	public static Method getMethod(Class<?> cls, String name, Class<?>... params) {
		// Walks superclasses only, not interfaces. The most derived declaration wins, and a
		// private one is returned too.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredMethod(name, params);
			} catch (NoSuchMethodException nsme) {
				// try the superclass
			}
		}
		return null;
	}

	/** Creates a dynamic proxy implementing the given interfaces, dispatching to the handler. */
	@SuppressWarnings("unchecked")
	public static <T> T newProxyInstance(InvocationHandler handler, Class<?>... interfaces) {
		// Uses the handler's class loader, so every interface must be visible from it.
		return (T)Proxy.newProxyInstance(handler.getClass().getClassLoader(), interfaces, handler);
	}

	/** Creates an instance of the named class using its no-argument constructor. */
	public static Object newInstance(String className) throws ReflectiveOperationException {
		// A non-public constructor is found, but newInstance still enforces access checks.
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}

	/**
	 * Sets a bean property by calling its public one-argument setter, converting the
	 * value from its string form if the setter takes another type.
	 * @return false if the bean has no setter for the property
	 */
	public static boolean setProperty(Object bean, String name, Object value) {
		// "userName" maps to "setUserName". An empty name throws StringIndexOutOfBoundsException.
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		Method convertible = null;
		// Only public methods, inherited ones included. A setter that accepts the value unchanged
		// wins at once; otherwise the last matching overload seen is used with conversion.
		for (Method m : bean.getClass().getMethods()) {
			if (!m.getName().equals(setter) || m.getParameterCount() != 1 || Modifier.isStatic(m.getModifiers()))
				continue;
			Class<?> type = m.getParameterTypes()[0];
			// a boxed value is unboxed by invoke when the setter takes a primitive
			Class<?> boxed = MethodType.methodType(type).wrap().returnType();
			// A null value matches only a reference parameter.
			if (value == null ? !type.isPrimitive() : boxed.isInstance(value))
				return invoke(m, bean, value);
			convertible = m;
		}
		if (convertible == null)
			return false;
		// The value goes through its string form, e.g. the String "30" into an int setter gives
		// 30.
		return invoke(convertible, bean, value == null ? null : convert(value.toString(), convertible.getParameterTypes()[0]));
	}

	/** Sets each property that the bean has a setter for, and skips the others. */
	public static void setProperties(Object bean, Map<String, ?> properties) {
		// A property without a setter is skipped, but a conversion or invocation failure still
		// throws.
		for (Map.Entry<String, ?> e : properties.entrySet())
			setProperty(bean, e.getKey(), e.getValue());
	}

	private static boolean invoke(Method setter, Object bean, Object value) {
		try {
			setter.invoke(bean, value);
			return true;
		} catch (ReflectiveOperationException e) {
			// An exception thrown by the setter itself arrives here wrapped in
			// InvocationTargetException.
			throw new IllegalArgumentException("can't call " + setter, e);
		}
	}
}
