package NorreNor;

import com.pelvoza.J2ME.engine.BubbleGame;

import javax.microedition.lcdui.Image;

/**
 * Enable background objects and draw them randomly.
 */
public class BubbleTotsGameJ2ME extends BubbleGame
{
	
	protected void initBackground()
	{
		super.initBackground();
		
		// Configure the background objects
		Image flyingImage = images[bgObjectImages[0]][0];
		// Positions and speeds are scaled by this ratio. At 100, speeds run from 20 to 100, which
		// is 0.2 to 1 pixel per update.
		int ratio = clock.getScale();
		int bearWidth = flyingImage.getWidth();

		bgMinSpeed = 1 * ratio / 5;					// Min speed
		bgMaxSpeed = 1 * ratio;					// Max speed
		
		bgEntranceX = -(bearWidth/2) * ratio;	// Screen entrance X
		bgExitX = (canvas.getWidth() + bearWidth/2) * ratio;				// Screen exit X
		
		bgMinY = 0;							// Min Y location
		bgMaxY = canvas.getHeight() * ratio;	// Max Y location
		
		// Prepare each of the objects for the first move
		for (int i=0; i<backgroundObjectCount; i++)
		{
			randomizeBackgroundObject(i);
			// Spread the first wave across the entrance-to-exit span so the objects do not all
			// enter together.
			backgroundX[i] += (clock.random(bgExitX - bgEntranceX));
		}
	}
	
	protected void onUpdate()
	{
		int i;
		if (backgroundObjectTypes > 0)
		{
			// Update the background objects
			for (i=0; i<backgroundObjectCount; i++)
			{
				backgroundX[i] += backgroundSpeeds[i];
				if (backgroundX[i] >= bgExitX)
				{
					randomizeBackgroundObject(i);
				}
			}
		}
		
	}
	
	protected void randomizeBackgroundObject(int i)
	{
		super.randomizeBackgroundObject(i);
		
		backgroundX[i] = bgEntranceX;
		backgroundY[i] = bgMinY + clock.random(bgMaxY - bgMinY);
		// Speeds are spaced evenly by index and never reach the max. With min 20, max 100 and 5
		// objects, object 2 gets 20 + 2*80/5 = 52.
		backgroundSpeeds[i] = (bgMinSpeed + ((i * ((bgMaxSpeed - bgMinSpeed)))/backgroundObjectCount));

	}
}
