/*
 * Checks FileDir, a folder of files tracked by an index file, opened at a fixed cache path through
 * open(), which requires init to succeed. One test covers writing, reading, prefix filtering and
 * deleting, then reopening after finalize, when a second instance must rebuild its entries from
 * the index. Another feeds in an index with its first 14 bytes removed, which the test's own
 * comment calls the timer line, and one cut down to five bytes. The last two cover
 * least-recently-used eviction at a set capacity and a listener that takes over an evicted file.
 */
package android.taobao.filecache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDirTest {
	File root;

	@Before
	public void folder() {
		root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "filedir");
	}

	static ByteBuffer text(String s) {
		return ByteBuffer.wrap(s.getBytes());
	}

	FileDir open() {
		// init must return true before any read or write; both of its arguments are null here.
		FileDir dir = new FileDir(root.getAbsolutePath(), false);
		assertTrue(dir.init(null, null));
		return dir;
	}

	@Test
	public void filesAreWrittenReadFilteredDeletedKeptAcrossInstancesAndCleared() throws Throwable {
		FileDir dir = open();
		assertTrue(dir.write("a/1.txt", text("one")));
		assertTrue(dir.write("a/2.txt", text("two")));
		assertTrue(dir.write("b/3.txt", text("three")));
		assertEquals("one", new String(dir.read("a/1.txt")));
		// filtrFile matches by prefix, so "a/" gives both files under a; they are sorted first
		// because the test does not rely on the returned order.
		String[] inA = dir.filtrFile("a/");
		Arrays.sort(inA);
		assertArrayEquals(new String[] { "a/1.txt", "a/2.txt" }, inA);
		assertTrue(dir.delete("a/2.txt"));
		assertFalse(new File(root, "a/2.txt").exists());
		assertNull(dir.read("a/2.txt"));

		// the process ends and a new one opens the folder from its index
		dir.finalize();
		FileDir again = open();
		assertEquals("one", new String(again.read("a/1.txt")));
		assertEquals("three", new String(again.read("b/3.txt")));
		assertNull(again.read("a/2.txt"));
		// clear removes both the entries and the files, leaving the dir empty.
		assertTrue(again.clear());
		assertTrue(again.isEmpty());
		assertFalse(new File(root, "b/3.txt").exists());
	}

	@Test
	public void anIndexWithoutItsTimerOrCutShortIsTakenAndRewritten() throws Throwable {
		FileDir dir = open();
		dir.write("c1", text("1"));
		dir.write("c2", text("2"));
		dir.finalize();
		// an older index: the same records without the timer line
		Path index = new File(root, FileDir.FILEINFO).toPath();
		byte[] all = Files.readAllBytes(index);
		// Dropping the first 14 bytes leaves only the records. The reopened dir must still read
		// c1; after c3 is written and finalize runs, a third instance must see all three, so the
		// index was written back in a form it reads.
		Files.write(index, Arrays.copyOfRange(all, 14, all.length));
		FileDir older = open();
		assertEquals("1", new String(older.read("c1")));
		older.write("c3", text("3"));
		older.finalize();
		FileDir again = open();
		assertEquals("1", new String(again.read("c1")));
		assertEquals("2", new String(again.read("c2")));
		assertEquals("3", new String(again.read("c3")));
		again.finalize();

		// an index cut short by an interrupted write
		Files.write(index, "12345".getBytes());
		assertTrue(open().isEmpty());
	}

	@Test
	public void overCapacityTheLeastRecentlyUsedFileGoes() {
		FileDir dir = open();
		// Reading f1 after writing f2 makes f2 the least recently used, so writing f3 over
		// capacity removes f2 from both the index and the disk while f1 stays.
		dir.setCapacity(3);
		dir.write("f1", text("1"));
		dir.write("f2", text("2"));
		dir.read("f1");
		dir.write("f3", text("3"));
		assertNull(dir.read("f2"));
		assertFalse(new File(root, "f2").exists());
		assertEquals("1", new String(dir.read("f1")));
	}

	@Test
	public void aListenerThatTakesTheOverflowKeepsTheFileOnDisk() {
		FileDir dir = open();
		final List<String> told = new ArrayList<String>();
		dir.setListener(new FileDirListener() {
			public boolean onFileOverflow(String fileName) {
				told.add(fileName);
				return true;
			}
		});
		// At capacity 2, writing g2 evicts g1. The listener receives g1's absolute path and
		// returns true, after which the index forgets g1 but the file stays on disk.
		dir.setCapacity(2);
		dir.write("g1", text("1"));
		dir.write("g2", text("2"));
		assertEquals(Arrays.asList(new File(root, "g1").getAbsolutePath()), told);
		assertNull(dir.read("g1"));
		assertTrue(new File(root, "g1").exists());
	}
}
