/*
 * Exercises CheekyCanvasNokia and TextWrapper directly on a started phone. A helper builds
 * canvases whose soft keys report into a Vector. The tests check which slot each command type
 * takes, how vibrate clamps its strength, and how an over-wide word wraps.
 */
package com.pelvoza.J2ME;

import static com.pelvoza.J2ME.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The canvas's soft keys and vibration, and the text wrapping, on a started phone.
 */
public class CanvasRulesTest
{
	@BeforeClass
	public static void startPhone() throws Exception
	{
		start();
	}

	/** A fresh canvas, started, that records the commands its soft keys fire. */
	static CheekyCanvasNokia canvas(final Vector fired, Command[] commands) throws Exception
	{
		CheekyCanvasNokia c = new CheekyCanvasNokia();
		// The flag is set by reflection because this canvas is created here rather than by the
		// MIDlet.
		setField(c, CheekyCanvasNokia.class, "m_bGameCanvasStarted", Boolean.TRUE);
		c.setCommandListener(new CommandListener()
		{
			public void commandAction(Command command, Displayable d)
			{
				fired.addElement(command);
			}
		});
		for (int i = 0; i < commands.length; i++)
			c.addCommand(commands[i]);
		// Left is pressed before right, so fired lists the left slot's command first; a slot
		// without a command adds nothing.
		c.keyPressed(SOFT_LEFT);
		c.keyPressed(SOFT_RIGHT);
		return c;
	}

	@Test
	public void softKeysFireTheirSlots() throws Exception
	{
		Command ok = new Command("ok", Command.OK, 1);
		Command back = new Command("back", Command.BACK, 1);
		Command screen = new Command("screen", Command.SCREEN, 1);
		Command exit = new Command("exit", Command.EXIT, 1);

		Vector fired = new Vector();
		canvas(fired, new Command[] { back, ok, screen });
		assertEquals("OK to the left, BACK to the right, the third dropped", "[" + ok + ", " + back + "]", fired.toString());

		fired.removeAllElements();
		canvas(fired, new Command[] { screen, ok });
		// Added first, screen takes the left slot, so ok goes to the right slot even though OK
		// goes left when that slot is free.
		assertEquals("the first free slot", "[" + screen + ", " + ok + "]", fired.toString());

		fired.removeAllElements();
		canvas(fired, new Command[] { exit, screen });
		assertEquals("EXIT to the right", "[" + screen + ", " + exit + "]", fired.toString());
	}

	@Test
	public void vibrateMapsOntoTheDeviceRange() throws Exception
	{
		CheekyCanvasNokia c = new CheekyCanvasNokia();
		int[] asked = { CheekyCanvas.VIB_STOP, -20, 0, 50, 250 };
		// Worked mapping: VIB_STOP sends 0, -20 and 0 are raised to 1, 50 passes unchanged and 250
		// is capped at 100; the duration of 30 always passes through.
		String[] sent = { "0", "1", "1", "50", "100" };
		for (int i = 0; i < asked.length; i++)
		{
			// The mark keeps each check to the output of this call alone.
			int mark = out.size();
			assertTrue(c.vibrate(asked[i], 30));
			assertTrue(out.toString().substring(mark).contains("startVibra(" + sent[i] + ", 30)"));
		}
	}

	@Test
	public void aWordWiderThanTheWidthGetsALineOfItsOwn() throws Exception
	{
		Font font = Font.getDefaultFont();
		String wide = "Bubblebubblebubblebubble";
		// The width is exactly the width of "pop pop", so those two words fill the first line; the
		// wide word is neither split nor joined to "pop".
		String[] lines = TextWrapper.wrapText(font, "pop pop " + wide + " pop", font.stringWidth("pop pop"), ' ');
		assertArrayEquals(new String[] { "pop pop", wide, "pop" }, lines);
	}
}
