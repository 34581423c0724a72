/*
 * Uses the AssetLoader that RunningApp's start created, so the @Before only picks it up. Files are
 * opened under integer ids chosen by the caller, and read, seek and tell then act on the id like a
 * file handle. Ids never opened, closed, or dropped by Term give defaults instead of throwing.
 */
package com.norvitra.talesoflink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** MainActivity's AssetLoader, on the test asset Data/page.html. */
public class AssetLoaderTest extends RunningApp {
	/**
	 * Must equal the test asset's bytes, final newline included, because every length and slice
	 * below is derived from it.
	 */
	private static final byte[] PAGE = "<html><body>page</body></html>\n".getBytes(StandardCharsets.UTF_8);
	private AssetLoader assets;

	@Before
	public void loader() {
		assets = MainActivity.m_AssetLoader;
	}

	@Test
	public void anAssetReadsLikeAFile() {
		assertEquals(5, assets.AssetOpen("Data/page.html", 5));
		assertArrayEquals(Arrays.copyOf(PAGE, 6), assets.AssetRead(5, 6));
		assertEquals(6, assets.AssetTell(5));
		// Whence 2 counts from the end. With -4 the position becomes length minus 4, so the next
		// read gets only those 4 bytes although 10 are asked for.
		assertEquals(PAGE.length - 4, assets.AssetSeek(5, -4, 2));
		assertArrayEquals(Arrays.copyOfRange(PAGE, PAGE.length - 4, PAGE.length), assets.AssetRead(5, 10));
		// At the end of the file a read gives an empty array, not null; null is kept for ids that
		// are not open.
		assertEquals(0, assets.AssetRead(5, 10).length);
		assertArrayEquals(PAGE, assets.AssetFullRead(5));
		assets.AssetClose(5);
		assertNull(assets.AssetFullRead(5));
		assets.AssetOpen("Data/page.html", 6);
		assets.Term();
		assertNull(assets.AssetRead(6, 1));
	}

	@Test
	public void seekClampsToTheFileAndUnknownIdsGiveTheirDefaults() {
		assets.AssetOpen("Data/page.html", 1);
		// Whence 0 counts from the start and clamps 100 to the length. Whence 1 counts from the
		// current position and clamps -100 to 0, and 3 from 0 gives 3. Whence 7 is not known and
		// leaves the position at 3.
		assertEquals(PAGE.length, assets.AssetSeek(1, 100, 0));
		assertEquals(0, assets.AssetSeek(1, -100, 1));
		assertEquals(3, assets.AssetSeek(1, 3, 1));
		assertEquals(3, assets.AssetSeek(1, 9, 7));
		assertEquals(-1, assets.AssetSeek(2, 0, 0));
		assertEquals(0, assets.AssetTell(2));
		assertNull(assets.AssetRead(2, 1));
		assertEquals(-1, assets.AssetOpen("Data/none.html", 2));
		assertNull(assets.AssetFullRead(2));
	}

	@Test
	public void filesAreFoundCopiedAndFlushed() throws Exception {
		assertEquals(1, assets.IsAssetFile("Data/page.html"));
		assertEquals(0, assets.IsAssetFile("Data/none.html"));
		String copy = MainActivity.LocalDocuments_Path + "/page.html";
		assertFalse(assets.IsFile(copy));
		assets.AssetCopy("Data/page.html", copy);
		assertTrue(assets.IsFile(copy));
		assertArrayEquals(PAGE, Files.readAllBytes(new File(copy).toPath()));
		AssetLoader.AssetFlush();
		assertFalse(new File(MainActivity.LocalDocuments_Path, "dummy.txt").exists());
	}
}
