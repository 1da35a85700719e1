/*
 * Drives Game directly with a FixedClock of scale 1000 seeded with a given value, and a five-key
 * FlagBuffer. The test itself is the listener and records the score at each EVENT_DONE, so the
 * list's size counts the clears. JUnit makes a new instance for each test, so that list starts
 * empty in each one.
 */
package com.pelvoza.J2MEShared.game;

import static org.junit.Assert.*;

import com.pelvoza.J2MEShared.FlagBuffer;
import com.pelvoza.J2MEShared.util.FixedClock;

import java.util.Vector;

import org.junit.Test;

/**
 * The rules on boards of a few cells, without the phone. Pairs spawn in the middle of the bottom
 * row and rise towards row 0.
 */
public class GameRulesTest implements GameListener
{
	private FlagBuffer keys = new FlagBuffer(5);
	private Vector burstScores = new Vector();

	public void onEvent(Game game, int event)
	{
		if (event == EVENT_DONE)
			burstScores.addElement(new Integer(game.getScore()));
	}

	private Game game(int width, int height, int colours, int groupSize, long seed)
	{
		// At scale 1000 one tile is 1000 units, and the fixed seed makes the pair colours repeat
		// on every run.
		FixedClock clock = new FixedClock(1000);
		clock.update(seed);
		return new Game(width, height, colours, groupSize, clock, this);
	}

	private void press(Game game, int key)
	{
		// Setting the key and clearing it in the same pass registers a press without leaving the
		// key held for later ticks.
		keys.setFlag(key, true);
		keys.setFlag(key, false);
		game.tick(keys);
	}

	private void ticks(Game game, int n)
	{
		for (int i = 0; i < n; i++)
			game.tick(keys);
	}

	/** Drops the pair and plays on until the next pair starts or the game ends. */
	private void drop(Game game)
	{
		Creature[] pair = game.getCurrentPieces();
		press(game, Game.KEY_FIRE);
		// The cap of 1000 ticks stops a pair that never lands from hanging the test.
		for (int i = 0; i < 1000 && game.getCurrentPieces() == pair && game.getStatus() == 0; i++)
			game.tick(keys);
	}

	@Test
	public void movesAreBlockedAtTheEdgesAndBySettledBubbles()
	{
		// One colour with a group size of 99 means nothing bursts. The pivot starts in column 1,
		// so the second LEFT is blocked at 0. From 0, three RIGHTs stop at 2, because the partner
		// sits in the column to the pivot's right.
		Game game = game(4, 8, 1, 99, 1);
		Creature pivot = game.getCurrentPieces()[0];
		press(game, Game.KEY_LEFT);
		press(game, Game.KEY_LEFT);
		assertEquals("the left edge", 0, pivot.getX());
		for (int i = 0; i < 3; i++)
			press(game, Game.KEY_RIGHT);
		assertEquals("the right edge", 2, pivot.getX());

		// a vertical pair settled in column 0, then the next pair rising beside it
		press(game, Game.KEY_UP);
		// Four ticks let the turn finish before the pair moves.
		ticks(game, 4);
		press(game, Game.KEY_LEFT);
		press(game, Game.KEY_LEFT);
		drop(game);
		assertNotNull(game.getGrid().getCell(0, 1));
		pivot = game.getCurrentPieces()[0];
		// The next pivot rises until it reaches row 1, beside the bubble settled at (0, 1), which
		// then blocks the LEFT.
		while (pivot.getY() > 1)
			game.tick(keys);
		press(game, Game.KEY_LEFT);
		assertEquals("the settled bubble", 1, pivot.getX());
	}

	@Test
	public void turnsClockwiseAndBackButNotOffTheBoard()
	{
		Game game = game(4, 8, 1, 99, 1);
		Creature pivot = game.getCurrentPieces()[0];
		Creature turning = game.getCurrentPieces()[1];

		press(game, Game.KEY_UP);
		ticks(game, 4);
		assertEquals("below the pivot", pivot.getX(), turning.getX());
		assertEquals("below the pivot", pivot.getY() + 1, turning.getY());
		assertEquals("drawn in its cell", 0, turning.getScreenX() - pivot.getScreenX());
		// Screen positions differ by one tile, 1000 units, once the turn is done.
		assertEquals("drawn in its cell", 1000, turning.getScreenY() - pivot.getScreenY());

		press(game, Game.KEY_DOWN);
		ticks(game, 4);
		assertEquals("beside the pivot", pivot.getX() + 1, turning.getX());
		assertEquals("beside the pivot", pivot.getY(), turning.getY());

		press(game, Game.KEY_UP);
		ticks(game, 4);
		press(game, Game.KEY_RIGHT);
		press(game, Game.KEY_RIGHT);
		assertEquals(3, pivot.getX());
		// The upright pair reaches column 3; turning it back would put the partner in column 4,
		// off a 4-wide board, so it stays upright.
		press(game, Game.KEY_DOWN);
		ticks(game, 4);
		assertEquals("the turn would leave the board", pivot.getX(), turning.getX());
	}

	@Test(timeout = 10000)
	public void dropLandsThePairAtOnce()
	{
		Game game = game(4, 8, 2, 4, 1);
		Creature[] pair = game.getCurrentPieces();
		Creature a = pair[0], b = pair[1];
		press(game, Game.KEY_FIRE);
		// After one press the pair already sits in row 0, in columns 1 and 2, with no extra ticks.
		assertSame(a, game.getGrid().getCell(1, 0));
		assertSame(b, game.getGrid().getCell(2, 0));

		// a tile under 20 units still moves the pair
		game = new Game(4, 8, 2, 4, new FixedClock(16), this);
		a = game.getCurrentPieces()[0];
		press(game, Game.KEY_FIRE);
		assertSame(a, game.getGrid().getCell(1, 0));
	}

	@Test
	public void fourOfAColourBurstButFewerThanTheGroupSizeStay()
	{
		// On a 2-wide board of one colour, two pairs make four bubbles, which bursts with a group
		// size of 4 and empties column 0.
		Game game = game(2, 6, 1, 4, 1);
		drop(game);
		drop(game);
		assertEquals(1, burstScores.size());
		for (int y = 0; y < 6; y++)
			assertNull(game.getGrid().getCell(0, y));

		game = game(2, 6, 1, 5, 1);
		drop(game);
		drop(game);
		// The list still holds the first game's burst, so a size of 1 means that group size 5
		// caused no new burst.
		assertEquals(1, burstScores.size());
		assertNotNull(game.getGrid().getCell(1, 1));
	}

	@Test
	public void chainsScoreTenTimesTheRound()
	{
		// with this seed the third pair bursts a group, and the bubble rising into its place
		// bursts a second one
		Game game = game(2, 6, 2, 3, 5);
		for (int i = 0; i < 3; i++)
			drop(game);
		// Scores are recorded after each burst and add up; the gap of 20 between them is the
		// chained second round.
		assertEquals("[12, 32]", burstScores.toString());
	}

	@Test
	public void theRiseSpeedsUpAfterEightClears()
	{
		Game game = game(2, 6, 1, 4, 1);
		int[] steps = new int[2];
		for (int clears = 7; clears <= 8; clears++)
		{
			while (burstScores.size() < clears)
				drop(game);
			Creature piece = game.getCurrentPieces()[0];
			int y = piece.getScreenY();
			game.tick(keys);
			// Pieces rise, so the old y minus the new y is the distance moved in one tick, in
			// units of 1000 per tile.
			steps[clears - 7] = y - piece.getScreenY();
		}
		// A pair moves 50 units per tick after seven clears and 75 after the eighth.
		assertEquals(50, steps[0]);
		assertEquals(75, steps[1]);
	}

	@Test
	public void aBlockedSpawnEndsTheGame()
	{
		// With a group size of 99 nothing bursts, so each drop only fills the board; the cap of 10
		// pairs ends the loop if the game never ends.
		Game game = game(2, 4, 1, 99, 1);
		int pairs = 0;
		while (game.getStatus() == 0 && pairs < 10)
		{
			drop(game);
			pairs++;
		}
		assertEquals(1, game.getStatus());
		assertEquals("three rows filled", 3, pairs);
	}
}
