/*
 * Starts the phone with numBubTypes set to 1, so every bubble has the same colour and two dropped
 * pairs form a group. The tests share one MIDlet and run in name order, because the second one
 * quits it. The first test turns vibration off in the options between its two bursts.
 */
package com.pelvoza.J2ME;

import static com.pelvoza.J2ME.Phone.*;
import static org.junit.Assert.*;

import com.pelvoza.J2ME.engine.BubbleGame;
import com.pelvoza.J2MEShared.game.Creature;
import com.pelvoza.J2MEShared.game.Game;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One colour of bubble only, so that two pairs dropped on each other burst.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BurstTest
{
	static CheekyMIDlet midlet;

	@BeforeClass
	public static void startPhone() throws Exception
	{
		midlet = start("numBubTypes: 1");
	}

	/**
	 * Starts a game from the title, drops two pairs and returns to the title through the quit
	 * prompt.
	 */
	static void burst() throws Exception
	{
		startGame();
		final Game board = board();
		for (int i = 0; i < 2; i++)
		{
			final Creature[] pair = board.getCurrentPieces();
			// getCurrentPieces returns a new array once the pair has landed and the next one has
			// spawned, so each loop ends with a fresh pair under control.
			pressUntil(FIRE, "a drop", () -> board.getCurrentPieces() != pair);
		}
		waitFor("the burst", () -> board.getScore() > 10);
		quitGame();
	}

	@Test
	public void aBurstAsksTheVibratorOnlyWhenVibrateIsOn() throws Exception
	{
		burst();
		assertTrue(out.toString().contains("startVibra(100, 200)"));

		openMenu();
		pressChange(DOWN);
		pressChange(DOWN);
		// The third menu entry opens the options, whose selected red text spans two lines; the
		// next DOWN and FIRE toggle the entry below the first.
		pressUntil(FIRE, "the options", () -> selectedLines(shot(), 2));
		pressChange(DOWN);
		pressChange(FIRE);
		pressChange(UP);
		// UP is pressed until Back, the last line, is selected; FIRE on it returns to the menu.
		pressUntil(UP, "Back", () -> lastSelected(shot()));
		pressUntil(FIRE, "the menu", () -> firstSelected(shot()));
		menuToTitle();

		// Output printed before the mark belongs to the first burst, so only the text after it is
		// searched.
		int mark = out.size();
		burst();
		assertFalse(out.toString().substring(mark).contains("startVibra"));
	}

	@Test
	public void quitFromTheMenuEndsTheGameThreadAndDestroysTheMidlet() throws Exception
	{
		openMenu();
		pressUntil(UP, "Quit", () -> lastSelected(shot()));
		// The thread is read before the quit so that its end can still be watched after FIRE.
		final Thread thread = (Thread) field(game(), BubbleGame.class, "thread");
		press(FIRE);
		waitFor("the game thread to end", () -> !thread.isAlive());
		// Once the MIDlet has been destroyed, MIDletBridge no longer reports it as current.
		waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
