/*
 * Tests CheekyLoaderDietText on small resources under /resource/. Each test gets a fresh loader
 * initialised from the one started MIDlet. The tests cover grouping and indexes, slice-by-slice
 * loading, path building, text decoding and replacing an entry.
 */
package com.pelvoza.J2ME.JarLoader;

import static org.junit.Assert.*;

import com.pelvoza.J2ME.CheekyMIDlet;
import com.pelvoza.J2ME.Phone;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The text loader on small test data under /resource/, with the started MIDlet's properties.
 */
public class LoaderTest
{
	static CheekyMIDlet midlet;
	CheekyLoaderDietText loader;

	@BeforeClass
	public static void startPhone() throws Exception
	{
		midlet = Phone.start();
	}

	@Before
	public void newLoader()
	{
		loader = new CheekyLoaderDietText();
		loader.init(midlet);
	}

	static byte[] bytes(String name) throws Exception
	{
		InputStream in = LoaderTest.class.getResourceAsStream(name);
		byte[] data = new byte[in.available()];
		in.read(data);
		return data;
	}

	@Test
	public void loadsImagesTextAndRawBytesFromTheJar() throws Exception
	{
		int image = loader.addImage("dot", false);
		int text = loader.addString("lines.txt", true);
		// The six-argument form with APPEND_INDEX queues a new entry; as the checks below show,
		// this one keeps the raw bytes and leaves its lines unparsed.
		int raw = loader.addString("lines.txt", false, true, false, null, CheekyLoaderDietText.APPEND_INDEX);

		assertTrue(loader.process(1000));
		assertEquals(100, loader.getPercent());
		// Element 0 of an image group is its first image; the dot image is 3 pixels wide.
		assertEquals(3, ((Image) loader.getMedia()[image][0]).getWidth());
		assertArrayEquals(new String[] { "one", "two" }, loader.getMedia(text));
		assertArrayEquals(bytes("/resource/en/lines.txt"), loader.getRawBytes(raw));
		assertNull("lines are parsed only when asked", loader.getMedia(raw));
	}

	@Test
	public void imagesQueuedAfterALoadOrAFreshInitLoadToo()
	{
		loader.addImage("dot", false);
		assertTrue(loader.process(1000));
		int later = loader.addImage("dot", false);
		// A group queued after a complete load is loaded by a later process call.
		assertTrue("a group added after the load", loader.process(1000));
		assertNotNull(loader.getMedia()[later][0]);

		// Calling init again starts the queues and counts afresh; the percent is 100 for the new
		// group alone.
		loader.init(midlet);
		int again = loader.addImage("dot", false);
		assertTrue(loader.process(1000));
		assertEquals("the loaded count starts again", 100, loader.getPercent());
		assertNotNull(loader.getMedia()[again][0]);
	}

	@Test
	public void imagePathsFollowTheLocaleTheFlagsAndTheCount()
	{
		loader.addImage("dot", 2, true);
		loader.setFlags(2);
		loader.addImage("dot", 2, false);
		loader.addImage("dot", false);
		// The locale flag inserts the en folder and a count appends an index from 0. After
		// setFlags(2) the index takes two digits, and a single image has no index at all.
		assertEquals("[/resource/images/en/dot0.png, /resource/images/en/dot1.png, /resource/images/dot00.png, "
				+ "/resource/images/dot01.png, /resource/images/dot.png]", loader.m_imgFileNameList.toString());
	}

	@Test
	public void processWorksInSlicesAndCountsFailedLoads()
	{
		int missing = loader.addImage("missing", false);
		loader.addImage("dot", false);
		loader.addImage("dot", false);

		// Even with no time budget each call loads one entry: one of three is 33 percent. The
		// missing image counts as handled.
		assertFalse(loader.process(0));
		assertEquals(33, loader.getPercent());
		assertFalse(loader.process(0));
		assertFalse(loader.process(0));
		// The last entry brings the percent to 100 while process still returns false; completion
		// is reported on the call after it.
		assertEquals(100, loader.getPercent());
		assertTrue(loader.process(0));
		assertNull(loader.getMedia()[missing][0]);
	}

	@Test
	public void textIsReadAsUtf16AfterAByteOrderMarkAndEmptyLinesKeptOnRequest()
	{
		int bom = loader.addString("bom.txt", true);
		int kept = loader.addString("lines.txt", false);
		assertTrue(loader.process(1000));
		// bom.txt starts with a byte order mark and is read as UTF-16, so the non-ASCII letter
		// survives.
		assertArrayEquals(new String[] { "Hi", "W\u00f6rld" }, loader.getMedia(bom));
		// With skipEmpty false the blank middle line is kept as an empty string.
		assertArrayEquals(new String[] { "one", "", "two" }, loader.getMedia(kept));
	}

	@Test
	public void replacingAnEntryLoadsItAgain()
	{
		int index = loader.addString("lines.txt", true);
		assertTrue(loader.extractData(System.currentTimeMillis(), 1000));
		// Passing an existing index as the last argument replaces that entry and returns the same
		// index; the next extract loads the new file into it.
		assertEquals(index, loader.addString("bom.txt", true, false, true, null, index));
		assertTrue(loader.extractData(System.currentTimeMillis(), 1000));
		assertArrayEquals(new String[] { "Hi", "W\u00f6rld" }, loader.getMedia(index));
	}
}
