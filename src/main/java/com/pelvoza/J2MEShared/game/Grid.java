/*
 * Holds the creatures at rest and finds same-colour groups. removeGroupsOfSize counts each cell's
 * four-neighbour group with countConnected, where visited skips cells already counted, marks
 * groups that reach the size as WAITING with markConnected, and resets visited at the end. getCell
 * and setCell do nothing out of range, with getCell giving null.
 */
package com.pelvoza.J2MEShared.game;

/**
 * cells is indexed [x][y]. getWidth is the x extent and getHeight the y extent, and both need a
 * non-empty first dimension.
 */
public class Grid
{
   //- Private Data ----------------------------------------------------

   private Creature[][] cells;
   private boolean[][] visited;

   //- Public Methods --------------------------------------------------

   public Grid(int width, int height)
   {
      cells = new Creature[width][height];
      visited = new boolean[width][height];
   }

   public void clearAll()
   {
      int i, j;

      // cells[0].length is the height of every column, since the array is rectangular.
      for (i = 0; i < cells.length; ++i)
      {
         for (j = 0; j < cells[0].length; ++j)
            cells[i][j] = null;
      }
      clearVisited();
   }

   private void clearVisited()
   {
      int i, j;
      for (i = 0; i < visited.length; ++i)
      {
         for (j = 0; j < visited[0].length; ++j)
            visited[i][j] = false;
      }
   }
   
   public int getWidth()
   {
      return(cells.length);
   }

   public int getHeight()
   {
      return(cells[0].length);
   }

   public Creature[][] getCells()
   {
      return(cells);
   }

   /**
    * Out-of-range reads return null, so callers can probe past the edges as if the cell were
    * empty.
    */
   public Creature getCell(int x, int y)
   {
      if (!inBounds(x, y))
         return(null);
      return(cells[x][y]);
   }

   /**
    * Returns false and stores nothing when out of range.
    */
   public boolean setCell(int x, int y, Creature creature)
   {
      if (!inBounds(x, y))
         return(false);
      cells[x][y] = creature;
      return(true);
      
   }

   public boolean inBounds(int x, int y)
   {
       if ((x < 0) || (x >= cells.length))
          return(false);
       if ((y < 0) || (y >= cells[0].length))
          return(false);
       return(true);
   }

   /**
    * Flood fill over four neighbours with the same colour. visited persists for the whole scan, so
    * each creature counts toward one group only. The first call passes the same cell as prev so
    * the colour test passes.
    */
   private int countConnected(int prevX, int prevY, int posX, int posY)
   {
      int sum = 0;

      if ((cells[prevX][prevY] == null) || (cells[posX][posY] == null))
         return(0);

      if (visited[posX][posY] || (cells[prevX][prevY].getColor() != cells[posX][posY].getColor()))
         return(0);

      visited[posX][posY] = true;
      
      ++sum;
      // Empty neighbours are skipped here, so the null test above only matters for an empty
      // starting cell.
      if ((posY > 0) && (cells[posX][posY - 1] != null))
         sum += countConnected(posX, posY, posX, posY - 1);
      if ((posX > 0) && (cells[posX - 1][posY]) != null)
         sum += countConnected(posX, posY, posX - 1, posY);
      if ((posY < getHeight() - 1) && (cells[posX][posY + 1] != null))
         sum += countConnected(posX, posY, posX, posY + 1);

      if ((posX < getWidth() - 1) && (cells[posX + 1][posY] != null))
         sum += countConnected(posX, posY, posX + 1, posY);

      return(sum);
   }

   private void markConnected(int prevX, int prevY, int posX, int posY)
   {

      // WAITING doubles as the visited mark, so each creature is marked at most once and the
      // recursion ends.
      if (cells[posX][posY].getState() == Creature.STATE_WAITING)
         return;

      if (cells[prevX][prevY].getColor() != cells[posX][posY].getColor())
         return;

      cells[posX][posY].setState(Creature.STATE_WAITING);

      if ((posY > 0) && (cells[posX][posY - 1] != null))
         markConnected(posX, posY, posX, posY - 1);
      if ((posX > 0) && (cells[posX - 1][posY] != null))
         markConnected(posX, posY, posX - 1, posY);
      if ((posY < getHeight() - 1) && (cells[posX][posY + 1] != null))
         markConnected(posX, posY, posX, posY + 1);
      if ((posX < getWidth() - 1) && (cells[posX + 1][posY] != null))
         markConnected(posX, posY, posX + 1, posY);
   }

   public boolean removeGroupsOfSize(int size)
   {
      boolean found = false;
      int x, y;

      for (x = 0; x < getWidth(); ++x)
      {
         for (y = 0; y < getHeight(); ++y)
         {
            // A group is counted once, from its first cell in scan order (x outer, y inner); its
            // other cells are already visited and return 0.
            if (countConnected(x, y, x, y) >= size)
            {
               markConnected(x, y, x, y);
               found = true;
            }
         }
      }
      // Reset so the next scan counts from scratch.
      clearVisited();

      return(found);
   }
}
