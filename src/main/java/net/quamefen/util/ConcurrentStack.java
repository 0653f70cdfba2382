package net.quamefen.util;

/**
 * A thread-safe last-in first-out stack with a fixed capacity.
 * @param <T> the item type
 */
public class ConcurrentStack<T> {
	/**
	 * Slots 0 to size-1 hold items. Both fields are touched only inside synchronized methods.
	 */
	protected final Object[] items;
	protected int size;

	/** Constructs a stack that holds at most capacity items. */
	public ConcurrentStack(int capacity) {
		// With capacity 0, offer always returns false. A negative capacity throws
		// NegativeArraySizeException.
		items = new Object[capacity];
	}

	/**
	 * Pushes an item onto the stack.
	 * @return false if the stack is full
	 */
	public synchronized boolean offer(T item) {
		if (size == items.length)
			return false;
		items[size++] = item;
		return true;
	}

	/** Removes and returns the newest item, or null if the stack is empty. */
	@SuppressWarnings("unchecked")
	public synchronized T poll() {
		if (size == 0)
			return null;
		T item = (T)items[--size];
		// Clears the freed slot so the stack no longer holds a reference to the removed item.
		items[size] = null;
		return item;
	}
}
