package com.pelvoza.J2ME;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/////////////////////////////////////////////////////////////////////////////////////////////
// The game run by a CheekyCanvas: the canvas hands on its life cycle, painting and keys.
//
////////////////////////////////////////////////////////////////////////////////////////////

public interface GameJ2ME
{
	abstract public void init(CheekyMIDlet aM, Canvas c);

	abstract public void start();

	abstract public void pause();

	abstract public void destroy();

	abstract public void paint(Graphics g);

	abstract public void keyPressed(int keyCode);

	abstract public void keyReleased(int keyCode);
}
