/*
 * Checks that BoundedAtomicInteger wraps around its bound in its one-argument form and clamps
 * instead of wrapping in its four-argument form.
 */
package net.quamefen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BoundedAtomicIntegerTest {

	@Test
	void wrapsModuloN() {
		BoundedAtomicInteger counter = new BoundedAtomicInteger(5);
		for (int i = 0; i < 4; i++)
			counter.incrementAndGetBounded();
		// The value is 4, so the call returns 4 and wraps to 0, and decrementing from 0 then wraps
		// back to 4.
		assertEquals(4, counter.getAndIncrementBounded());
		assertEquals(0, counter.get());
		assertEquals(4, counter.decrementAndGetBounded());
		assertEquals(4, counter.get());
	}

	@Test
	void clampsWithoutOverflow() {
		BoundedAtomicInteger value = new BoundedAtomicInteger(0, 3, false, 1);
		value.getAndAddBounded(10);
		assertEquals(2, value.get());
		value.getAndAddBounded(-10);
		assertEquals(0, value.get());
	}
}
