package com.pelvoza.J2ME.JarLoader;

import com.pelvoza.J2MEShared.ckyLoader;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
*	CheekyLoaderDiet
*	<pre>
*			Lightweight cheeky loader:
*			+ queues PNG images from the jar, grouped by addImage call
*			+ loads them in time slices (see process) into an accessible Object[][] (one row per image group)
*			+ accessor functions to get the required "config variables"
*	</pre>
*/
public class CheekyLoaderDiet extends Thread implements ckyLoader
{

	protected MIDlet		m_midlet;
	protected boolean		m_bDebug;
	protected String		m_locale = "en";
	protected String		m_resourcepath;
	protected String		m_imagepath;

	private int flags = 1;

	protected Vector		m_imgFileNameList;				// list of the files for the media
	protected Vector		m_imgDataList;					// this will hold imgFileName's parallel array

	private final static int		LEVEL_LOW = 0;
	private final static int		LEVEL_MEDIUM = 1;
	private final static int		LEVEL_HIGH = 2;
	private final static int		LEVEL_MAX = 3;	
	private final static int		LEVEL_CUSTOM = 4;		

	private final static byte		KIND_NONE = 0;
	private final static byte		KIND_IMAGE = 1;
	private final static byte		KIND_SOUND = 2;
	private final static byte		KIND_TEXT = 3;

	private final static byte		STATE_PENDING = 0;
	private final static byte		STATE_DONE = 1;

	private static int imageGroupCount = 0;

	protected static final int		DEFAULT_VECTSIZE = 35;

	private final static String PNG_EXTENSION = ".png";

	private Image[][] imageGroups;
	private int currentGroup;
	private int groupIndex;

	protected int m_nImageFilesLoaded = 0;

	private boolean imagesAdded;

	private static Image logoImage = null;

	public CheekyLoaderDiet() {}

	public void init(Object midlet)
	{
		// init must run before any addImage or addString call, because it creates the queues those
		// calls append to. Running it again replaces the queues and drops the images loaded so far.
		m_midlet = (MIDlet)midlet; // will help in looking up application properties

		String tmpBool = m_midlet.getAppProperty("debug");
		// Debug output is switched on only when the property is exactly "1".
		if (tmpBool != null && tmpBool.compareTo("1") == 0)
			m_bDebug = true;

		m_resourcepath = m_midlet.getAppProperty("resourcepath");	// could be used to override the default path (below) and point to a different path in the jar
		if (m_resourcepath == null)
			m_resourcepath = "/resource/";

		m_imagepath = m_midlet.getAppProperty("imagepath");
		if (m_imagepath == null)
			m_imagepath = "images/";

		String initLocale = m_midlet.getAppProperty("locale");
		// Only a two-letter code is accepted. A platform value such as "en-US" fails the length
		// test, so "en" stays.
		if (initLocale != null && initLocale.length ()== 2)
			m_locale = initLocale;
		else
		{	// get the locale form the platform
			initLocale = System.getProperty("microedition.locale");
			if (initLocale != null && initLocale.length ()== 2)
				m_locale = initLocale;
		}
		m_imgFileNameList = new Vector (DEFAULT_VECTSIZE);
		m_imgDataList = new Vector(DEFAULT_VECTSIZE);
		m_nImageFilesLoaded = 0;
		imageGroups = null;

		try {
			// logoImage is static, so it is loaded once per class. After a failed load it stays
			// null, and the next init tries again.
			if (logoImage == null) {
				// Cheeky logo image should be showed even if CheekyLoader.init is called again.
				String logoImageFileName = m_midlet.getAppProperty ("logo");
				if (logoImageFileName == null) logoImageFileName = "/com/pelvoza/J2ME/images/cheekywireless.png";
				logoImage = Image.createImage (logoImageFileName);
			}
		} catch (java.io.IOException e) {
			sysOut ("CheekyLoaderDiet.init: cheeky logo not found!");
		}
	}

	public void setFlags(int id)
	{
		// Bits can only be added; nothing here clears a flag.
		flags |=id;		
	}
	public int getFlags()
	{
		return flags;
	}

	protected boolean extractData (long ctime, int slice)
	{	boolean bResult = true;

		// The row array is sized by the addImage calls made so far, and grows for groups added after
		// a load. currentGroup starts at -1 so the first entry always opens a new row.
		if (imageGroups == null) {
			imageGroups = new Image[imageGroupCount][];
			currentGroup = -1;
		} else if (imageGroups.length < imageGroupCount) {
			Image[][] grownGroups = new Image[imageGroupCount][];
			System.arraycopy(imageGroups, 0, grownGroups, 0, imageGroups.length);
			imageGroups = grownGroups;
		}

		// resume after the images that were already loaded
		int nLastLoadedImageIndex = m_nImageFilesLoaded;

		for (int i = nLastLoadedImageIndex;i < m_imgFileNameList.size (); i++) {
   			byte[] imageData = (byte[])m_imgDataList.elementAt (i);

			// imageData holds count, group, state and kind, in that order (see addImage).
			byte newCurrentGroup = imageData[1];
			if (currentGroup != newCurrentGroup) {
				currentGroup = newCurrentGroup;
				imageGroups[currentGroup] = new Image[imageData[0]]; // [0] is the number of images in this group of images
				groupIndex = 0;
			}

			if (imageData[3] == KIND_IMAGE && imageData[2] == STATE_PENDING) {
	   			try {
   					String filename = (String)m_imgFileNameList.elementAt (i);

					sysOut ("Attempting to load " + filename + " from jar file " );

					imageGroups[currentGroup][groupIndex] = Image.createImage (filename);
					imageData[2] = STATE_DONE;
				} catch (IOException e) {
					//this wasn't an image
					sysOut ("Load failed!");
				}
				// A failed load leaves its slot null, so the next image of the group keeps its index.
				groupIndex++;

				// Failed loads are counted too, so the percentage still reaches 100 and the next
				// call resumes after this entry.
				m_nImageFilesLoaded++;
	   			long timeTaken = System.currentTimeMillis() - ctime;
				// The clock is checked only after a load, so each call loads at least one image,
				// even with a slice of 0.
				if (timeTaken >= slice) {
					bResult = false;
					break;
				}
			} else {
				// the media wasn't identified correctly as an image, or it is not set as a pending image to load
				imageData [2] = STATE_DONE;
			}
	   	}
		return bResult;
	}


	public boolean isEverythingComplete ()
	{
		return getPercent () == 100;
	}

	public int getPercent ()
	{
		int nNumImages = m_imgFileNameList.size ();
		if (nNumImages == 0)
			return 0;
		else
			return (( 100*m_nImageFilesLoaded)/nNumImages);
	}

	public int drawLoadingBar (Object surface, int x, int y, int width, int height, int color)
	{
		Graphics g = (Graphics)surface;
		int percent = getPercent ();
		// For example a width of 80 at 35 percent fills 28 pixels.
		int left = (width * percent)/100;
		g.setColor (color);
		g.drawRect (x, y, width, height);
		g.fillRect (x, y, left, height);
		return percent;
	}

	private String buildImagePath (String imagename, int numberOfImages, int imageIndex, boolean locale)
	{	
		String localeExtension = "";

		if (locale)
			localeExtension = getLocale();

		if (localeExtension.length()==0) {
			localeExtension = "";
		} else {
			localeExtension = localeExtension + '/';
		}

		String filename = m_resourcepath + m_imagepath + localeExtension + imagename;
	
 		// With the default paths, "enemy" with 12 images, index 3, locale "en" and flag 2 gives
 		// "/resource/images/en/enemy03.png". Without flag 2 it gives "enemy3.png". A single image
 		// gets no index.
 		if(numberOfImages > 1 )
		{
			// flag 2: pad single-digit indexes with a leading zero
			if ((imageIndex<10) && ( 0 !=(flags & 2)))
			{
				filename=filename + '0';
			}
			filename=filename + imageIndex;
		}
		return filename + PNG_EXTENSION;
	}


	/**
	*	add images to the resource que for loading.
	*	<p><b>addImage rules:</b>
	*	<br>* Images are looked up at m_resourcepath + m_imagepath (plus the locale folder if requested)
	*	<br>* The .png extension is appended to the image name; with more than one image the index is appended before it
	*	<br>Returns the index of the image group.
	*/
	public int addImage(String imageName, int imageCount, boolean locale)
	{
		imagesAdded = false;

		int imageGroup = imageGroupCount;

		// Indexes run from 0 to imageCount minus 1.
		for (int i = 0; i < imageCount; i++) {
			String imageNameWithIndex = buildImagePath (imageName, imageCount, i, locale);

			m_imgFileNameList.addElement (imageNameWithIndex);

			byte[] imageData = new byte[4];
			// Count and group are stored as bytes, so both must stay within 0 to 127.
			imageData[0] = (byte)imageCount;
			imageData[1] = (byte)imageGroup;
			imageData[2] = STATE_PENDING;

			if( imageNameWithIndex == null ||    imageNameWithIndex.compareTo("null") == 0 || 
				imageNameWithIndex.compareTo("") == 0 )
				imageData[3] = KIND_NONE;
			else
				imageData[3] = KIND_IMAGE;
	
			m_imgDataList.addElement (imageData);
		}
		imageGroupCount++;
		// The returned group is the row of getMedia() that holds these images.
		return imageGroup;
	}

	/**
	*	add images to the que without locale switching
	*/
	public int addImage (String imageName, int imageCount)
	{
		return addImage (imageName, imageCount, false);
	}

	public int addImage (String imageName, boolean locale)
	{
		//add a single image called "imageName.png"
		return addImage (imageName, 1, locale);
	}

	/**
	*	add images to the resource que without locale switching
	*/
	public int addImage ( String imageName )
	{
		return addImage (imageName, false /* don't use locale */);
	}

	// Not supported by this loader
	public void replaceImage (String imageName, int index, boolean b)
	{
	}

	// Not supported by this loader
	public void replaceImage (String imageName, int index)
	{
	}

	public Object [][] getMedia()
	{
		// This is null until the first call to process. Each row is filled in load order.
		return imageGroups;
	}

	public String [] getMedia (int index)
	{
		return null;
	}

	public Object getPreloadedMedia (int index)
	{
		// The index is ignored. This is always the logo, or null if the logo failed to load.
		return logoImage;
	}

	public byte[] getRawBytes(int index)
	{
		return null;
	}

	/**
	 * Returns true when the queue was worked to the end within the slice. Returns false when time
	 * ran out or anything was thrown.
	 */
	public boolean process (int milliseconds)
	{
		boolean bReturnVal = true;
		try
		{
			// get current time first
   			long ctime = System.currentTimeMillis();
    
			// With nothing queued the percentage is 0, so the work runs and finds nothing to load.
			if (!isEverythingComplete()) {
    			// returns true if the resource list was parsed to completion
	    		bReturnVal = extractData (ctime, milliseconds);
			}
		}
		catch(Throwable e)
		{
			sysOut("CheekyLoaderDiet Thread Threw an error!");
			e.printStackTrace();
			bReturnVal = false;
		}
		return bReturnVal;
	}

	// Dummy. Implemented in CheekyLoaderDietText class
	public int addString( String name, boolean skipEmpty, boolean keepRawData, boolean doParseLines, String strLocale, int index)
	{
		return -1;
	}

	// Dummy. Implemented in CheekyLoaderDietText class
	public int addString( String name, boolean skipEmpty, String locale)
	{
		return -1;
	}

	// Dummy. Implemented in CheekyLoaderDietText class
	public int addString( String name, boolean skipEmpty)
	{
		return -1;
	}

	// Dummy. Implemented in CheekyLoaderDietText class
	public int addString ()
	{
		return -1;
	}
	
	public String getLocale()
	{
		return m_locale;
	}

	public String getPath(int kind)
	{
		String path = null;
		
		// 0 gives the resource path, 1 gives the image path, and any other value gives null.
		switch (kind)
		{
			case 0:
				path = m_resourcepath;
				break;
			case 1:
				path = m_imagepath;
				break;			
		}
		
		return path;
	}		
		
	// Dummy. Sound is not supported by this loader
 	public void setSoundBank (Object bank) {}
 	public Object getSoundBank () { return null; }
 	public int addSound (String filename, int formatoffset) { return -1; }

	protected void sysOut(String v)
	{
		// Output appears only when the "debug" property was "1".
		if (m_bDebug)
		{	
			System.out.println(v);
		}
	}
}
