package com.pelvoza.J2ME;

import com.pelvoza.J2MEShared.CharSplitter;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public class TextWrapper
{
    ////////////////////////////////////////////////////////////////////////////////////////////
    // Wrap the text across new lines on the specified delimeter
    //
    ////////////////////////////////////////////////////////////////////////////////////////////
    public static String[] wrapText(Font fFont, String sText, int aWidth, char cDelim)
    {
        CharSplitter cSplitter = new CharSplitter(sText, cDelim);
        String[]     sArraySplit = cSplitter.strings;

        // Array for wrapped text
        Vector lines = new Vector(10, 10);

        // Fill the vector of string representing the text.
        for (int i = 0; i < sArraySplit.length;)
        {
            // String created 
            String line = "";

            // Fill each line
            for (int j = i; j < sArraySplit.length; j++)
            {
                String tmp = line;

                // Add the delimiter
                if (line.length() > 0)
                {
                    tmp += cDelim;
                }
                tmp += sArraySplit[j];

                // Check, if the string consisting of all valid strings in this line does not exceed the width of the control?
                if (fFont.stringWidth(tmp) > aWidth)
                {
                    if (line.length() == 0)
                    {
                        // A single word wider than the width gets a line of its own
                        lines.addElement(tmp);
                        // Step past the oversized word, or the outer loop would retry it forever.
                        i = j + 1;
                        break;
                    }
                    // Push the line
                    lines.addElement(line);
                    // Continue with this word on the next line
                    i = j;
                    // The overflowing word starts the next line.
                    break;
                }
                line = tmp;

                // Last element?
                if (j == sArraySplit.length - 1)
                {
                    // Ends the outer loop once the last word is placed.
                    i = sArraySplit.length;
                    // Push the line
                    lines.addElement(line);
                    break;
                }

            }
        }

        // Copy content of the Vector to the aStringArray-array
        String[] aStringArray = new String[lines.size()];
        lines.copyInto(aStringArray);

        return aStringArray;
    }
}
