package net.quamefen.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * An integer value that can be updated atomically, with lower and upper
 * bounds. If during the update operation, the value is not within the bounds,
 * overflow is handled according to the parameters specified at construction
 * time: if overflow is set to true, the value is overflown within the range,
 * otherwise it is forced into the range.
 * <p>
 * An example usage is a simple modulo-N counter. Set overflow to true, lower
 * bound to zero, and upper bound to N. Whenever the value is incremented, its
 * value is modulo-N within the range [0,N).
 * 
 */
public class BoundedAtomicInteger extends AtomicInteger {
    private static final long serialVersionUID = -7440274478453863222L;

    protected final int lower, upper;
    protected final boolean overflow;
    
    /** Constructs a bounded integer with the given properties. */
    public BoundedAtomicInteger(int lower, int upper, boolean overflow, int initialValue) {
        super(initialValue);
        this.lower = lower;
        this.upper = upper;
        this.overflow = overflow;
    }

    /** Constructs a modulo-N integer with initial value = zero */
    public BoundedAtomicInteger(int modulo) {
        // Counts 0..modulo-1 and wraps, so modulo must be positive to avoid a zero-width range in
        // overflow().
        this(0, modulo, true, 0);
    }

    /** Overflows the given value into the defined range */
    private int overflow(int val) {
        // The valid range is half-open, [lower, upper), so upper itself is never stored.
        if (val >= lower && val < upper) return val;
        // need to overflow given value:
        if (overflow) { // rollover around the range
            // Java's % keeps the sign of the dividend, so a negative remainder is shifted up by
            // one range width. For example, with range [0,5) and val -1, mod is -1, and the result
            // is 4.
            int mod = (val - lower) % (upper - lower);
            return lower + (mod < 0 ? mod + (upper - lower) : mod);
        }
        // Without rollover, out-of-range values are clamped to lower or to upper-1.
        return val < lower ? lower : upper - 1; // cap at bound
    }

    /** @see {@link #compareAndSet(int, int)} */
    public final boolean compareAndSetBounded(int expect, int update) {
        // Only the stored value is bounded. The expected value is compared as is.
        return compareAndSet(expect, overflow(update));
    }

    /** @see {@link #getAndSet(int)} */
    public final int getAndSetBounded(final int newValue) {
        // This retries the compare-and-set until no other thread has changed the value between
        // get() and the set.
        for (;;) {
            int current = get();
            if (compareAndSetBounded(current, newValue))
                return current;
        }
    }

    /** @see {@link #getAndAdd(int)} */
    public final int getAndAddBounded(final int delta) {
        for (;;) {
            int current = get();
            // The sum may leave the range, and it may wrap around int; overflow() then folds the
            // result back before it is stored.
            int next = current + delta;
            if (compareAndSetBounded(current, next))
                return current;
        }
    }

    /** @see {@link #addAndGet(int)} */
    public final int addAndGetBounded(final int delta) {
        for (;;) {
            int current = get();
            int next = current + delta;
            // This returns the stored, folded value. For example, with modulo 5 at 4, adding 1
            // returns 0.
            if (compareAndSetBounded(current, next))
                return overflow(next);
        }
    }

    /** @see {@link #getAndIncrement()} */
    public final int getAndIncrementBounded() {
        return getAndAddBounded(1);
    }

    /** @see {@link #getAndDecrement()} */
    public final int getAndDecrementBounded() {
        return getAndAddBounded(-1);
    }

    /** @see {@link #incrementAndGet()} */
    public final int incrementAndGetBounded() {
        return addAndGetBounded(1);
    }

    /** @see {@link #decrementAndGet()} */
    public final int decrementAndGetBounded() {
        return addAndGetBounded(-1);
    }

}
