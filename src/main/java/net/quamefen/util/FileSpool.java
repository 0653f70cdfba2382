package net.quamefen.util;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A Spool implementation that stores the items in files in a given directory.
 * @param <T> the spool item type
 */
public abstract class FileSpool<T extends Serializable> extends Spool<T> {
	protected final File dir;
	protected final AtomicLong sequence;
	protected final DelayQueue<FileSpool<T>.DelayedItem> queue;
	protected final ConcurrentMap<T, File> processing;

	/** A delayed item, holding a filename in the spool, used by the delay queue. */
	public class DelayedItem implements Delayed {
		/**
		 * Filename format is "<time>.<sequence>.item". The time is when the item becomes
		 * available.
		 */
		protected final String filename;

		public DelayedItem(String filename) {
			this.filename = filename;
		}

		@Override
		public long getDelay(TimeUnit unit) {
			// Zero or negative once the item's time has passed. The DelayQueue only releases items
			// in that state.
			long delay = getTime(filename) - System.currentTimeMillis();
			return unit.convert(delay, TimeUnit.MILLISECONDS);
		}

		@SuppressWarnings("unchecked")
		@Override
		public int compareTo(Delayed o) {
			DelayedItem that = (DelayedItem)o;
			long diff = getTime(filename) - getTime(that.filename);
			// Items with the same time are ordered by sequence number.
			if (diff == 0)
				diff = getSequence(filename) - getSequence(that.filename);
			return Utils.signum(diff);
		}
	}

	protected static long getTime(String filename) {
		return Long.parseLong(Strings.substring(filename, ".", 0));
	}

	protected static long getSequence(String filename) {
		return Long.parseLong(Strings.substring(filename, ".", 1));
	}

	/**
	 * Constructs a new FileSpool.
	 * @param dir the directory to store the spool's items
	 * @throws IOException if the operation encounters an I/O failure
	 */
	public FileSpool(File dir) throws IOException {
		dir.mkdirs();
		if (!dir.isDirectory() || !dir.canRead() || !dir.canWrite())
			throw new IOException("can't read or write to directory " + dir);
		this.dir = dir;
		sequence = new AtomicLong();
		queue = new DelayQueue<FileSpool<T>.DelayedItem>();
		processing = new ConcurrentHashMap<T, File>();
	}

	protected File createFile(long time) throws IOException {
		// A non-positive time means available now.
		if (time <= 0)
			time = System.currentTimeMillis();
		for (int i = 0; i < 100; i++) {
			String filename = time + "." + sequence.incrementAndGet() + ".item";
			File f = new File(dir, filename);
			// createNewFile is atomic, so concurrent adds never share a file. A collision just
			// retries with the next sequence number, up to 100 times.
			if (f.createNewFile())
				return f;
		}
		throw new IOException("can't create next file - too many attempts");
	}

	protected void load() {
		queue.clear();
		long max = 0;
		for (File f : dir.listFiles()) {
			String filename = f.getName();
			try {
				getTime(filename);
				long seq = getSequence(filename);
				if (seq > max)
					max = seq;
				queue.add(new DelayedItem(filename));
			} catch (NumberFormatException e) {
				// ignore files not named like spool items
			}
		}
		// Restarts numbering above every existing item, so new names do not collide with loaded
		// files.
		sequence.set(max + 1);
	}

	/**
	 * Initializes the spool, loading the existing items from its directory.
	 */
	@Override
	public void init() {
		// Items must be queued before the base class starts taking them.
		load();
		super.init();
	}

	@Override
	public Collection<T> shutdown(long timeout) {
		// clear pending items before shutting down
		queue.clear();
		return super.shutdown(timeout);
	}

	@Override
	public void add(T item, long beginTime) throws IOException {
		File file = createFile(beginTime);
		try {
			Files.serialize(file, item);
			// Queued only after the file is fully written. On failure, the file is removed so the
			// next load does not pick it up.
			queue.offer(new DelayedItem(file.getName()));
		} catch (IOException ioe) {
			file.delete();
			throw ioe;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected T next() throws InterruptedException, Exception {
		// Blocks until an item's time has passed.
		File file = new File(dir, queue.take().filename);
		T item = (T)Files.deserialize(file);
		// Remembers the file so it can be deleted on completion. This depends on T's equals and
		// hashCode.
		processing.put(item, file);
		return item;
	}

	@Override
	protected void processComplete(T item, Throwable t) {
		// The file is deleted whatever the outcome t.
		processing.remove(item).delete();
	}
}
