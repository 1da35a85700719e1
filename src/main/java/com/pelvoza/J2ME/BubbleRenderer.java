package com.pelvoza.J2ME;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/////////////////////////////////////////////////////////////////////////////////////////////
// Draws numbers from an image strip of ten equal digit cells, 0 to 9 (frames[0]).
//
////////////////////////////////////////////////////////////////////////////////////////////

public class BubbleRenderer
{
	private Image m_digits;

	public BubbleRenderer(Image[] frames)
	{
		m_digits = frames[0];
	}

	/**
	 * Draws value placed by the MIDP anchor, with leading zeros up to the given number of digits
	 * when bPad is true.
	 */
	public void drawNumber(int value, int x, int y, Graphics g, int anchor, boolean bPad, int digits)
	{
		String text = String.valueOf(value);
		while (bPad && text.length() < digits)
		{
			text = "0" + text;
		}

		int cellW = m_digits.getWidth() / 10;
		int cellH = m_digits.getHeight();
		int width = text.length() * cellW;

		if ((anchor & Graphics.HCENTER) != 0)
			x -= width / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= width;
		if ((anchor & Graphics.VCENTER) != 0)
			y -= cellH / 2;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= cellH;

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		// clip to one cell and offset the strip so that the digit's cell is under it
		for (int i = 0; i < text.length(); i++)
		{
			int digit = text.charAt(i) - '0';
			g.setClip(x, y, cellW, cellH);
			g.drawImage(m_digits, x - digit * cellW, y, Graphics.TOP|Graphics.LEFT);
			x += cellW;
		}

		g.setClip(clipX, clipY, clipW, clipH);
	}
}
