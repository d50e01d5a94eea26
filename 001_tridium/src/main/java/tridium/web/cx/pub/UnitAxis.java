/*
 * Abstract vertical axis for one data group. Subclasses supply the labels in computeLabels, which
 * runs in the constructor, the tick pixel rows in computeTicks, and the value-to-pixel mapping.
 * This class places the labels, adjusts its own preferred width and paints. paint rebuilds the
 * grid when the size or the 3D flag changes. When computeGrid requests a new width it returns
 * before building labelPos, so that pass paints ticks without labels. Float groups also draw their
 * units in bold at the top.
 */
package tridium.web.cx.pub;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import tridium.web.cx.pub.data.Data;

/**
 * UnitAxis plots the value ticks and labels of a graph
 * group along the vertical axis of the plotter.
 */
abstract class UnitAxis
	extends CxComponent
{
	Chart chart;
	Data.Group group;
	Dimension lastSize;
	boolean last3D;

	String[] labels;
	int[] ticks;
	int tickPixels;

	int[] labelPos;
	int[] labelX;
	int boldHeight;

	void computeLabels() {}
	abstract void computeTicks(int zdepth, int height);

/*
************************************************************************
* Tick Computation
************************************************************************
*/

	final void computeGrid(Graphics g, int width, boolean is3D)
	{
		// In 3D mode, subclasses get a 25 px depth to allow for.
		int zdepth = is3D ? 25 : 0;
		int height = chart.plotter.getSize().height;
		computeTicks(zdepth, height);

		// calc label height
		if (boldHeight == 0)
			boldHeight = g.getFontMetrics(Colors.boldFont).getHeight();
		FontMetrics fmUnits = g.getFontMetrics(Colors.boldFont);
		FontMetrics fm = g.getFontMetrics(Colors.textFont);
		int textHeight = fm.getHeight();

		// compute the maximum label text width
		int maxTextWidth = group.isFloat() ? fmUnits.stringWidth(group.units) : 0;
		labelX = new int[labels.length];
		for (int i=0; i<labels.length; ++i) 
		{
			int w = fm.stringWidth(labels[i]);
			// Labels are right-aligned, 4 px from the axis edge.
			labelX[i] = width - w - 4;
			maxTextWidth = Math.max(maxTextWidth, w);
		}

		// if width is too thin or too wide, then update preferred size
		if (width < maxTextWidth + 6 || width - 15 > maxTextWidth + 6)
		{
			// Widths from maxTextWidth + 6 to maxTextWidth + 21 are accepted; with 40 px text that
			// is 46 to 61. Anything else resizes the axis and refreshes the chart.
			prefSize = new Dimension(maxTextWidth+6, height);
			invalidate();
			chart.refresh();
			return;
		}
		
		// compute label positions
		labelPos = new int[labels.length];		                        
		for (int i=0; i<labelPos.length; ++i) labelPos[i] = -1;
		int positionedLabelIndex = 0;
		if (tickPixels <= 0) return;
		// Thins labels so they do not overlap: a text height of 14 with ticks of 10 px gives 17/10
		// + 1 = 2, so every other label is shown.
		int delta = (textHeight + 3) / tickPixels + 1;
		// Shifting by half the ascent centers the text vertically on its tick.
		int vertAdj = fm.getAscent() / 2;
		for (int i=0; i<labelPos.length; i+=delta)
		{
			// Remembers the last labelled index; for float groups that label is dropped if it
			// would collide with the units title at the top.
			positionedLabelIndex = i;
			labelPos[i] = ticks[i] + vertAdj - 1;
		}
		if (group.isFloat() && 
		    labelPos[positionedLabelIndex]-textHeight-2<boldHeight)
			labelPos[positionedLabelIndex] = -1;
	}
	
/*
************************************************************************
* Public API
************************************************************************
*/

	int valueToPixel(int height, float v)
	{ 
		// The base versions of both overloads throw, so callers depend on a subclass override.
		throw new IllegalStateException();
	}

	int valueToPixel(int height, int n)
	{ 
		throw new IllegalStateException();
	}

	abstract String pixelToValueString(int height, int p); 
	
/*
************************************************************************
* Run-Time
************************************************************************
*/

	public void paint(Graphics g)
	{
		Dimension size = getSize();
		int width      = size.width;
		int height     = size.height;
		boolean is3D   = chart.data.is3D;

		// if changed size, then re-compute y ticks
		if (lastSize == null || !lastSize.equals(size) || is3D != last3D)
		{
			computeGrid(g, width, is3D);
			lastSize = new Dimension(size);
			last3D = is3D;
		}

		// draw tic marks
		g.setColor(background);
		g.fillRect(0, 0, width, height);
		g.setColor(Colors.grid);
		// Each tick is a 3 px mark at the right edge.
		for (int i=0; i<ticks.length; ++i)
			g.drawLine(width, ticks[i], width-3, ticks[i]);

		// draw labels
		g.setFont(Colors.textFont);
		g.setColor(Colors.text);
		// labelPos stays null until a computeGrid pass gets past the resize check.
		if (labelPos != null)
			for (int i=0; i<labels.length; ++i) 
				if (labelPos[i] >= 0)
					g.drawString(labels[i], labelX[i], labelPos[i]);
		
		if (group.isFloat())
		{
			g.setFont(Colors.boldFont);
			g.drawString(group.units, 2, boldHeight);
		}
	}

/*
************************************************************************
* Constructor
************************************************************************
*/

	public UnitAxis(Chart chart, Data.Group group)
	{
		super(5, 5);
		background = Colors.work;
		this.chart = chart;
		this.group = group;
		// Labels are built once here; each computeGrid reuses them.
		computeLabels();
	}
	
}
