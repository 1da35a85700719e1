package com.pelvoza.J2MEShared.util;

/* What the game rules ask of their toolkit: the tile size, random numbers
 * and the offsets of a tile turned through an angle. */
public interface GameToolkit
{
   /* The size of one tile in screen units. */
   int getTileSize();

   /* A random number from 0 to n-1. */
   int random(int n);

   /* A full turn, in the units of offsetX and offsetY. */
   int getAngleRange();

   /* The x and y of one tile turned through angle, from +x towards +y. */
   int offsetX(int angle);

   int offsetY(int angle);

   int abs(int value);
}
