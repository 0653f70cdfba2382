package net.quamefen.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * An InvocationHandler implementation, useful for quickly writing proxies for
 * interfaces with a large number of methods, that allows overriding selected
 * methods. A subclass may define a method with the same name and parameter
 * types as the interface's method to be overridden; it must declare identical
 * exceptions and an identical return type. All other methods are delegated to
 * the target object.
 */
public class DelegatingProxy<T> implements InvocationHandler {
	protected final T target;
	protected final T proxy;
	protected final MethodOverride[] overrides;

	protected static class MethodOverride {
		protected final int hash;
		protected final Method method;
		protected final Method override;

		public MethodOverride(Method method, Method override, int hash) {
			this.method = method;
			this.override = override;
			this.hash = hash;
		}
	}

	/**
	 * Constructs a new DelegatingProxy instance.
	 * @param selfInvoke whether overriding methods can be defined in this
	 *            instance (set to false to disallow self invocation)
	 * @param target the delegate object to be used in undefined methods
	 * @param interfaces the interfaces to be used in the dynamic proxy
	 */
	public DelegatingProxy(boolean selfInvoke, T target, Class<?>... interfaces) {
		int methodCount = 0;
		for (Class<?> i : interfaces)
			methodCount += i.getMethods().length;
		this.target = target;
		// The proxy must exist before the overrides are built, since canonizeProxyMethods reads
		// its fields. Calls made through it before overrides is assigned go to the target.
		this.proxy = Reflect.newProxyInstance(this, interfaces);
		// Without selfInvoke, overrides is null and every call goes to the target.
		this.overrides = selfInvoke ? createLookup(canonizeProxyMethods(getOverridingMethods(interfaces)), methodCount) : null;
	}

	/**
	 * Returns the proxy.
	 * @return the proxy
	 */
	public T getProxy() {
		return proxy;
	}

	/**
	 * Returns the delegated target object.
	 * @return the delegated target object.
	 */
	public T getTarget() {
		return target;
	}

	protected MethodOverride[] createLookup(Map<Method, Method> overridesMap, int totalMethodCount) {
		// build the lookup map (open addressing). The array size should be a power of 2.
		totalMethodCount = Math.max(totalMethodCount, overridesMap.size());
		// Size is a power of two, so the mask works, and more than four times the method count, so
		// the table is under a quarter full. For 20 methods, highestOneBit(20) << 3 = 128 slots.
		int size = Integer.highestOneBit(Math.max(totalMethodCount, 1)) << 3;
		int mask = size - 1;
		MethodOverride[] overrides = new MethodOverride[size];
		for (Map.Entry<Method, Method> e : overridesMap.entrySet()) {
			// The hash uses only the method name, so overloads share a start slot. equals tells
			// them apart.
			int hash = e.getKey().getName().hashCode();
			// Linear probing. Empty slots always remain, so insertion and lookup end.
			for (int i = hash & mask; ; i = (i + 1) & mask) {
				if (overrides[i] == null) {
					overrides[i] = new MethodOverride(e.getKey(), e.getValue(), hash);
					break;
				}
			}
		}
		return overrides;
	}

	public Method lookup(Method method) {
		MethodOverride[] overrides = this.overrides;
		if (overrides != null) {
			int mask = overrides.length - 1;
			int hash = method.getName().hashCode();
			for (int i = hash & mask; ; i = (i + 1) & mask) {
				MethodOverride override = overrides[i];
				if (override == null)
					return null;
				// The identity check is a fast path for canonized proxy Methods. The hash check
				// avoids calling equals on most mismatches.
				if (method == override.method || hash == override.hash && method.equals(override.method))
					return override.override;
			}
		}
		return null;
	}

	protected Map<Method, Method> getOverridingMethods(Class<?>... interfaces) {
		Map<Method, Method> map = new HashMap<Method, Method>();
		for (Class<?> i : interfaces) {
			for (Method m : i.getMethods()) {
				// Looks up a same-name, same-parameter method on the runtime subclass.
				Method override = Reflect.getMethod(getClass(), m.getName(), m.getParameterTypes());
				if (override != null) {
					if (!Containers.equalsIgnoreOrder(override.getExceptionTypes(), m.getExceptionTypes()))
						throw new RuntimeException("delegated methods must declare identical exceptions: " + m);
					if (!override.getReturnType().equals(m.getReturnType()))
						throw new RuntimeException("delegated methods must have identical return type");
					// Allows non-public overriding methods to be invoked.
					override.setAccessible(true);
					map.put(m, override);
				}
			}
		}
		return map;
	}

	protected Map<Method, Method> canonizeProxyMethods(Map<Method, Method> methods) {
		// make sure the proxy's own copies of the interface methods are used as keys, so that
		// lookups can match by identity. We assume the proxy class saves them as Method fields.
		Map<Method, Method> proxyMethods = new HashMap<Method, Method>();
		// Proxy classes hold their interface Methods in static fields, so reading them from the
		// proxy instance works.
		for (Field field :proxy.getClass().getDeclaredFields()) {
			if (field.getType() == Method.class) {
				try { // if the assumption is wrong we still want to work (less efficiently)
					field.setAccessible(true);
					Method method = (Method)field.get(proxy);
					proxyMethods.put(method, method);
				} catch (Exception e) {} // ignore
			}
		}
		Map<Method, Method> canonized = new HashMap<Method, Method>(methods.size());
		for (Map.Entry<Method, Method> e : methods.entrySet()) {
			Method proxyMethod = proxyMethods.get(e.getKey());
			// Entries without a proxy copy keep the interface Method as key. These are still found
			// through equals.
			canonized.put((proxyMethod != null) ? proxyMethod : e.getKey(), e.getValue());
		}
		return canonized;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			Method override = lookup(method);
			return (override != null) ? override.invoke(this, args) : method.invoke(target, args);
		} catch (InvocationTargetException ite) {
			// Unwraps so callers see the exception the override or target threw.
			throw ite.getCause();
		}
	}
}
