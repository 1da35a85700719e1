package com.pelvoza.J2MEShared;

/* Loads and plays sounds.  A sound is either played once (SOUND_ONCE)
 * or looped (SOUND_LOOP).
 */
public interface CheekySoundBank
{
   /**
    * NO_SOUND and INVALID_ID share -1, so a caller cannot tell them apart by value alone.
    */
   static final int NO_SOUND = -1;
   static final int SOUND_ONCE = 0;
   static final int SOUND_LOOP = 1;
   static final int INVALID_ID = -1;

   /* Load one sound tagged <name> with attribute <attrib>. */
   int loadSound(String name, int attrib);

   /* Play the given ID with repeat, repeat is one of (SOUND_ONCE or
    * SOUND_LOOP) */
   void play(int soundID, int repeat);

   /* Stop a playing sound. */
   void stop(int soundID);

}
