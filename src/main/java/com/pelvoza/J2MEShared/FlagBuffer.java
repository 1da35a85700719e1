package com.pelvoza.J2MEShared;

/* Holds a set of boolean flags.  The usage model is as follows: Init
 * with the # of flags -- repeat of setFlag(flag#, true) for each flag
 * you want true -- getCurrent()/isChanged() for each flag you want to
 * know about -- advance to clear the flags for the next pass... */
public class FlagBuffer
{
   //- Private Data ----------------------------------------------------
   private boolean[] m_current;
   private boolean[] m_previous;
   private boolean[] m_changed;

   //- Public Methods --------------------------------------------------
   public FlagBuffer(int buffers)
   {
      m_current = new boolean[buffers];
      m_previous = new boolean[buffers];
      m_changed = new boolean[buffers];
   }

   /* Set a flag for the given key */
   public void setFlag(int keyID, boolean state)
   {
      // m_changed is set only on a false-to-true edge against the previous pass, and setting false
      // later in the same pass does not clear it.
      m_current[keyID] = state;
      if
      (
         (state == true)
         &&
         (m_previous[keyID] == false)
      )
      {
         m_changed[keyID] = true;
      }
   }

   /* Get the current value of a key */
   public boolean getCurrent(int keyID)
   {
      return(m_current[keyID]);
   }

   /* Check if the flag was set since the last call to advance() while
    * it was not set before that call */
   public boolean isChanged(int keyID)
   {
      if (m_changed[keyID] == true)
         return(true);
      return(false);
   }

   /* Advance to the next pass, this reset all the current flags to
    * false, so you must re-set them yourself each advance... */
   public void advance()
   {
      int i;
      for (i = 0; i < m_current.length; ++i)
      {
         // Copy into m_previous before clearing, so the next pass's edge test compares against
         // this pass.
         m_previous[i] = m_current[i];
         m_current[i] = false;
         m_changed[i] = false;
      }
   }

   //- Protected Methods -----------------------------------------------
   protected int[] copyInts(int[] in, int[] out)
   {
      // out is reused only when its length matches. Otherwise a new array is made, so callers must
      // keep the returned array. in must not be null.
      if ((out == null) || (out.length != in.length))
         out = new int[in.length];
      for (int i = 0; i < in.length; ++i)
         out[i] = in[i];
      return(out);
   }

}
