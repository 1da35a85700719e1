/*
 * Starts the shared phone with a backgroundColor whose top byte is set and with useUIComStrings
 * on, then checks the title screen's colours and the first canvas command's label. The overrides
 * only take effect if this is the first start in the JVM, because Phone.start returns the running
 * MIDlet otherwise.
 */
package com.pelvoza.J2ME;

import static com.pelvoza.J2ME.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/**
 * A background colour with alpha bits draws background.png; useUIComStrings labels the commands
 * from uicommand.txt.
 */
public class BackgroundTest
{
	static final int BACKGROUND = 0x806040, BGOBJ = 0xFFFFFF;

	@Test
	public void anAlphaBackgroundColourDrawsTheImageAndUIComStringsLabelTheCommands() throws Exception
	{
		start("backgroundColor: 7F3366CC", "useUIComStrings: 1");
		waitFor("the title", () -> title(shot()));
		int[] s = shot();
		// The three counts add up to the screen's length only when every pixel is background,
		// title or BGOBJ colour, so a flat fill in any other colour fails.
		assertEquals("the background image around the title", s.length, count(s, BACKGROUND) + count(s, TITLE) + count(s, BGOBJ));

		Command[] commands = (Command[]) field(canvas(), CheekyCanvasNokia.class, "m_aCommands");
		assertEquals("Start", commands[0].getLabel());
	}
}
