package com.pelvoza.J2ME;

/////////////////////////////////////////////////////////////////////////////////////////////
// Keeps a loop at most at the given frames per second: begin() and end() bracket each frame,
// and end() sleeps whatever is left of the frame's time.
//
////////////////////////////////////////////////////////////////////////////////////////////

public class FrameLimiter
{
	private long m_frameMillis;
	private long m_frameStart;

	public FrameLimiter(int fps)
	{
		m_frameMillis = 1000 / fps;
	}

	public void begin()
	{
		m_frameStart = System.currentTimeMillis();
	}

	public void end()
	{
		long left = m_frameMillis - (System.currentTimeMillis() - m_frameStart);
		if (left > 0)
		{
			try
			{
				Thread.sleep(left);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
