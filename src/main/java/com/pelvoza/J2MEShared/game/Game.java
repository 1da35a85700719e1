/*
 * Runs the match: two Creature pairs, one falling and one waiting, are advanced each tick with
 * speed as their dt, followed by every creature resting in the Grid. Only when no creature reports
 * activity does it clear groups of minGroupSize or more, scoring chains, raising speed and
 * repeating the check, or else swap in the waiting pair, or set status to 1 when that pair cannot
 * start. Input goes through a FlagBuffer, which handleInput advances, so each key acts once per
 * press.
 */
package com.pelvoza.J2MEShared.game;

import com.pelvoza.J2MEShared.FlagBuffer;
import com.pelvoza.J2MEShared.util.GameToolkit;

public class Game
{
   //- Private Static Data ---------------------------------------------
   private static final int MAX_PIECES = 10;
   public static final int OWNER_NONE = 0;
   public static final int OWNER_ONE = 1;

   //- Public Data -----------------------------------------------------
   public int status = 0;

   public static final int KEY_LEFT = 0;
   public static final int KEY_RIGHT = 1;
   public static final int KEY_UP = 2;
   public static final int KEY_DOWN = 3;
   public static final int KEY_FIRE = 4;

   public static final int KEY_START = 5;

   //- Private Data ----------------------------------------------------

   private boolean[] keysHeld = new boolean[5];
   private boolean[] keysPressed = new boolean[5];
   /**
    * Static, so all Game objects share the toolkit from the latest constructor.
    */
   private static GameToolkit toolkit;
   private GameListener listener;
   private Grid grid;
   /**
    * Two pairs: currentIndex is the falling pair and nextIndex the next one. The two always
    * differ, since they start at 0 and 1 and toggle together. Slot 0 is the CPU pivot and slot 1
    * the piece that orbits it.
    */
   private Creature[][] pieces = new Creature[2][2];
   private int nextIndex = OWNER_ONE;
   private int currentIndex = 0;
   /**
    * Cleared once a current piece's update returns false, so advancePieces stops driving it.
    */
   private boolean firstCanMove, secondCanMove;
   private int speed;
   private int colorCount;
   private int minGroupSize;
   /**
    * stepCounter counts group removals toward the next speed increase every stepsPerBump;
    * roundCounter counts chained removals since the last pair settled.
    */
   private int stepsPerBump = 8;
   private int stepCounter = 0;
   private int roundCounter = 0;
   private int score = 0;
   private int minSpeed = 10;
   private int maxSpeed = 80;
   private int speedStep = 5;

   //- Public Methods --------------------------------------------------

   public Game(int width, int height, int colorCount, int minGroupSize, GameToolkit inToolkit, GameListener inListener)
   {
      toolkit = inToolkit;
      // This must run before createPieces, since Creature.init needs the shared toolkit and
      // maxMoveTimer.
      Creature.loadSprites(toolkit);
      listener = inListener;
      // For example, a tile size of 40 gives minSpeed 2, maxSpeed 16 and speedStep 1. A tile size
      // under 20 still gives minSpeed 1, so the pieces move.
      minSpeed = Math.max(1, toolkit.getTileSize()/20);
      maxSpeed = minSpeed*8;
      speedStep = minSpeed/2;
      grid = new Grid(width, height);
      grid.clearAll();
      this.colorCount = colorCount;
      this.minGroupSize = minGroupSize;
      // speed is the dt passed to every Creature.update, so it sets how fast the pieces move.
      speed = minSpeed;
      secondCanMove = true;
      firstCanMove = true;
      createPieces(pieces[currentIndex]);
      // Only the current pair starts; the next pair stays IDLE until swapped in.
      pieces[currentIndex][0].startMove();
      pieces[currentIndex][1].startMove();
      createPieces(pieces[nextIndex]);
   }

   public void tick(FlagBuffer buffer)
   {
      // Input runs first, so a drop or move acts on positions before this tick's updates.
      handleInput(buffer);

      int width = grid.getWidth();
      int height = grid.getHeight();

      boolean found = false;

      // Next pieces are IDLE, so this only animates them.
      Creature[] nextPieces = pieces[nextIndex];
      for (int i = 0; i < nextPieces.length; ++i)
         updatePiece(pieces[nextIndex][i]);

      if (advancePieces(true))
         found = true;

      // Landed creatures are only reached here, including current pieces once they rest in the
      // grid.
      for (int x = 0; x < width; ++x)
      {
         for (int y = 0; y < height; ++y)
         {
            Creature piece = grid.getCell(x, y);
            if (piece != null)
            {
               if (updatePiece(piece))
                  found = true;
            }
         }
      }
      if (!found)
      {
         boolean done = false;
         // Marked groups go WAITING and keep found true on later ticks until they are gone, so
         // pieces above can fall and be checked again as a chain.
         if (grid.removeGroupsOfSize(minGroupSize))
         {
            ++stepCounter;
            if (stepCounter == stepsPerBump)
            {
               stepCounter = 0;
               // For example, with speedStep 1 and maxSpeed 16, the speed grows by 1 until 15,
               // then sets to 16.
               if (speed < maxSpeed-speedStep)
                  speed+=speedStep;
               else
                  speed=maxSpeed;
            }
            ++roundCounter;
            // A chain of three removals scores 10, 20 and 30.
            score += 10*roundCounter;
            done = true;
            notifyListener(GameListener.EVENT_DONE);
         }
         if (!done)
         {
            // XOR swaps 0 and 1, so the waiting pair becomes current.
            currentIndex ^= 1;
            nextIndex ^= 1;
            boolean first = pieces[currentIndex][0].canAdvance();
            boolean second = pieces[currentIndex][1].canAdvance();
            // Both must be IDLE with no MOVING creature in the cell toward row 0; otherwise the
            // game ends.
            if (first && second)
            {
               pieces[currentIndex][0].startMove();
               pieces[currentIndex][1].startMove();
               firstCanMove = true;
               secondCanMove = true;
               createPieces(pieces[nextIndex]);
               ++score;
            }
            else
            {
               status = 1; // game over
            }
            roundCounter = 0;
         }
      }
   }

   /**
    * Updates the current pair, the one with the smaller y first, so a leading piece lands into the
    * grid before its partner checks the cell it now fills. Returns true while either piece is
    * active.
    */
   private boolean advancePieces(boolean cursor)
   {
      boolean found = false;

      if (pieces[currentIndex][0].getY() < pieces[currentIndex][1].getY())
      {
         Creature piece = pieces[currentIndex][0];
         if (firstCanMove)
         {
            if (updatePiece(piece))
               found = true;
            else
               firstCanMove = false;
         }
         piece = pieces[currentIndex][1];
         if (secondCanMove)
         {
            if (updatePiece(piece))
               found = true;
            else
               secondCanMove = false;
         }
      }
      else
      {
         Creature piece = pieces[currentIndex][1];
         if (secondCanMove)
         {
            if (updatePiece(piece))
               found = true;
            else
               secondCanMove = false;
         }
         piece = pieces[currentIndex][0];
         if (firstCanMove)
         {
            if (updatePiece(piece))
               found = true;
            else
               firstCanMove = false;
         }
      }
      return(found);
   }

   /**
    * Runs one update with speed as dt and sends EVENT_NONE when the piece goes from READY to
    * MOVING, that is, when it lands.
    */
   protected boolean updatePiece(Creature piece)
   {
      int prevState = piece.getState();
      boolean ret = piece.update(speed);

      if (prevState == Creature.STATE_READY && piece.getState() == Creature.STATE_MOVING)
         notifyListener(GameListener.EVENT_NONE);
      return(ret);
   }

   // ----- Private Methods --------------------------------------------

   private void createPieces(Creature[] pieces)
   {
      // The colour is random and is matched by Grid group counts.
      pieces[0]=new Creature(this, toolkit.random(colorCount), Creature.OWNER_CPU);
      pieces[1]=new Creature(this, toolkit.random(colorCount), Creature.OWNER_PLAYER);
   }

   private void handleInput(FlagBuffer buffer)
   {
      if (pieces[currentIndex][0] == null || pieces[currentIndex][1] == null)
         return;

      if (buffer.isChanged(Game.KEY_FIRE))
      {
         // drop: keep advancing until the pieces have stopped twice
         int i = 0;
         // i counts calls that found nothing, in total rather than in a row; once both pieces are
         // marked unable to move every call returns false, so the loop ends.
         while (i < 2)
         {
            if (!advancePieces(false))
               ++i;
         }
         notifyListener(GameListener.EVENT_NONE);
      }
      // Both pieces are checked before either moves, so the pair shifts together or not at all.
      if (buffer.isChanged(Game.KEY_LEFT) && pieces[currentIndex][0].canMoveLeft() && pieces[currentIndex][1].canMoveLeft())
      {
         pieces[currentIndex][0].moveLeft();
         pieces[currentIndex][1].moveLeft();
      }
      if (buffer.isChanged(Game.KEY_RIGHT) && pieces[currentIndex][0].canMoveRight() && pieces[currentIndex][1].canMoveRight())
      {
         pieces[currentIndex][0].moveRight();
         pieces[currentIndex][1].moveRight();
      }
      if (buffer.isChanged(Game.KEY_UP))
      {
         // Only slot 1 turns, orbiting slot 0; EVENT_MOVE is sent only for a turn that started.
         if (pieces[currentIndex][1].turnClockwise())
            notifyListener(GameListener.EVENT_MOVE);
      }
      if (buffer.isChanged(Game.KEY_DOWN))
      {
         if (pieces[currentIndex][1].turnCounterClockwise())
            notifyListener(GameListener.EVENT_MOVE);
      }
      // Clears the flags so the next tick sees only keys set again.
      buffer.advance();
   }
   
   public Grid getGrid()
   {
      return(grid);
   }

   public Creature[] getCurrentPieces()
   {
      return(pieces[currentIndex]);
   }

   public Creature[] getNextPieces()
   {
      return(pieces[nextIndex]);
   }

   public int getScore()
   {
      return(score);
   }

   public GameToolkit getToolkit()
   {
      return(toolkit);
   }

   public int getStatus()
   {
      return(status);
   }
   
   protected void notifyListener(int event)
   {
      if (listener != null)
         listener.onEvent(this, event);
   }
}
