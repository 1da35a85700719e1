/*
 * With extra_Splash0 pointing at an image that isn't in the jar, the title must appear within four
 * seconds of the start. This needs a JVM of its own, because a second start would ignore the
 * override.
 */
package com.pelvoza.J2ME;

import static com.pelvoza.J2ME.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MissingSplashTest
{
	@Test
	public void aMissingSplashStartsTheGameAtOnce() throws Exception
	{
		long started = System.currentTimeMillis();
		start("extra_Splash0: /resource/images/missing.png");
		waitFor("the title", () -> title(shot()));
		assertTrue(System.currentTimeMillis() - started < 4000);
	}
}
