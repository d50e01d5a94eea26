/*
 * Static drawing helpers for a two-pixel 3D border and a two-line etched separator. Both use
 * system control colours and restore the Graphics colour they found.
 */
package tridium.webadmin;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.SystemColor;

public
class DrawTool
{
	/**
	 * Values for draw3dBorder's lowered argument.
	 */
	public static final boolean RAISED    = false;
	public static final boolean LOWERED   = true;

	////////////////////////////////////////////////////////////////
	// draw3dborder
	////////////////////////////////////////////////////////////////

	public static
	void draw3dBorder(Graphics g, final int x, final int y, final int width, final int height, final boolean lowered)
	{
		Color           cur    = g.getColor();
		SystemColor     colora,
		                colorb,
		                colorc,
		                colord;

		// Raised puts light colours on the top and left and dark ones on the bottom and right;
		// lowered swaps the two sets, which makes the area look pressed in.
		if (!lowered) {
	 		colora = SystemColor.controlLtHighlight;
	    	colorb = SystemColor.controlHighlight;
	    	colorc = SystemColor.controlDkShadow;
	    	colord = SystemColor.controlShadow;
	 	}
	 	else {
	    	colora = SystemColor.controlDkShadow;
	    	colorb = SystemColor.controlShadow;
	    	colorc = SystemColor.controlLtHighlight;
	    	colord = SystemColor.controlHighlight;
	 	}

		// These are the exclusive right and bottom edges; with x = 10 and width = 50, topExtent is
		// 60 and the outer line ends at 59.
		final int topExtent  = width  + x;
		final int rightSide  = height + y;

		g.setColor(colora);
		g.drawLine(x, y, topExtent - 1, y);
		g.drawLine(x, y, x, rightSide - 1);

		g.setColor(colorb);
		g.drawLine(x + 1, y + 1, topExtent - 2, y + 1);
		g.drawLine(x + 1, y + 1, x + 1, rightSide - 2);

		g.setColor(colorc);
		g.drawLine(topExtent - 1, y, topExtent - 1, rightSide - 1);
		g.drawLine(x, rightSide - 1, topExtent - 1, rightSide - 1);

		g.setColor(colord);
		g.drawLine(topExtent - 2,     y + 1,     topExtent - 2, rightSide - 2);
		g.drawLine(x + 1, rightSide - 2,     topExtent - 2, rightSide - 2);

		g.setColor(cur);
	}

	////////////////////////////////////////////////////////////////

	public static final int HORIZONTAL    = 0;
	/**
	 * Any orientation other than HORIZONTAL draws vertically.
	 */
	public static final int VERTICAL      = 1;

	public static
	void drawSeparator(Graphics g, final int x, final int y, final int length, final int orientation)
	{
		Color cur = g.getColor();

		if (orientation == HORIZONTAL) {
	    	g.setColor(SystemColor.controlLtHighlight);
	    	g.drawLine(x, y, x + length - 1, y);
	    	g.setColor(SystemColor.controlShadow);
	    	g.drawLine(x, y + 1, x + length - 1, y + 1);
	 	}
	 	else {
	    	g.setColor(SystemColor.controlLtHighlight);
	    	g.drawLine(x, y, x, y + length - 1);
	    	g.setColor(SystemColor.controlShadow);
	    	g.drawLine(x + 1, y, x + 1, y + length - 1);
	 	}

	 	g.setColor(cur);
	}
}
