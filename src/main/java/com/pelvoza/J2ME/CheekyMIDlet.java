package com.pelvoza.J2ME;

import com.pelvoza.J2MEShared.ckyLoader;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/////////////////////////////////////////////////////////////////////////////////////////////
// This very lean class represents the entry point for the framework and can
// safely be considered the entry point between each of the supported platforms
// and the game logic, and provides standard services, i.e. pause/resume etc.
//
// The MIDlet creates the platform canvas and the loader from the application
// properties and shows an optional splash screen.
//
////////////////////////////////////////////////////////////////////////////////////////////

public class CheekyMIDlet extends MIDlet implements CommandListener
{
	// The graphics context to work on and own commands, etc for top level screen management
	private Display       display = Display.getDisplay(this);
    private Canvas        currentCanvas;   
    private Command       exitCommand;

    // Interface to the loader for heap management stuff
    public ckyLoader m_loader;

    public CheekyMIDlet()
    {   
        exitCommand = new Command("Exit", Command.SCREEN, 2);

    }
    
    static
    {
    	System.gc();
    }
    
    public void startApp()
    {
    	// startApp also runs on resume after pauseApp; once a canvas exists nothing is rebuilt.
    	if (getCurrentCanvas() != null) 
    	{                       
    		return;
    	}
    	
        // Initialise the platform canvas    	
        Canvas   platformCanvas = (Canvas) this.createObjectFromParam("canvasClass");
        // The loader must exist before the canvas init below, which hands it the sound bank.
        // loaderClass must name a ckyLoader class.
        m_loader = (ckyLoader) this.createObjectFromParam("loaderClass");
        m_loader.init(this);

    	if (platformCanvas instanceof CheekyCanvas)
    	{
    		((CheekyCanvas)platformCanvas).init(this, display);
    	}

    	// Tidy up and set 
        System.gc();
        
        if (m_loader != null)
        {
            m_loader.start();
    	}  
        
    	// Set the canvas to the one we've just created
    	this.setCurrentCanvas(platformCanvas);
    	
        System.gc();

        // Get the canvas to work with for the next parts
        final CheekyCanvas currentCheekyCanvas = getCurrentCheekyCanvas();
        
    	// Show any splash screen if defined
    	boolean bShownSplash = false;
    	
        // Resource path of an optional splash image, loaded with Image.createImage.
        final String splashScreen = this.getParameter("extra_Splash0");
        if (splashScreen != null)
        {
            try
            {
            	// Show the splash screen - but don't allow the user to continue until
                // some timer has elapsed
                final Image imgTmp = Image.createImage(splashScreen);
                
                currentCheekyCanvas.setCurrentImage(imgTmp);
                ((Canvas)currentCheekyCanvas).repaint();
               
                // System timer
                final Timer timerSplash = new Timer();
                
                // Runs on the timer thread after 4000 ms. It clears the splash and only then
                // starts the game, so keys and game painting stay off until then.
                TimerTask timerTaskSplashRemove = new TimerTask()
                {
                    public void run()
                    {
                       // The task runs once, so its timer thread ends with it.
                       timerSplash.cancel();
                       CheekyCanvas currentCheekyCanvas = getCurrentCheekyCanvas();
                       
                       if (currentCheekyCanvas != null)
                       {
                           currentCheekyCanvas.setCurrentImage(null);
                           
                           System.gc();
                           currentCheekyCanvas.start();
                       }
                    }
                };
  
                timerSplash.schedule(timerTaskSplashRemove, 4000L);

                // Set only once the image has loaded and the timer is scheduled. An IOException
                // leaves it false, and the game starts at once.
                bShownSplash = true;
            }
            catch(IOException e)
    	    {
                System.out.println(e.toString());
    	    }
	    }
        
        if (bShownSplash == false)
        {
            currentCheekyCanvas.start();            
        }
    }
    
    public void pauseApp() 
    {
    	if (getCurrentCheekyCanvas() != null) 
    	{
    		getCurrentCheekyCanvas().pause();
    	}
    }
    
    public void destroyApp(boolean unconditional) 
    {
    	if (getCurrentCheekyCanvas() != null) 
    	{
    		getCurrentCheekyCanvas().destroy();
    	}
    }
    
    /**
     * Instantiates the class named by the property through its no-argument constructor. Returns
     * null when the property is missing or creation fails for any reason, so callers must check.
     */
    public Object createObjectFromParam(String aName)
    {
    	String param = getParameter(aName);
    	if (param == null) 
    	{
        	System.out.println("\ncreateObjectFromParam: Class name parameter \"" + aName + "\" not found!");
    		return null;
    	}
    	
    	Object obj = null;

    	try 
    	{
			Class externalClass = Class.forName(param);
    		obj = externalClass.newInstance();
     	} 
    	catch (Exception e) 
     	{
     		System.out.println(e.toString());
    		System.out.println("\ncreateObjectFromParam: Failed to create object of class \"" + param + "\" (from parameter \"" + aName + "\")!");
     	}
    	    	
    	return obj;
    }
    
    public String getParameter(String aName)
    {
    	// Surrounding whitespace is trimmed; null when the property is absent.
    	String param = getAppProperty(aName);
    	if (param != null)
    	{
    		param = param.trim();
    	}
    	return param;
    }
    
    public int getAppPropertyInt(String aName)
	{
    	String param = getParameter(aName);
    	// A missing property reads as 0; a non-numeric one throws NumberFormatException.
    	return param == null ? 0 : Integer.parseInt(param);
	}
    
    public void setCurrentCanvas(Canvas aCanvas)
    {
    	this.currentCanvas = aCanvas;
    	this.display.setCurrent(this.currentCanvas);
    }
    
    public Canvas getCurrentCanvas()
    {
    	return this.currentCanvas;
    }
    
    public CheekyCanvas getCurrentCheekyCanvas()
    {
    	CheekyCanvas cheeky = null;
    	
    	if (this.currentCanvas instanceof CheekyCanvas)
    	{
    		cheeky = (CheekyCanvas) this.currentCanvas;
    	}
    	
    	return cheeky;
    }
    
    public void commandAction(Command c, Displayable s) 
    {
	    // Only the exit command is handled; others are ignored.
	    if (c == exitCommand) 
	    {
	        destroyApp(false);
	        this.notifyDestroyed();
	    }
    }
    
    /**
     * Draws the preloaded image, a bar one font-height tall inset by a third of that height, and
     * the percentage. With a 15 px font and a 176 px clip width, the bar is 166x15 at 5,5 from the
     * clip origin. Returns true once the loader reports everything complete.
     */
    public boolean paintLoaderScreen(Graphics g)
    {
        // Size of bar is dependent on text!
        int txtHeight = g.getFont().getHeight();
        
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        int margin = 0;
        txtHeight += 2 * margin;
        int barMarginX = txtHeight / 3;
        int barMarginY = txtHeight / 3;
        int barBorderWidth = clipWidth - 2 * barMarginX;
        int barBorderHeight = txtHeight;
        int textMarginY = margin;
        // The text bottom lines up with the bar bottom, for example 5 + 15 = 20 with a 15 px font.
        int textY = barMarginY + barBorderHeight - textMarginY;
        int percent;

        // Preloaded media slot 0 is expected to be an Image; nothing is drawn for it when it is
        // null.
        Image imgPosLoad = (Image) m_loader.getPreloadedMedia(0);
        if (imgPosLoad != null)
        {
            g.drawImage(imgPosLoad, (clipWidth-clipX)/2, (clipHeight-clipY)/2, Graphics.VCENTER|Graphics.HCENTER);
        }

        // Set up progress bar border
        m_loader.drawLoadingBar(g, clipX + barMarginX, clipY + barMarginY, barBorderWidth, barBorderHeight, CheekyCanvas.BAR_COLOR);

        // Draw progress text
        g.setColor(0x00000000);
        percent = m_loader.getPercent();
        g.drawString(percent + "%", clipX + clipWidth / 2, textY, Graphics.BOTTOM|Graphics.HCENTER);

        return  m_loader.isEverythingComplete();

    } 
    
}
