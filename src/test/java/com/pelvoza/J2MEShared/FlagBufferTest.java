/*
 * A flag set true and then false within one pass still counts as changed against the previous
 * pass.
 */
package com.pelvoza.J2MEShared;

import static org.junit.Assert.*;

import org.junit.Test;

public class FlagBufferTest
{
	@Test
	public void changedOnlyOnAFalseToTrueEdgeAgainstThePreviousPass()
	{
		FlagBuffer flags = new FlagBuffer(2);
		flags.setFlag(0, true);
		flags.setFlag(0, false);
		assertTrue("pressed and released in one pass", flags.isChanged(0));
		assertFalse(flags.isChanged(1));

		// advance ends a pass, so a flag that is true before and after an advance is held, not
		// changed.
		flags.advance();
		flags.setFlag(1, true);
		flags.advance();
		flags.setFlag(1, true);
		assertFalse("held since the previous pass", flags.isChanged(1));
	}
}
