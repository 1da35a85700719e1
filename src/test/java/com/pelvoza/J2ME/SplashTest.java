/*
 * With a splash image that exists, the credits screen shows at once and nothing is loaded yet. The
 * title then comes no sooner than four seconds after the start, with everything loaded.
 */
package com.pelvoza.J2ME;

import static com.pelvoza.J2ME.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class SplashTest
{
	@Test
	public void theSplashStaysUntilItsTimerStartsTheGame() throws Exception
	{
		long started = System.currentTimeMillis();
		CheekyMIDlet midlet = start("extra_Splash0: /resource/images/en/credits/screen_00.png");
		assertTrue("the splash", count(shot(), CREDITS) > 10000);
		assertEquals("nothing queued before the game starts", 0, midlet.m_loader.getPercent());

		waitFor("the title", () -> title(shot()));
		assertTrue(System.currentTimeMillis() - started >= 4000);
		assertEquals(100, midlet.m_loader.getPercent());
	}
}
