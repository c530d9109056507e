/*
 * Tests JSFiles as the page would call it: plain file operations in the app's files directory,
 * asset access, and background copies and zip/unzip whose results arrive as page events. io_utils
 * calls the IOUtils helpers directly on a temporary directory, without starting the app.
 */
package com.norteren.ab;

import static com.norteren.ab.StartApp.event;
import static com.norteren.ab.StartApp.page;
import static com.norteren.ab.StartApp.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	@Test
	public void files_and_assets_from_the_page() throws Exception {
		start();
		JSFiles files = page("_JSFiles_");
		String dir = files.getFilesDir();
		String a = dir + "/a.txt";
		assertTrue(files.write(a, "hello"));
		assertTrue(files.append(a, " world"));
		assertEquals("hello world", files.read(a));
		// The length is in bytes: "hello world" is 11.
		assertEquals(11, files.length(a));
		// Reads 3 bytes from offset 2, "llo", as uppercase hex.
		assertEquals("6C6C6F", files.readHex(a, 2, 3));
		assertTrue(files.mkdirs(dir + "/sub/deep"));
		assertTrue(files.isDirectory(dir + "/sub/deep"));
		assertTrue(files.rename(a, dir + "/sub/b.txt"));
		assertFalse(files.exists(a));
		// list returns a JSON array of quoted names.
		assertTrue(files.list(dir + "/sub").contains("\"b.txt\""));
		// Copies the folder recursively, so copy/b.txt exists afterwards.
		assertTrue(files.copy(dir + "/sub", dir + "/copy"));
		assertEquals("hello world", files.read(dir + "/copy/b.txt"));
		Set<PosixFilePermission> folder = Files.getPosixFilePermissions(new File(dir, "copy").toPath());
		Set<PosixFilePermission> file = Files.getPosixFilePermissions(new File(dir, "copy/b.txt").toPath());
		// Copied folders must not be world-writable, and copied files neither world-writable nor
		// world-executable.
		assertFalse(folder.contains(PosixFilePermission.OTHERS_WRITE));
		assertFalse(file.contains(PosixFilePermission.OTHERS_WRITE) || file.contains(PosixFilePermission.OTHERS_EXECUTE));
		assertTrue(files.delete(dir + "/copy/b.txt"));
		assertFalse(files.exists(dir + "/copy/b.txt"));
		// A missing parent directory is not created: the write fails and getLastError is set.
		assertFalse(files.write(dir + "/no/such/x.txt", "x"));
		assertNotNull(files.getLastError());
		assertFalse(files.copy(dir + "/no/such", dir + "/copy2"));

		String page = files.readAsset("index.html");
		assertTrue(page.contains("<html>"));
		assertTrue(files.listAssets("").contains("\"index.html\""));
		assertTrue(files.isAssetFile("index.html"));
		assertTrue(files.copyAssets("index.html", dir + "/assets/index.html"));
		assertEquals(page, files.read(dir + "/assets/index.html"));
		assertNull(files.readAsset("nosuch.html"));
		assertEquals("text/html", files.extensionToMimeType("html"));
		// getPublicDir maps a known name to a public directory path and returns null for an
		// unknown name.
		assertTrue(files.getPublicDir("downloads").endsWith("/Download"));
		assertNull(files.getPublicDir("nosuch"));
	}

	@Test
	public void copy_in_background_and_zip() throws Exception {
		start();
		JSFiles files = page("_JSFiles_");
		String dir = files.getFilesDir();
		files.mkdirs(dir + "/src/inner");
		files.write(dir + "/src/one.txt", "one");
		files.write(dir + "/src/inner/two.txt", "two");
		// Takes a JSON array of src/dst pairs and fires one event with the count when done. The
		// status then reports the bytes copied: "one" plus "two" is 6.
		files.copyInBackground("[{\"src\":\"" + dir + "/src/one.txt\",\"dst\":\"" + dir + "/out/1.txt\"},"
				+ "{\"src\":\"" + dir + "/src/inner/two.txt\",\"dst\":\"" + dir + "/out/2.txt\"}]");
		assertEquals(2, event("CopyInBackgroundFinished").getInt("count"));
		JSONObject status = new JSONObject(files.getBackgroundStatus());
		assertTrue(status.getBoolean("finished"));
		assertEquals(6, status.getLong("totalBytesCopied"));
		assertEquals("two", files.read(dir + "/out/2.txt"));

		// An explicit "d/" directory entry comes before its file; unzip has to create d as a
		// folder so that d/x.txt can be written under it.
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(dir + "/dirs.zip"))) {
			zos.putNextEntry(new ZipEntry("d/"));
			zos.putNextEntry(new ZipEntry("d/x.txt"));
			zos.write("x".getBytes());
		}
		files.unzip(dir + "/dirs.zip", dir + "/unzipped2");
		assertFalse(event("unzipFinished").has("error"));
		assertEquals("x", files.read(dir + "/unzipped2/d/x.txt"));

		// Entry names are relative to src, so unzipping puts one.txt and inner/two.txt directly
		// under unzipped.
		files.zip(dir + "/src", dir + "/src.zip");
		assertFalse(event("zipFinished").has("error"));
		files.unzip(dir + "/src.zip", dir + "/unzipped");
		assertEquals(2, event("unzipFinished").getInt("count"));
		assertEquals("one", files.read(dir + "/unzipped/one.txt"));
		assertEquals("two", files.read(dir + "/unzipped/inner/two.txt"));

		// A missing source gives count 0 and an error that names the file.
		files.copyInBackground("[{\"src\":\"" + dir + "/missing.txt\",\"dst\":\"" + dir + "/out/3.txt\"}]");
		JSONObject failed = event("CopyInBackgroundFinished");
		assertEquals(0, failed.getInt("count"));
		assertTrue(failed.getString("error").contains("missing.txt"));
	}

	@Test
	public void io_utils() throws Exception {
		File dir = Files.createTempDirectory("io").toFile();
		File folder = new File(dir, "m_folder");
		folder.mkdir();
		File a = new File(dir, "a.txt");
		File b = new File(dir, "b.txt");
		Files.write(a.toPath(), "aaa".getBytes());
		Files.write(b.toPath(), "b".getBytes());
		Files.write(new File(folder, "c.txt").toPath(), "cc".getBytes());
		// a is older than b; the folder has the current time, so it is the newest.
		a.setLastModified(1000000000000L);
		b.setLastModified(1500000000000L);

		File[] list = { b, folder, a };
		// Read from the results: the third argument picks ascending order and the fourth puts
		// folders first. By name ascending the order is folder, a, b; descending it is folder, b,
		// a.
		IOUtils.sortFiles(list, IOUtils.SORT_BY_NAME, true, true);
		assertArrayEquals(new File[] { folder, a, b }, list);
		IOUtils.sortFiles(list, IOUtils.SORT_BY_NAME, false, true);
		assertArrayEquals(new File[] { folder, b, a }, list);
		// By size ascending, b (1 byte) comes before a (3 bytes).
		IOUtils.sortFiles(list, IOUtils.SORT_BY_SIZE, true, true);
		assertArrayEquals(new File[] { folder, b, a }, list);
		// By date descending, b comes before the older a.
		IOUtils.sortFiles(list, IOUtils.SORT_BY_DATE, false, true);
		assertArrayEquals(new File[] { folder, b, a }, list);
		// With folders not kept first, ascending date puts a, the oldest entry, in front.
		IOUtils.sortFiles(list, IOUtils.SORT_BY_DATE, true, false);
		assertEquals(a, list[0]);

		// dir itself counts as a folder: 2 folders (dir, m_folder) and 3 files (a, b, c).
		IOUtils.FileCounts counts = IOUtils.countFilesAndFolders(dir, null);
		assertEquals(2, counts.numFolders);
		assertEquals(3, counts.numFiles);
		// isDownTheTree is true when the second file lies inside the first directory's tree.
		assertTrue(IOUtils.isDownTheTree(dir, new File(folder, "c.txt")));
		assertFalse(IOUtils.isDownTheTree(folder, a));

		File copy = new File(dir.getParentFile(), dir.getName() + "-copy");
		IOUtils.copyFolder(dir, copy);
		assertEquals("cc", new String(Files.readAllBytes(new File(copy, "m_folder/c.txt").toPath())));
		// countFiles is recursive: a, b and m_folder/c.txt make 3.
		assertEquals(3, IOUtils.countFiles(copy));
		assertTrue(IOUtils.deleteFolder(copy));
		assertFalse(copy.exists());
		assertTrue(IOUtils.deleteFolder(dir));
	}
}
