package com.pelvoza.J2MEShared.util;

import java.util.Random;

/* Fixed point game clock: positions and tiles are in units of scale,
 * and update seeds its random numbers from the time. */
public class FixedClock implements GameToolkit
{
   //- Private Data ----------------------------------------------------
   private static final int ANGLE_RANGE = 360;

   private int scale;
   private Random random = new Random();

   //- Public Methods --------------------------------------------------
   public FixedClock(int scale)
   {
      this.scale = scale;
   }

   public void update(long nowMillis)
   {
      random.setSeed(nowMillis);
   }

   public int getScale()
   {
      return(scale);
   }

   public int nextInt(int n)
   {
      return(random.nextInt(n));
   }

   public int getTileSize()
   {
      return(scale);
   }

   public int random(int n)
   {
      return(nextInt(n));
   }

   public int getAngleRange()
   {
      return(ANGLE_RANGE);
   }

   public int offsetX(int angle)
   {
      return((int)Math.floor(scale * Math.cos(Math.toRadians(angle)) + 0.5));
   }

   public int offsetY(int angle)
   {
      return((int)Math.floor(scale * Math.sin(Math.toRadians(angle)) + 0.5));
   }

   public int abs(int value)
   {
      return(Math.abs(value));
   }
}
