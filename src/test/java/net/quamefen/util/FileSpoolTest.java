/*
 * Checks that FileSpool keeps each added item as a file in its directory, hands items whose time
 * has come to process, removes the file once process returns or throws, and that a new spool on
 * the same directory picks up, after init, the items still pending.
 */
package net.quamefen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSpoolTest {

	static class Recorder extends FileSpool<String> {
		final BlockingQueue<String> processed = new LinkedBlockingQueue<>();

		Recorder(File dir) throws IOException {
			super(dir);
		}

		@Override
		protected void process(String item) throws Exception {
			processed.add(item);
			if (item.startsWith("fail"))
				throw new Exception(item);
		}
	}

	@Test
	void processesInDueOrderAndSurvivesRestart(@TempDir File dir) throws Exception {
		Recorder spool = new Recorder(dir);
		spool.init();
		// Due two seconds ahead, so it is still waiting when the first spool shuts down and is
		// left for the restart.
		spool.add("later", System.currentTimeMillis() + 2000);
		spool.add("first", 0);
		// process throws for this item, yet the file count below expects its file removed like a
		// successful one's.
		spool.add("fail second", 0);
		assertEquals("first", spool.processed.poll(1, TimeUnit.SECONDS));
		assertEquals("fail second", spool.processed.poll(1, TimeUnit.SECONDS));
		assertTrue(spool.shutdown(1000).isEmpty());
		assertTrue(spool.processing.isEmpty());
		// only the pending item's file is left
		assertEquals(1, dir.list().length);

		Recorder restarted = new Recorder(dir);
		restarted.init();
		assertEquals("later", restarted.processed.poll(5, TimeUnit.SECONDS));
		restarted.shutdown(1000);
		assertEquals(0, dir.list().length);
	}
}
