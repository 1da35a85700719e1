package com.pelvoza.J2ME;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/////////////////////////////////////////////////////////////////////////////////////////////
// Something like a Canvas for the Engine with some extra useful methods.
//
////////////////////////////////////////////////////////////////////////////////////////////

public interface CheekyCanvas
{
	/**
	 * Colours are 0x00RRGGBB values as taken by Graphics.setColor.
	 */
	public final static int BACKGROUND_COLOR = 0x0000B631;
	public final static int BAR_COLOR        = 0x00ADFF10;

    /**
     * VIB_STOP sits below VIB_FREQ_TEST, so it can never be mistaken for a real intensity from the
     * TEST..MAX range.
     */
    public final static int VIB_STOP         = -1;
    public final static int VIB_FREQ_TEST    = 0;
    public final static int VIB_FREQ_MAX     = 100;
	
	abstract public void init(CheekyMIDlet aM, Display d);

	abstract public void start();

	abstract public void pause();

	abstract public void destroy();

	abstract public void paint(Graphics g);

	abstract public void paintScreen();
	
	// Vibration intensity from VIB_FREQ_TEST to VIB_FREQ_MAX, or VIB_STOP
	abstract public boolean vibrate(int intensity, long duration);
    abstract public void stopVibrate();

    // Allows us to display a streamed splash screen instead of the game
    abstract public void setCurrentImage(Image splash);
}
