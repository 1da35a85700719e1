package com.pelvoza.J2ME.JarLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * CheekyLoaderDietText extends CheekyLoaderDiet.
 * Load strings or binary files.
 **/
public class CheekyLoaderDietText extends CheekyLoaderDiet {
    /**
     * This can be used to append a String to the already existing Strings. You just have to provide this when calling addString().
     **/
    public static final int APPEND_INDEX = -1;

    private byte[] pendingBytes;
    private int count = 0;
    private final static char NEWLINE = '\n';
    private final static char CARRIAGE_RETURN = '\r';

    private Vector stringPaths;
    private Vector flagsList;
    private Vector rawDataList;
    private Vector parsedLines;

    protected int loadedStrings = 0;
    /**
     * Bit flags are stored per string entry and set from skipEmpty, keepRawData and doParseLines.
     */
    private int FLAG_SKIP_EMPTY = 0x01;
    private int FLAG_KEEP_RAW = 0x02;
    private int FLAG_PARSE_LINES = 0x04;
    private int FLAG_LOADED = 0x08;

    public void init(Object obj) {
        super.init(obj);
        stringPaths = new Vector(DEFAULT_VECTSIZE);
        flagsList = new Vector(DEFAULT_VECTSIZE);
        rawDataList = new Vector(DEFAULT_VECTSIZE);
        parsedLines = new Vector(DEFAULT_VECTSIZE);
        loadedStrings = 0;
    }

    /**
     * Override percentage method.
     **/
    public int getPercent() {
        // Images and strings count equally. For example, 10 images plus 5 strings with 12 loaded
        // gives 80.
        int totalFiles = m_imgFileNameList.size() + stringPaths.size();
        if (totalFiles == 0)
            return 0;
        else
            return ((100 * (m_nImageFilesLoaded +
                    loadedStrings)) / totalFiles);
    }

    /**
     * Add a string to the resource queue, uses passed in locale. 
     * @param name The name of the resource (file).
	 * @param skipEmpty Whether empty lines are skipped when the lines are parsed.
	 * @param keepRawData Whether to keep the raw (unparsed) bytes, returned by getRawBytes.
     * @param doParseLines Whether to parse the lines returned when getMedia is called
	 * or not. You will want to keep this to true so that the set is accessible
	 * later.
	 * @param strLocale The locale (optional, the default locale is used when null).
	 * @param index The index of the array to replace. Specify APPEND_INDEX to append
	 * a String instead of replacing an already existing one (at some index).
	 * @see #APPEND_INDEX
	 * @see #addString()
	 * @see #addString(String, boolean, String)
	 * @see #addString(String, boolean)
     */
    public int addString(String name, boolean skipEmpty, boolean keepRawData, boolean doParseLines, String strLocale, int index) {
        if (strLocale == null)
            strLocale = getLocale();

        // The path has no image folder. With the defaults, "resource.txt" under locale "en"
        // becomes "/resource/en/resource.txt". An empty locale leaves the locale folder out.
        String resource = "";
        if (name != null) {
            resource = resource + m_resourcepath;
            if (strLocale.compareTo("") != 0) {
                resource = resource + strLocale + '/';
            }
            resource = resource + name;
        }

        int flag = (((skipEmpty) ? this.FLAG_SKIP_EMPTY : 0) | ((keepRawData) ? this.FLAG_KEEP_RAW : 0) | ((doParseLines) ? this.FLAG_PARSE_LINES : 0));

        int retIndex = -1;
        if (index == APPEND_INDEX) {
            stringPaths.addElement(resource);
            // The flag is wrapped in an int array because a Vector holds objects only.
            flagsList.addElement(new int[]{flag});
            rawDataList.addElement(null);
            parsedLines.addElement(null);
            retIndex = (stringPaths.size() - 1);
            sysOut("Added string : " + resource);
        } else {
            // index must already exist, or Vector throws ArrayIndexOutOfBoundsException. The new
            // flags and cleared data slots make the entry load again, so it is no longer counted.
            if ((((int[])flagsList.elementAt(index))[0] & this.FLAG_LOADED) != 0)
                loadedStrings--;
            stringPaths.setElementAt(resource, index);
            flagsList.setElementAt(new int[]{flag}, index);
            rawDataList.setElementAt(null, index);
            parsedLines.setElementAt(null, index);
            retIndex = index;
            sysOut("Replaced string : " + resource + " at index " + index);
        }

        return retIndex;
    }

    /**
     * Add a string to the lingual resource que.
     */
    public int addString(String name, boolean skipEmpty, String locale) {
        // Raw data is off and line parsing is on, and the entry is appended at the end.
        return addString(name, skipEmpty, false, true, locale, APPEND_INDEX);
    }

    /**
     * Add a string to the generic resource que.
     */
    public int addString(String name, boolean skipEmpty) {
        return addString(name, skipEmpty, false, true, null, APPEND_INDEX);
    }

    /**
     * Add a string to the generic resource que by calling addString("resource.txt", true, null);
     */
    public int addString() {
        return addString("resource.txt", true, false, true, null, APPEND_INDEX);
    }

    /**
     * Override parsing method.
     **/
    protected boolean extractData(long ctime, int slice) {

        // Strings start only after every image has loaded in this slice. A false from the images
        // passes straight up.
        if (!super.extractData(ctime, slice))
        {
            //not all of the image resources have been loaded
            return false;
        }

        for (int i = 0; i < stringPaths.size(); i++) {
            // An entry is pending until it has been read, so a failed read is tried again on the
            // next call.
            if ((((int[])flagsList.elementAt(i))[0] & this.FLAG_LOADED) == 0) {
                String filename = (String)stringPaths.elementAt(i);
                byte[] data = null;

                try {
                    sysOut("Attempting load " + filename + " from jar file");

                    data = readDataFromJar(filename);

                    int flags = ((int[])flagsList.elementAt(i))[0];

                    if ((flags & this.FLAG_PARSE_LINES) != 0) {
                        String[] lines;
                        lines = parseLines(data, (flags & this.FLAG_SKIP_EMPTY) != 0);
                        parsedLines.setElementAt(lines, i);
                    }

                    if ((flags & this.FLAG_KEEP_RAW) != 0) {
                        rawDataList.setElementAt(data, i);
                    }

                    ((int[])flagsList.elementAt(i))[0] |= this.FLAG_LOADED;
                    loadedStrings++;
                } catch (IOException e) {
                    //file read problem
                    sysOut("Couldnt load " + filename + " from jar file");
                }
                // The clock is checked after each string, so every call reads at least one file.
                long timeTaken = System.currentTimeMillis() - ctime;
                if (timeTaken >= slice) {
                    return false;
                }
            }
        }
		return  true;
    }

    // A leading FE FF byte order mark means the data is read as 16-bit chars
    private  String[]  parseLines(byte[] data,boolean skipEmpty) throws IOException
    {
        // FE FF as signed bytes is -2, -1. readChar then reads big-endian 16-bit chars, which
        // matches that order. The length test keeps files under two bytes in byte mode.
        boolean isUniFormat = data.length >= 2 && data[0]==-2&& data[1]==-1;
        DataInputStream dtIn = new DataInputStream( new ByteArrayInputStream(data) );
        //read the data line by line
        String line;
        int index = 0; 
        Vector v= new Vector();
        while ( ( line=readLine(dtIn,isUniFormat) ) != null )
        {
            // drop a byte order mark at the start of the first line
			if (index==0 && line.length() >= 2  && line.charAt(0)==(char)65279)
            {
                // 65279 is the FEFF mark read as one 16-bit char. A line holding only that mark is
                // kept as it is.
                line = line.substring(1, line.length());
            }
            // When skipEmpty is set, empty lines are dropped; otherwise every line is kept.
            if (!skipEmpty || 
                (line.length() != 0 && line.charAt(0) != NEWLINE && line.charAt(0) != CARRIAGE_RETURN) ) {
                if (line != null) {
                    v.addElement(line);
                }
            }
            ++index;
        }
        String[] strBuf = new String[v.size()];
        int j= 0; 
        for (int i = 0;i < strBuf.length;i++ , j++)
        {
            String a =    (String)v.elementAt(j);
            sysOut(j + ")" + a);
            strBuf[i] = a; 
        }
        dtIn.close();
        return strBuf;
    }

    // This is to make sure files read from the jar are read as ASCII or UNICODE properly
    private String readLine(DataInputStream dis, boolean isUniFormat) {
        String str = "";
        try {
            char b = 0;

            while (true) {
                b = readChar(dis, isUniFormat);

                // A NUL char also ends a line, as does the end of the data.
                if (b == '\r' || b == '\n' || b == '\0') {
                    break;
                } else {
                    str = str + b;
                }
            }

            if (b == '\r') // Necessary to get rid of \n which follows \r
            {
                b = readChar(dis, isUniFormat);
            }

            // trim also strips leading and trailing spaces and control chars.
            return str.trim();
        } catch (IOException ex) {
            // end of data: keep a last line that has no line break
            if (str.length() == 0)
                return null;
            return str.trim();
        }
    }

    // If file is in UNICODE format, returns a 16-bit char. If not, casted UNSIGNED BYTE char.
    private char readChar(DataInputStream dis, boolean isUniFormat)
            throws IOException {
        if (isUniFormat) {
            return dis.readChar();
        } else {
            // The unsigned read keeps bytes 128 to 255 as chars 128 to 255 instead of negative
            // values.
            return (char)dis.readUnsignedByte();
        }
    }

    public String[] getMedia(int index) {
        // This is null until the entry has loaded, and always null when line parsing was off for
        // it.
        return (String[])parsedLines.elementAt(index);
    }

    public byte[] getRawBytes(int index) {
        // This is null unless keepRawData was set and the file has loaded.
        return (byte[])rawDataList.elementAt(index);
    }

    public byte[] readDataFromJar( String filename ) throws IOException
    {
        // A name starting with "/" is looked up from the jar root. A missing file becomes an
        // IOException, so the caller logs it and moves on.
        InputStream is = getClass().getResourceAsStream( filename );
        if (is == null)
            throw new IOException(filename);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Reads one byte at a time until read returns -1.
            int value = is.read ();
            while  ( value >= 0 ) 
            {
                bos.write( value);
                value=is.read();
            }
        } finally {
            is.close();
        }
        return bos.toByteArray();
    }

}
