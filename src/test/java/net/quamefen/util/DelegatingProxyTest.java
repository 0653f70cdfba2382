/*
 * Checks that a DelegatingProxy subclass yields a Greeter proxy where methods the subclass
 * declares run its code and the rest go to the target, with the target's checked IOException
 * reaching the caller unchanged.
 */
package net.quamefen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class DelegatingProxyTest {

	interface Greeter {
		String greet(String name);
		String leave(String name) throws IOException;
	}

	static class Target implements Greeter {
		public String greet(String name) {
			return "hello " + name;
		}
		public String leave(String name) throws IOException {
			throw new IOException("gone " + name);
		}
	}

	static class Loud extends DelegatingProxy<Greeter> {
		Loud(Greeter target) {
			super(true, target, Greeter.class);
		}
		public String greet(String name) {
			// target is the Greeter passed to the superclass, so the plain greeting is reused and
			// only upper-cased.
			return target.greet(name).toUpperCase();
		}
	}

	static class Mismatched extends DelegatingProxy<Greeter> {
		Mismatched(Greeter target) {
			super(true, target, Greeter.class);
		}
		/**
		 * Declares no IOException while Greeter.leave does; the test expects the constructor to
		 * reject this mismatch with a RuntimeException.
		 */
		public String leave(String name) {
			return name;
		}
	}

	@Test
	void overrideAndTargetBothServeTheProxy() {
		Greeter greeter = new Loud(new Target()).getProxy();
		assertEquals("HELLO X", greeter.greet("x"));
		IOException e = assertThrows(IOException.class, () -> greeter.leave("x"));
		assertEquals("gone x", e.getMessage());
	}

	@Test
	void refusesOverrideWithOtherExceptions() {
		assertThrows(RuntimeException.class, () -> new Mismatched(new Target()));
	}
}
