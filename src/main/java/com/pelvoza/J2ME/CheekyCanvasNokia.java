/*
 * Connects the Nokia full-screen canvas to the game: init creates the optional sound bank and the
 * game object from the application properties, start marks the game as running, and from then on
 * paint, key and pause calls are forwarded to it. Painting goes through an offscreen image when
 * the platform does not double-buffer, and a splash image, when set, is drawn instead of the game.
 * The two soft keys are mapped onto at most two registered commands, and vibration requests on the
 * interface's 0..100 scale are mapped onto the device range.
 */
package com.pelvoza.J2ME;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/////////////////////////////////////////////////////////////////////////////////////////////
// This very lean class represents only the canvas component for the framework and can
// safely be considered the entry point between each of the supported platforms
// and the game logic, and provides standard services, i.e. pause/resume, base sounds etc.
//
// In general all the services provided here should be supported by each of the 
// leanVersions. 
//
////////////////////////////////////////////////////////////////////////////////////////////

public class CheekyCanvasNokia extends FullCanvas implements CheekyCanvas
{

	/**
	 * Set by init; hideNotify calls back into it, so init has to run before the canvas can be
	 * hidden.
	 */
	public CheekyMIDlet m_midlet;
	/**
	 * Created in init from the canvasGameClass property; start, pause, destroy, paint and key
	 * handling all forward to it.
	 */
	private GameJ2ME    m_gameCanvas;

	// Objects kept for back buffer
	private Image	    m_backbuffer;
    /**
     * Non-null only when the platform lacks double buffering, and paint tests it to choose the
     * offscreen path.
     */
    private Graphics    m_backbuffer_g;

    // Splash image
    private Image       m_imgCurr;

    // Flags
    private boolean     m_bGameCanvasStarted;
    
    // Vibration stuff
    
    protected final static int VIB_FREQ_NOKIA_TEST = 0;
    /**
     * Device range for mapped intensities: the interface's 0..100 becomes 1..100 here, while 0 is
     * kept for a stop request.
     */
    protected final static int VIB_FREQ_NOKIA_MIN  = 1;
    protected final static int VIB_FREQ_NOKIA_MAX  = 100;
    
    // Commands
    private CommandListener     m_commandListener;
    /**
     * Slot 0 answers soft key 1 and slot 1 answers soft key 2.
     */
    private Command[]           m_aCommands = new Command[2];

	public CheekyCanvasNokia()
	{
		// Initialise the backbuffer if not double buffered
		if ((this.isDoubleBuffered() == false))
		{
			int sizeX = this.getWidth();
			int sizeY = this.getHeight();
			
		    // Filled with the background colour before any frame is drawn into it.
		    m_backbuffer = Image.createImage( sizeX, sizeY );
		    m_backbuffer_g = m_backbuffer.getGraphics();
		    m_backbuffer_g.setColor(CheekyCanvas.BACKGROUND_COLOR);
		    m_backbuffer_g.fillRect(0, 0, sizeX, sizeY);
		}
	}
	
	public void init(CheekyMIDlet aM, Display d) 
	{
		m_midlet = aM;
		
		Object obj = null;

		// See if we have a defined soundbank to load, more can then be loaded via the sound manager
		obj = m_midlet.createObjectFromParam("soundBankClass");
		if (obj != null)
		{
			m_midlet.m_loader.setSoundBank(obj);
		}		
		
		// Create the game
		m_gameCanvas = (GameJ2ME) m_midlet.createObjectFromParam("canvasGameClass");
		// The created object must be a GameJ2ME, and it is handed this canvas.
		m_gameCanvas.init(aM, this);
	}

	public void start()
	{
		m_gameCanvas.start();
		// Set only after the game has started, so pause, paint and keys never reach an unstarted
		// game.
		m_bGameCanvasStarted = true;
	}

	public void pause()
	{
		if(m_bGameCanvasStarted)
			m_gameCanvas.pause();
	}

	public void destroy()
	{
		if (m_gameCanvas != null)
		{
			m_gameCanvas.destroy();
		}
	}

	public void paint(Graphics gReal)
	{
        if (m_backbuffer_g != null)
        {
        	// The whole frame is drawn offscreen and then copied with one drawImage.
        	draw(m_backbuffer_g);
        	gReal.drawImage(m_backbuffer, 0, 0, Graphics.TOP|Graphics.LEFT);
        }
        else
        {
        	// The clip is reset to the full canvas so the game draws into a whole frame.
        	gReal.setClip(0, 0, this.getWidth(), this.getHeight());
        	draw(gReal);
        }
    }

    private void draw(Graphics g)
    {
        if (m_imgCurr != null)
        {
            // Splash loaded from midlet so it can be streamed
            g.drawImage(m_imgCurr, this.getWidth()/2, this.getHeight()/2, Graphics.VCENTER|Graphics.HCENTER);            
        }
        else if (m_bGameCanvasStarted)
        {
            m_gameCanvas.paint(g);
        }
    }
    
	public void paintScreen()
	{
		this.repaint();
		// serviceRepaints waits for the queued paint to run, so the frame is on screen when this
		// returns.
		this.serviceRepaints();
	}
	
	protected void keyPressed(int keyCode) 
	{
		if (m_bGameCanvasStarted)
		{
			if (m_commandListener != null)
			{
				if (keyCode == FullCanvas.KEY_SOFTKEY1)
				{
					if (m_aCommands[0] != null)
					{
						// A soft key that has a command is consumed here; with an empty slot, the
						// key falls through to the game.
						m_commandListener.commandAction(m_aCommands[0], this);
						return;
					}
				}
				else if (keyCode == FullCanvas.KEY_SOFTKEY2)
				{
		  			if (m_aCommands[1] != null)
					{
						m_commandListener.commandAction(m_aCommands[1], this);
						return;
					}
				}
			}
			m_gameCanvas.keyPressed(keyCode);
		}
	}

	protected void keyReleased(int keyCode) 
	{
		if (m_bGameCanvasStarted) m_gameCanvas.keyReleased(keyCode);
	}
	
	public int getGameAction(int keyCode) 
	{
		int keyAction = super.getGameAction(keyCode);
		
		return keyAction;
	}
	
	protected void hideNotify()
	{
		// Pausing goes through the MIDlet, which pauses this canvas and, through it, the game.
		m_midlet.pauseApp();
	}
	
	public boolean vibrate(int intensity, long duration)
	{
		if (intensity == VIB_STOP)
		{
		    intensity = VIB_FREQ_NOKIA_TEST;
		}
		else
		{
		    if (intensity < VIB_FREQ_TEST)
		    {
		        intensity = VIB_FREQ_TEST;
		    }
            else if (intensity > VIB_FREQ_MAX)
            {
                intensity = VIB_FREQ_MAX;
            }
			// Example: 50 gives 1 + 4950/100 = 50, 0 gives 1, and 100 gives 100; out-of-range
			// values were clamped first, and VIB_STOP sends 0.
			intensity=VIB_FREQ_NOKIA_MIN + (intensity * (VIB_FREQ_NOKIA_MAX - VIB_FREQ_NOKIA_MIN)) / VIB_FREQ_MAX;
		}
		
		try
		{
		    DeviceControl.startVibra(intensity, duration);
		    return true;
		}
		catch (IllegalStateException  ise)
		{
		    // The caller learns from false that the device refused to vibrate.
		    return false;
		}		
	}
	
    public void stopVibrate()
    {
        DeviceControl.stopVibra();
    }

	
	public void setCommandListener(CommandListener listener)
	{
		this.m_commandListener = listener;
	}

	public void addCommand(Command command)
	{
		int commandType = command.getCommandType();
		
		// OK commands go to slot 0 and back-style types to slot 1, each only while that slot is
		// empty.
		if ((commandType == Command.OK) && (this.m_aCommands[0] == null))
		{
			this.m_aCommands[0] = command;
		}
		else if    (((commandType == Command.BACK)      ||
				   (commandType == Command.CANCEL)    ||
				   (commandType == Command.EXIT)      ||
				   (commandType == Command.STOP)) &&
				   (this.m_aCommands[1] == null))     
			{
				this.m_aCommands[1] = command;
			}
			else
			{
				// Fallback: the first empty slot, so a second OK lands in slot 1; a command
				// already held returns unchanged, and with both slots full a new command is not
				// stored.
				for (int i=0; i<m_aCommands.length; i++)
				{
					if (this.m_aCommands[i] == null)
					{
						this.m_aCommands[i] = command;
						return;
					}
					else if (this.m_aCommands[i] == command)
					{
						// Already exists
						return;
					}
				}
			}
	}

	public void removeCommand(Command command)
	{
		// Every slot holding this exact reference is cleared.
		for (int i=0; i<m_aCommands.length; i++)
		{
			if (this.m_aCommands[i] == command)
			{
				this.m_aCommands[i] = null;
			}
		}
	}

    public void setCurrentImage(Image img)
    {
        m_imgCurr = img;
    }

}
