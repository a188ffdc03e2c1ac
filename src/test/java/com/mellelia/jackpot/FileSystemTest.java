/*
 * Tests FileSystem, a named store that tracks files under a base directory, each with a tag and a
 * version. setUp launches the host activity, initializes the "main" instance on files/store,
 * writes zero-filled files of 3, 5 and 7 bytes, and registers them with modify. a.dat and b.dat
 * get tag chara with versions 1 and 2; c.dat gets bgm with version 3. The tests then query sizes,
 * counts, access times and versions, remove entries, and flush a toc file that a second instance
 * reloads.
 */
package com.mellelia.jackpot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mellelia.aoe.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileSystemTest {
	private Activity activity;
	private String base;
	private FileSystem fs;

	@Before
	public void setUp() throws Exception {
		activity = AppHost.launch();
		base = activity.getFilesDir() + "/store";
		fs = FileSystem.getInstance("main");
		fs.initialize("main", base);
		write("a.dat", 3);
		write("b.dat", 5);
		write("c.dat", 7);
		assertTrue(fs.modify("a.dat", "chara", 1));
		assertTrue(fs.modify("b.dat", "chara", 2));
		assertTrue(fs.modify("c.dat", "bgm", 3));
	}

	private void write(String path, int size) throws Exception {
		try (FileOutputStream out = new FileOutputStream(base + "/" + path)) {
			out.write(new byte[size]);
		}
	}

	@Test
	public void instancesAreKeptPerSlotAndAnswerQueries() {
		assertSame(fs, FileSystem.getInstance("main"));
		// The instance is also kept in the activity, cast to InstanceHolder, under
		// FILE_SYSTEM_PREFIX plus the store's name.
		assertSame(fs, ((InstanceHolder) activity).get(FileSystem.FILE_SYSTEM_PREFIX + "main"));
		assertNotSame(fs, FileSystem.getInstance("other"));
		// modify refuses a path with no file behind it, which is why the setUp calls succeed only
		// after the writes.
		assertFalse(fs.modify("missing.dat", "chara", 1));

		assertEquals(2, fs.getVersion("b.dat"));
		// Misses give sentinels rather than exceptions: -1 for a version, "" for a path, null for
		// an access time.
		assertEquals(-1, fs.getVersion("missing.dat"));
		assertEquals(base + "/a.dat", fs.getFullPath("a.dat", true));
		assertEquals("", fs.getFullPath("missing.dat", true));
		assertEquals(5, fs.getUsedSize("b.dat"));
		// chara sums a.dat and b.dat, 3 + 5 = 8. A repeated tag in getUsedSizeByTags is counted
		// once, so the result is still 8, and the whole store is 3 + 5 + 7 = 15.
		assertEquals(8, fs.getUsedSizeByTag("chara"));
		assertEquals(8, fs.getUsedSizeByTags(new String[] {"chara", "chara"}));
		assertEquals(15, fs.getUsedSizeAll());
		assertTrue(fs.getLastAccessTime("a.dat").matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertNull(fs.getLastAccessTime("missing.dat"));
		assertEquals(2, fs.getLastAccessTimeByTag("chara").getPaths().length);
		assertArrayEquals(new String[] {"c.dat"}, fs.getLastAccessTimeByTags(new String[] {"bgm"}).getPaths());
		assertEquals(3, fs.getLastAccessTimeAll().getLastAccessTimes().length);
		assertEquals(3, fs.getCount());
		assertEquals(2, fs.getCountByTag("chara"));
		assertEquals(3, fs.getCountByTags(new String[] {"chara", "bgm"}));
		assertTrue(fs.isContains("a.dat", true));
		assertFalse(fs.isContains("missing.dat", false));
		// a.dat holds version 1, so asking with 1 needs no update, asking with 2 does, and an
		// untracked path does too.
		assertFalse(fs.verifyNeedUpdate("a.dat", 1));
		assertTrue(fs.verifyNeedUpdate("a.dat", 2));
		assertTrue(fs.verifyNeedUpdate("missing.dat", 1));
	}

	@Test
	public void lastAccessTimesAreRightWhenReadFromSeveralThreads() throws Exception {
		String[] paths = {"a.dat", "b.dat", "c.dat"};
		String[] expected = new String[paths.length];
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
		for (int i = 0; i < paths.length; i++) {
			File file = new File(base + "/" + paths[i]);
			// Each file gets its own modification time, 123456789000 ms apart, so an answer given
			// for the wrong path differs from the expected string.
			assertTrue(file.setLastModified(1000000000000L + i * 123456789000L));
			expected[i] = format.format(file.lastModified());
		}
		AtomicInteger wrong = new AtomicInteger();
		Thread[] readers = new Thread[4];
		for (int t = 0; t < readers.length; t++) {
			final int first = t;
			readers[t] = new Thread(() -> {
				for (int n = 0; n < 3000; n++) {
					// Each of the 4 threads starts on a different path and cycles through all
					// three, so different paths are asked for at the same moment. Thrown
					// exceptions count as wrong answers as well.
					int i = (first + n) % paths.length;
					try {
						if (!expected[i].equals(fs.getLastAccessTime(paths[i]))) {
							wrong.incrementAndGet();
						}
					} catch (RuntimeException e) {
						wrong.incrementAndGet();
					}
				}
			});
			readers[t].start();
		}
		for (Thread reader : readers) {
			// Each join waits up to 30 s, so a stuck reader delays the test but does not block it
			// forever.
			reader.join(30000);
		}
		assertEquals(0, wrong.get());
	}

	@Test
	public void removalsReturnWhatWent() {
		assertTrue(fs.remove("a.dat"));
		assertFalse(new File(base + "/a.dat").exists());
		assertFalse(fs.remove("a.dat"));
		// a.dat is already gone, so removing by chara returns only b.dat. getRemoveByTags leaves
		// out the tag that matched nothing, so tags and paths hold just bgm and c.dat.
		assertArrayEquals(new String[] {"b.dat"}, fs.getRemoveByTag("chara").getValues());
		TaggedPathSetDataForUnity removed = fs.getRemoveByTags(new String[] {"none", "bgm"});
		assertArrayEquals(new String[] {"bgm"}, removed.getTags());
		assertArrayEquals(new String[] {"c.dat"}, removed.getPaths());
		assertEquals(0, fs.getCount());
	}

	@Test
	public void entriesWhoseFilesAreGoneAreRemoved() {
		new File(base + "/b.dat").delete();
		// The entry whose file was deleted outside the store is dropped on the first call. A
		// second call finds nothing, and a.dat and c.dat remain.
		assertArrayEquals(new String[] {"b.dat"}, fs.getRemoveNotExistFiles().getValues());
		assertEquals(0, fs.getRemoveNotExistFiles().getValues().length);
		assertEquals(2, fs.getCount());
	}

	@Test
	public void flushWritesTheTocThatANewInstanceReads() throws Exception {
		assertTrue(fs.flush());
		String toc = new Scanner(new File(base + "/toc"), "UTF-8").useDelimiter("\\A").next();
		// Passing toc as the message prints the file's content when the XML check fails.
		assertTrue(toc, toc.startsWith("<?xml") && toc.contains("a.dat") && toc.contains("chara"));
		FileSystem reloaded = FileSystem.getInstance("reloaded");
		reloaded.initialize("reloaded", base);
		assertEquals(3, reloaded.getCount());
		assertEquals(3, reloaded.getVersion("c.dat"));

		// reloaded reads 2 entries after the first instance removes c.dat and is disposed, so the
		// removal reaches the toc on disk.
		fs.remove("c.dat");
		fs.dispose();
		reloaded.initialize("reloaded", base);
		assertEquals(2, reloaded.getCount());

		// clear empties the store and deletes everything under base, toc included, leaving an
		// empty directory.
		reloaded.clear();
		assertEquals(0, reloaded.getCount());
		assertEquals(Arrays.asList(), Arrays.asList(new File(base).list()));
	}
}
