/*
 * Walks through the game's screens on one MIDlet started with the shipped descriptor. The tests
 * run in name order and each must leave the title showing for the next. Screens are recognised by
 * counting pixels of the colours in Phone, so changing an image or text colour can break these
 * checks.
 */
package com.pelvoza.J2ME;

import static com.pelvoza.J2ME.Phone.*;
import static org.junit.Assert.*;

import com.pelvoza.J2ME.engine.BubbleGame;
import com.pelvoza.J2MEShared.game.Creature;
import com.pelvoza.J2MEShared.game.Game;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game's screens on one MIDlet started with the shipped descriptor, one after another;
 * each test starts and ends on the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest
{
	static CheekyMIDlet midlet;

	@BeforeClass
	public static void startPhone() throws Exception
	{
		midlet = start();
	}

	@Test
	public void startLoadsEverythingAndShowsTheTitle() throws Exception
	{
		waitFor("the title", () -> title(shot()));
		assertEquals(100, midlet.m_loader.getPercent());

		Image img = Image.createImage(canvas().getWidth(), canvas().getHeight());
		// The loader screen is painted offscreen at the canvas size. More than 150 × (14 − 2) =
		// 1800 BAR pixels counts as a full bar.
		assertTrue(midlet.paintLoaderScreen(img.getGraphics()));
		int[] px = new int[canvas().getWidth() * canvas().getHeight()];
		img.getRGB(px, 0, canvas().getWidth(), 0, 0, canvas().getWidth(), canvas().getHeight());
		assertTrue("a full bar", count(px, BAR) > 150 * (LINE - 2));
		assertTrue("the logo", count(px, LOGO) > 3000);
	}

	@Test
	public void idleTitleStartsTheAttractSequenceAndFireOpensTheMenu() throws Exception
	{
		waitFor("the title", () -> title(shot()));
		// The clock starts only once the title is seen, so the gap measures the idle wait before
		// the attract screens.
		long seen = System.currentTimeMillis();
		waitFor("the first help screen", () -> help(shot()));
		assertTrue(System.currentTimeMillis() - seen > 3000);

		pressUntil(FIRE, "the menu", () -> firstSelected(shot()));
		menuToTitle();
	}

	@Test
	public void menuWrapsAndFireOpensTheChosenScreen() throws Exception
	{
		openMenu();
		pressUntil(UP, "Quit", () -> lastSelected(shot()));
		// UP from Start wraps round to Quit, and DOWN from Quit wraps round to Start.
		pressUntil(DOWN, "Start", () -> firstSelected(shot()));
		pressChange(UP);
		pressChange(UP);
		// Two UPs from Start reach the entry just above Quit, which opens the credits.
		pressUntil(FIRE, "the credits", () -> count(shot(), LOGO) > 3000);
		pressChange(FIRE);
		pressUntil(FIRE, "the title", () -> title(shot()));
	}

	@Test
	public void optionsToggleAndBackReturnsToTheMenu() throws Exception
	{
		openMenu();
		pressChange(DOWN);
		pressChange(DOWN);
		pressUntil(FIRE, "the options", () -> selectedLines(shot(), 2));
		// The first option is selected here; this shot is the reference for its original value.
		int[] on = shot();

		pressChange(FIRE);
		assertNotEquals("Sound shows another value", count(on, RED), count(shot(), RED));
		// pressUntil presses only once, so a single further FIRE must bring back the first look,
		// which shows that Sound has two states.
		pressUntil(FIRE, "Sound as it was", () -> same(shot(), on));

		pressUntil(UP, "Back", () -> lastSelected(shot()));
		pressUntil(FIRE, "the menu", () -> firstSelected(shot()));
		menuToTitle();
	}

	@Test
	public void helpIsWrappedToTheScreenAndPagesToTheTitle() throws Exception
	{
		openMenu();
		pressChange(DOWN);
		pressUntil(FIRE, "help", () -> help(shot()));
		final int[] first = shot();
		// The red text must span more than 3 × 14 = 42 pixel rows.
		assertTrue("several lines", edge(first, RED, true, true) - edge(first, RED, true, false) > 3 * LINE);
		// Red text must keep a margin of 10 pixels from each side.
		assertTrue("within the width", edge(first, RED, false, false) >= 10);
		assertTrue("within the width", edge(first, RED, false, true) < canvas().getWidth() - 10);

		// The second page is still a help screen, but its pixels differ from the first page.
		pressUntil(FIRE, "the second page", () -> {
			int[] s = shot();
			return help(s) && !same(s, first);
		});
		pressUntil(FIRE, "the title", () -> title(shot()));
	}

	@Test
	public void creditsShowTheLogoThenPageToTheTitle() throws Exception
	{
		openMenu();
		pressUntil(UP, "Quit", () -> lastSelected(shot()));
		pressChange(UP);
		// The entry above Quit opens the logo page, whose yellow title marks it apart from the
		// credits screen.
		pressUntil(FIRE, "the logo and its title", () -> {
			int[] s = shot();
			return count(s, LOGO) > 3000 && count(s, YELLOW) > 0;
		});
		pressUntil(FIRE, "the credits screen", () -> count(shot(), CREDITS) > 10000);
		pressUntil(FIRE, "the title", () -> title(shot()));
	}

	@Test
	public void aPairRisesToTheTopLandsAndTheNextStarts() throws Exception
	{
		startGame();
		final Game board = board();
		final Creature[] first = board.getCurrentPieces();
		final Creature a = first[0], b = first[1];
		assertEquals(0, board.getScore());

		// The first pair lands in row 0, in columns 3 and 4.
		waitFor("the pair at row 0", () -> board.getGrid().getCell(3, 0) == a && board.getGrid().getCell(4, 0) == b);
		waitFor("the next pair", () -> board.getCurrentPieces() != first);
		// A landing without a burst adds exactly one point.
		assertEquals(1, board.getScore());
		quitGame();
	}

	@Test
	public void pauseAsksToQuitOnNoAndFireResumes() throws Exception
	{
		startGame();
		final Creature piece = board().getCurrentPieces()[0];
		int middle = canvas().getWidth() / 2;

		// The prompt counts as on No when its red selection starts right of the screen's middle.
		pressUntil(SOFT_RIGHT, "the prompt on No", () -> {
			int[] s = shot();
			return count(s, YELLOW) > 0 && edge(s, RED, false, false) > middle;
		});
		// The pair's height is read while the game is paused, so a later change shows that play
		// has resumed.
		final int y = piece.getScreenY();
		pressUntil(FIRE, "play", () -> {
			int[] s = shot();
			return count(s, RED) == 0 && count(s, YELLOW) == 0;
		});
		waitFor("the pair to move on", () -> piece.getScreenY() != y);
		quitGame();
	}

	@Test
	public void aBoardFilledToTheSpawnEndsTheGame() throws Exception
	{
		startGame();
		final Game board = board();
		// Drops pairs until the status turns from 0, playing, to 1, over; the cap of 100 stops a
		// board that never fills. Each wait also ends on status 1, because no new pair comes then.
		for (int i = 0; i < 100 && board.getStatus() == 0; i++)
		{
			final Creature[] pair = board.getCurrentPieces();
			pressUntil(FIRE, "a drop", () -> board.getCurrentPieces() != pair || board.getStatus() == 1);
		}
		assertEquals(1, board.getStatus());
		waitFor("Game Over", () -> count(shot(), YELLOW) > 0);
		pressUntil(FIRE, "the title", () -> title(shot()));
	}

	@Test
	public void backgroundObjectsMoveByTheirSpeedsAndReEnter() throws Exception
	{
		Object game = game();
		// This is the game's own array, so writing to it moves the object in the running game.
		final int[] x = (int[]) field(game, BubbleGame.class, "backgroundX");
		int speed = ((int[]) field(game, BubbleGame.class, "backgroundSpeeds"))[0];
		final int entrance = ((Integer) field(game, BubbleGame.class, "bgEntranceX")).intValue();
		final int exit = ((Integer) field(game, BubbleGame.class, "bgExitX")).intValue();

		x[0] = entrance;
		// Several ticks may pass between polls, so only the direction of the move and its being a
		// whole number of speed steps are checked.
		waitFor("a move", () -> x[0] != entrance);
		final int a = x[0];
		waitFor("another move", () -> x[0] != a);
		assertTrue(x[0] > a);
		assertEquals(0, (x[0] - a) % speed);

		// One short of the exit, the next move takes the object past it and back near the
		// entrance, which the next two checks confirm.
		x[0] = exit - 1;
		waitFor("the exit", () -> x[0] != exit - 1);
		assertTrue(x[0] < exit / 2);
		assertEquals(0, (x[0] - entrance) % speed);
	}
}
