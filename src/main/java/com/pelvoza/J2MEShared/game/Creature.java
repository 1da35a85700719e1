/*
 * Models one piece as a state machine run by update(dt): IDLE until startMove, READY while
 * stepping row by row toward row 0, MOVING once at rest in the Grid, WAITING while a matched group
 * counts down, then DONE after clearing its own cell. A player-owned piece sits one DX/DY step
 * from its x,y in its facing direction, and each turn passes through a diagonal facing first.
 * loadSprites must run before any instance is built.
 */
package com.pelvoza.J2MEShared.game;

import com.pelvoza.J2MEShared.util.GameToolkit;

public class Creature
{
   //- Public Data -----------------------------------------------------
   public static final int OWNER_CPU = 0;
   public static final int OWNER_PLAYER = 1;

   /**
    * Read by init, so setTimings only affects creatures built afterwards.
    */
   private static int baseDelay = 2;
   private static int maxDelay = 5;
   private static int animFrames = 5;
   private static int explosionFrames = 5;

   //- Private Static Data ---------------------------------------------
   private static final int TILE_COUNT = 4;

   /**
    * Eight neighbour steps indexed by facing; even indices are orthogonal and odd ones diagonal,
    * so an odd facing means a turn is half done.
    */
   private static final int[] DX=new int[]{+1,+1, 0,-1,-1,-1, 0,+1};
   private static final int[] DY=new int[]{ 0,+1,+1,+1, 0,-1,-1,-1};
   
   public static final int STATE_IDLE = 0;
   public static final int STATE_MOVING = 1;
   public static final int STATE_WAITING = 2;
   public static final int STATE_READY = 3;
   public static final int STATE_DONE = 4;
   private static GameToolkit sharedToolkit;

   // ----- Private Data ---------------------------------------------

   private Game game;
   private int color;
   /**
    * A player piece becomes OWNER_CPU when it lands, which drops the facing offset from getX and
    * getY.
    */
   private int controlled;
   private int state;
   private int x,y;
   /**
    * cooldown counts tickWait calls before a half-done turn finishes with another step of
    * direction, which is +1 or -1.
    */
   private int cooldown;
   private int direction;
   private int facing;
   private int frame;
   private static int DIRECTIONS=DX.length;
   private static int[] spriteX=new int[DIRECTIONS];
   private static int[] spriteY=new int[DIRECTIONS];

   private int frameCounter;
   private int framePeriod;
   private int step;
   private int tickCounter;
   /**
    * Tile size; moveTimer counts down from it by dt and doubles as the pixel lag of the sprite
    * behind y.
    */
   private static int maxMoveTimer;
   private int moveTimer;


   /**
    * Set once the creature has written itself into the Grid, so later row steps move its cell too.
    */
   private static final int FLAG_BUSY = 1;
   private int flags = 0;


   public Creature(Game game, int color, int controlled)
   {
      this.game=game;
      this.color=color;
      this.controlled=controlled;

      // 100 is even, so the odd-facing checks never fire for a piece built as CPU, and its facing
      // is never used as an index.
      if (this.controlled == OWNER_CPU)
         facing = 100;
      else
         facing = 0;
      
      // init() uses sharedToolkit, so loadSprites must run before any Creature is built.
      init();
   }

   public static void loadSprites(GameToolkit toolkit)
   {
      int i,z;
      sharedToolkit=toolkit;
      // Sprite z uses angle z*i. For example, a range of 360 gives i=45 and z=3 gives 135.
      i=sharedToolkit.getAngleRange()/DIRECTIONS;
      for (z=0; z < spriteX.length; ++z)
      {
         spriteX[z]=sharedToolkit.offsetX(z*i);
         spriteY[z]=sharedToolkit.offsetY(z*i);
      }
      maxMoveTimer=sharedToolkit.getTileSize();
   }
   
   private void init()
   {
      Grid grid=game.getGrid();
      int nColumns=grid.getWidth();

      // Left of the two centre columns for an even width: 6 columns give x 2, 7 columns give x 3.
      x=nColumns/2+(((nColumns & 1) == 1)? 0:-1);
      y=grid.getHeight()-1;

      moveTimer=0;
      cooldown=0;
      frame=sharedToolkit.random(animFrames-2);
      state=STATE_IDLE;

      framePeriod=sharedToolkit.random(maxDelay-baseDelay)+baseDelay;

      step=1;
      frameCounter=0;
      tickCounter=0;
   }

   /**
    * Blocked only by a MOVING creature in the cell toward row 0 from where this piece is drawn.
    */
   public boolean canAdvance()
   {
      if (state != STATE_IDLE)
         return(false);

      Grid grid=game.getGrid();
      Creature creature=grid.getCell(getX(), getY()-1);
      if (creature != null && creature.getState() == STATE_MOVING)
         return(false);
      return(true);
   }

   public boolean startMove()
   {
      if (!canAdvance())
         return(false);

      // y moves at once but moveTimer restarts at a full tile, so getScreenY keeps drawing the old
      // row and slides the sprite in as the timer falls.
      state=STATE_READY;
      y--;
      moveTimer=maxMoveTimer;
      return(true);
   }
   
   /**
    * Returns false when DONE, just removed, or at rest and still blocked; Game treats any true as
    * activity that delays group checks.
    */
   public boolean update(int dt)
   {
      if (state == STATE_DONE)
      {
         return(false);
      }

      Grid grid=game.getGrid();

      if (state == STATE_READY)
      {
         // tickWait is true on landing, so READY becomes MOVING with the animation restarted.
         if (tickWait(dt))
         {
            frame=0;
            step=1;
            state=STATE_MOVING;
         }
      }
      else if (state == STATE_WAITING)
      {
         ++tickCounter;
         if (tickCounter == framePeriod)
         {
            tickCounter=0;

            // A waiting creature removes itself from the grid after explosionFrames counts.
            if (frame+1 >= explosionFrames)
            {
               grid.setCell(getX(), getY(), null);
               frame=-100;
               state=STATE_DONE;
               return(false);
            }

            ++frame;
         }
         return(true);
      }

      // frame bounces between 0 and animFrames-1 one step every framePeriod frames. For example,
      // animFrames 5 gives 0..4.
      ++frameCounter;
      if (frameCounter == framePeriod)
      {
         frameCounter=0;
         frame+=step;
         if (frame == 0 || frame == animFrames-1)
            step=-step;
      }

      // A resting piece falls again as READY once the cell toward row 0 no longer holds a MOVING
      // or WAITING creature, such as after a group clears.
      if (state == STATE_MOVING)
      {
         if (tickWait(dt))
            return(false);
         else
             state=STATE_READY;
      }

      return(true);
   }

   /**
    * Returns true when the piece is at rest; otherwise it finishes turns and steps a row each time
    * moveTimer runs out.
    */
   private boolean tickWait(int dt)
   {
      Grid grid=game.getGrid();
      int curX=getX();
      int curY=getY();

      if (state == STATE_MOVING)
      {
         if (curY == 0)
            return(true);

         Creature collider=grid.getCell(curX, curY-1);
         if (collider != null && (collider.state == STATE_MOVING || collider.state == STATE_WAITING))
            return(true);
      }

      // Finishes a turn begun by turn() after four calls, unless a row step finishes it sooner.
      if (controlled == OWNER_PLAYER && (facing & 1) == 1)
      {
         --cooldown;
         if (cooldown == 0)
            facing=wrapDirection(facing+direction);
      }
           
      if (moveTimer <= 0)
      {
         // No row step happens mid-turn, so a pending turn completes at once.
         if (controlled == OWNER_PLAYER && cooldown > 0)
         {
            cooldown=0;
            facing=wrapDirection(facing+direction);
         }

         int prevX=getX();
         int prevY=getY();
         if (prevY==0 || grid.getCell(prevX, prevY-1) != null)
            // the cell above is full, stop & quit
         {
            // The orbiting piece is fixed at the cell it was drawn on and stops following facing.
            if (controlled != OWNER_CPU)
            {
               controlled=OWNER_CPU;
               x=prevX;
               y=prevY;
            }

            grid.setCell(getX(), getY(), this);

            flags |= FLAG_BUSY;

            moveTimer=0;
            state=STATE_MOVING;
            return(true);
         }

         // The old cell is cleared before y changes and refilled after, so cells stay in step with
         // getY.
         if ((flags & FLAG_BUSY) != 0)
            grid.setCell(getX(), getY(), null);

         moveTimer=maxMoveTimer;
         --y;

         if ((flags & FLAG_BUSY) != 0)
            grid.setCell(getX(), getY(), this);
      }

      moveTimer-=dt;

      return(false);
   }

   /**
    * Needs READY and no turn in progress; only a MOVING creature blocks the cell to the left of
    * where the piece is drawn.
    */
   public boolean canMoveLeft()
   {
      if (state != STATE_READY)
         return(false);
      if ((facing & 1) == 1)
         return(false);
      if (getX() > 0)
      {
         Grid grid=game.getGrid();
         Creature creature=grid.getCell(getX()-1, getY());
         if (creature == null || creature.state != STATE_MOVING)
            return(true);
      }
      return(false);
   }

   /**
    * Checks nothing about state; callers test canMoveLeft on both pieces first.
    */
   public void moveLeft()
   {
      if ((facing & 1) == 1)
         return;

      if (getX() > 0)
      {
         Grid grid=game.getGrid();
         Creature creature=grid.getCell(getX()-1, getY());
         if (creature == null || creature.state != STATE_MOVING)
            --x;
      }
   }

   public boolean canMoveRight()
   {
      if (state != STATE_READY)
         return(false);
      if ((facing & 1) == 1)
         return(false);

      Grid grid=game.getGrid();
      // The grid is indexed [x][y], so getWidth()-1 is the last x.
      if (getX() < grid.getWidth()-1)
      {
         Creature creature=grid.getCell(getX()+1, getY());
         if (creature == null || creature.state != STATE_MOVING)
            return(true);
      }
      return(false);
   }

   public void moveRight()
   {
      if ((facing & 1) == 1)
         return;

      Grid grid=game.getGrid();
      if (getX() < grid.getWidth()-1)
      {
         Creature creature=grid.getCell(getX()+1, getY());
         if (creature == null || creature.state != STATE_MOVING)
            ++x;
      }
   }

   public boolean turnClockwise()
   {
      return(turn(true));
   }

   public boolean turnCounterClockwise()
   {
      return(turn(false));
   }

   /**
    * A READY player piece outside a turn may rotate when both cells it sweeps are clear, taking
    * the first half step now. Facing 0 clockwise becomes 1, then 2 four tickWait calls later.
    */
   private boolean turn(boolean clockwise)
   {
      if (state != STATE_READY)
         return(false);
      if (controlled != OWNER_PLAYER)
         return(false);
      if ((facing & 1) == 1)
         return(false);

      if (clockwise)
         direction=1;
      else
         direction=-1;

      if (!isPathClear(x, y, facing, direction*2))
         return(false);

      facing=wrapDirection(facing+direction);
      cooldown=4;
      return(true);
   }

   // ----- Private Methods ------------------------------------------

   private int wrapDirection(int dir)
   {
      if (dir < 0)
         dir+=DIRECTIONS;
      else if (dir >= DIRECTIONS)
         dir-=DIRECTIONS;
      return(dir);
   }

   /**
    * Tests one facing per recursion: turn 2 from facing 0 checks facings 1 and 2 around x,y;
    * leaving the grid or meeting a MOVING creature blocks the turn.
    */
   private boolean isPathClear(int x, int y, int dir, int turn)
   {
      int sign=(turn > 0)? 1:-1;
      int newDir=wrapDirection(dir+sign);

      int nx=x+DX[newDir];
      int ny=y+DY[newDir];

      Grid grid=game.getGrid();
      if (!grid.inBounds(nx, ny))
         return(false);

      Creature creature=grid.getCell(nx, ny);
      if (creature != null && creature.state == STATE_MOVING)
         return(false);

      if (sharedToolkit.abs(turn) > 1)
         return(isPathClear(x, y, newDir, turn-sign));
      return(true);
   }

   // ----- Public Methods ---------------------------------------------
   
   public int getState()
   {
      return(state);
   }

   public void setState(int state)
   {
      // frame and step are reset only on entering WAITING, so they can serve as its countdown.
      if (state == STATE_WAITING && this.state != STATE_WAITING)
      {
         frame=0;
         step=1;
      }
      this.state=state;
   }

   public int getColor()
   {
      return(color);
   }

   /**
    * Every grid check uses these drawn coordinates rather than raw x and y.
    */
   public int getX()
   {
      if (controlled == OWNER_PLAYER)
         return(x+DX[facing]);
      return(x);
   }

   public int getY()
   {
      if (controlled == OWNER_PLAYER)
         return(y+DY[facing]);
      return(y);
   }

   public int getFrame()
   {
      return(frame);
   }

   public int getScreenX()
   {
      int size=sharedToolkit.getTileSize();
      int sx=x*size;
      if (controlled == OWNER_PLAYER)
         sx+=spriteX[facing];
      return(sx);
   }

   /**
    * Adding moveTimer gives the smooth slide between rows.
    */
   public int getScreenY()
   {
      int size=sharedToolkit.getTileSize();
      int sy=y*size+moveTimer;
      if (controlled == OWNER_PLAYER)
         sy+=spriteY[facing];
      return(sy);
   }

   public static void setTimings(int delay1, int delay2)
   {
      baseDelay=delay1;
      maxDelay=delay2;
   }
}
