package com.pelvoza.J2MEShared;

import java.util.Vector;

/* Splits a text at each delimiter; strings holds the pieces between
 * them, in order. */
public class CharSplitter
{
   //- Public Data -----------------------------------------------------
   public String[] strings;

   //- Public Methods --------------------------------------------------
   public CharSplitter(String text, char delimiter)
   {
      Vector pieces = new Vector();
      int start = 0;
      int end = text.indexOf(delimiter);
      while (end != -1)
      {
         pieces.addElement(text.substring(start, end));
         start = end + 1;
         end = text.indexOf(delimiter, start);
      }
      pieces.addElement(text.substring(start));

      strings = new String[pieces.size()];
      pieces.copyInto(strings);
   }
}
