package net.quamefen.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A spool of items, each handed to {@link #process} by a worker thread when
 * its time comes.
 * @param <T> the spool item type
 */
public abstract class Spool<T> {
	/**
	 * Volatile because shutdown reads these fields from another thread.
	 */
	protected volatile Thread worker;
	protected volatile boolean running;
	/** The item being processed, or null. */
	protected volatile T current;

	/**
	 * Starts the worker thread, which takes each item from {@link #next()},
	 * processes it and then calls {@link #processComplete}.
	 */
	public void init() {
		running = true;
		worker = new Thread(this::work, getClass().getSimpleName());
		worker.start();
	}

	protected void work() {
		while (running) {
			T item;
			try {
				// running is only rechecked between items, so a blocked next must be woken by an
				// interrupt.
				item = next();
			} catch (InterruptedException ie) {
				// Interrupt is how shutdown wakes a worker blocked in next.
				break;
			} catch (Exception e) {
				continue; // an item that can't be read is skipped
			}
			// Set before processing so shutdown can report the item if the worker outlives the
			// timeout.
			current = item;
			Throwable error = null;
			try {
				process(item);
			} catch (Throwable t) {
				error = t;
			}
			processComplete(item, error);
			// An exception from processComplete is not caught and ends the worker thread.
			current = null;
		}
	}

	/**
	 * Adds an item to the spool.
	 * @param item the item
	 * @param beginTime the time (in milliseconds) at which the item is due
	 * @throws IOException if the item can't be stored
	 */
	public abstract void add(T item, long beginTime) throws IOException;

	/** Blocks until the next item is due, and returns it. */
	protected abstract T next() throws InterruptedException, Exception;

	/**
	 * Processes an item.
	 * @param item the item
	 * @throws Exception if processing fails; it is passed on to {@link #processComplete}
	 */
	protected abstract void process(T item) throws Exception;

	/**
	 * Called after an item is processed.
	 * @param item the item
	 * @param t the error that processing threw, or null
	 */
	protected void processComplete(T item, Throwable t) {
	}

	/**
	 * Stops the worker and waits for it to finish.
	 * @param timeout the time to wait, in milliseconds
	 * @return the items that were taken but not finished
	 */
	public Collection<T> shutdown(long timeout) {
		// Cleared before the interrupt so the loop exits even if process swallows the interrupt.
		running = false;
		List<T> unfinished = new ArrayList<T>();
		Thread worker = this.worker;
		if (worker != null) {
			worker.interrupt();
			try {
				// A timeout of 0 waits until the worker ends.
				worker.join(timeout);
			} catch (InterruptedException ie) {
				// Restores the caller's interrupt status.
				Thread.currentThread().interrupt();
			}
			T item = current;
			// An item is reported only if the worker is still running after the wait.
			if (worker.isAlive() && item != null)
				unfinished.add(item);
		}
		return unfinished;
	}
}
