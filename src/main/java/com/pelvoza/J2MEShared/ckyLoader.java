package com.pelvoza.J2MEShared;

/* Queues the game's media from the jar and loads it in time slices.
 * Images are grouped by addImage call, strings by addString call, and
 * both return the index that getMedia later reads them at.
 */
public interface ckyLoader
{
   /* Read the set-up from the MIDlet and create the queues. */
   void init(Object midlet);

   void start();

   void setSoundBank(Object bank);

   Object getSoundBank();

   Object getPreloadedMedia(int index);

   /* Draw the progress bar on surface, returns the percentage. */
   int drawLoadingBar(Object surface, int x, int y, int width, int height, int color);

   int getPercent();

   boolean isEverythingComplete();

   int addImage(String imageName, boolean locale);

   int addImage(String imageName, int imageCount, boolean locale);

   int addString();

   int addString(String name, boolean skipEmpty);

   int addSound(String filename, int formatoffset);

   /* Load for at most the given time, returns true once all is loaded. */
   boolean process(int milliseconds);

   Object[][] getMedia();

   String[] getMedia(int index);
}
