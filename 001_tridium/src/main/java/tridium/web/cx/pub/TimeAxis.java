/*
 * Draws the bottom time axis: a short tick mark every pixelsPerTick pixels, a thinned set of date
 * labels, and the chart's time-range title, and maps between timestamps and x pixels for the rest
 * of the chart. paint recomputes only when the width or the data's current start, end or time
 * scale has changed since the last recompute. The recompute runs computeLabels, then
 * computeTickPos, then computeLabelPos, and afterwards asks the plotter to refresh. The calendar,
 * base and millisPerPixel fields are shared state set by that pass and read by the mapping
 * methods.
 */
package tridium.web.cx.pub;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import tridium.web.cx.pub.data.Data;

/**
 * TimeAxis plots the time ticks along the bottom x axis.
 */
class TimeAxis
	extends CxComponent
{
	Chart chart;
	/**
	 * Values from the last recompute, compared in paint to skip recomputing unchanged ticks.
	 */
	int lastWidth;
	long lastStart;
	long lastEnd;
	int lastScale;
	
	/**
	 * Scratch cursor in the data's time zone, rebuilt by each computeTicks; every get/set helper
	 * below reads or moves it in place.
	 */
	Calendar calendar;
	SimpleDateFormat format;
	String[] labels;
	int[] labelPos;
	/**
	 * Epoch millis of the first tick, which is currentStart rounded down; x = 0 maps here.
	 */
	long base;
	/**
	 * Nominal length of one step (inc times unit), counting a month as 30 days and a year as 365,
	 * while the labels step by real calendar fields.
	 */
	double millisPerTick;
	double millisPerPixel;
	int pixelsPerTick;
	
/*
************************************************************************
* Tick Computation
************************************************************************
*/

	void computeLabels()
	{
		int scale = chart.data.currentTimeScale;
		// A scale outside these six cases calls no doLabels, so labels and base keep their
		// previous values.
		switch(scale)
		{
			case Data.YEAR_TICKS: 
				doLabels(scale, Data.MILLIS_IN_YEAR, "year");
				break;
			case Data.MONTH_TICKS: 
				doLabels(scale, Data.MILLIS_IN_MONTH, "month");
				break;
			case Data.DAY_TICKS: 
				doLabels(scale, Data.MILLIS_IN_DAY, "day");
				break;
			case Data.HOUR_TICKS: 
				doLabels(scale, Data.MILLIS_IN_HOUR, "hour");
				break;
			case Data.MINUTE_TICKS: 
				doLabels(scale, Data.MILLIS_IN_MINUTE, "min");
				break;
			case Data.SECOND_TICKS: 
				doLabels(scale, Data.MILLIS_IN_SECOND, "sec");
				break;
		}
	}

	void doLabels(int scale, long millisPerTick, String chunk)
	{
		String tickPattern   = chart.lex.getText(chunk+".tick");
		String titlePattern  = chart.lex.getText(chunk+".title");
		String toText        = chart.lex.getText("to"); 

		Data data = chart.data;
		long min = data.currentStart;
		long max = data.currentEnd;
		int inc = 1;
		// Both operands are long, so the quotient truncates: a 4.5 hour span at HOUR_TICKS gives
		// 16200000/3600000 = 4, plus 2 = 6 ticks.
		int numTicks = (int)((max-min)/millisPerTick + 2);
		int count = numTicks;
		// Widens the step until at most 50 labels remain: minute and second scales use the clock
		// steps 1, 5, 15, 60 and then add 60; other scales double. A 300-minute span gives 302
		// ticks, then 60 at inc 5, then 20 at inc 15.
		while (count > 50)
		{
			if (scale >= Data.MINUTE_TICKS)
			{
				if (inc ==  1)      inc =  5;
				else if (inc ==  5) inc = 15;
				else if (inc == 15) inc = 60;
				else                inc += 60;
				count = numTicks / inc;
			}
			else
			{
				inc  <<= 1;
				count >>= 1;
			}
		}
		
		setTime(min);
		// Clears fields below the tick unit so the first label falls on a calendar boundary at or
		// before currentStart.
		roundTime(scale);
		
		if (scale == Data.MINUTE_TICKS)
		{
			// Aligns to a multiple of the step: 10:37 with inc 15 becomes 10:30.
			int roundMin  = getMin() - getMin()%inc;
			if (roundMin < 0) roundMin = 0;
			setMin(roundMin);
		}
		else if (scale == Data.SECOND_TICKS)
		{
			int roundSec  = getSec() - getSec()%inc;
			if (roundSec < 0) roundSec = 0;
			setSec(roundSec);
		}
		
		base = getTime();
		this.millisPerTick = inc*millisPerTick;
		labels = new String[count];
		format.applyPattern(tickPattern);
		for (int i=0; i<count; ++i)
		{
			labels[i] = format.format(getDate());
			// GregorianCalendar is lenient by default, so a field pushed past its range, such as
			// minute 75, rolls into the next hour.
			increment(scale, inc);
		}
		
		// time range title label
		format.applyPattern(titlePattern);
		// The title uses the unrounded start and end, so the cursor is reset after the label loop
		// moved it.
		setTime(data.currentStart);
		String startText = format.format(getDate());
		setTime(data.currentEnd);
		String endText = format.format(getDate());
		String timeLabelText = startText + " " + toText + " " + endText;
		chart.timeLabel.text = timeLabelText;
		chart.timeLabel.repaint();
	}
	
	/**
	 * Cases fall through on purpose: each scale clears its own finer field and every finer one
	 * below it. YEAR resets month through second, and MINUTE resets only seconds.
	 */
	void roundTime(int scale)
	{
		switch(scale)
		{
			case Data.YEAR_TICKS:   calendar.set(Calendar.MONTH,         0);
			case Data.MONTH_TICKS:  calendar.set(Calendar.DAY_OF_MONTH,  1);
			case Data.DAY_TICKS:    calendar.set(Calendar.HOUR_OF_DAY,   0);
			case Data.HOUR_TICKS:   calendar.set(Calendar.MINUTE,        0);
			case Data.MINUTE_TICKS: calendar.set(Calendar.SECOND,        0);
		}
	}
	
	void increment(int scale, int amount)
	{
		switch(scale)
		{
			case Data.YEAR_TICKS:   setYear(getYear()+amount);   break;
			case Data.MONTH_TICKS:  setMonth(getMonth()+amount); break;
			case Data.DAY_TICKS:    setDay(getDay()+amount);     break;
			case Data.HOUR_TICKS:   setHour(getHour()+amount);   break;
			case Data.MINUTE_TICKS: setMin(getMin()+amount);     break;
			case Data.SECOND_TICKS: setSec(getSec()+amount);     break;
		}
	}
	
	void   setTime(long t)    { calendar.setTime(new Date(t)); }
	long   getTime()          { return calendar.getTime().getTime(); }
	Date   getDate()          { return calendar.getTime(); }
	int    getYear()          { return calendar.get(Calendar.YEAR); }
	int    getMonth()         { return calendar.get(Calendar.MONTH); }
	int    getDay()           { return calendar.get(Calendar.DAY_OF_MONTH); }
	int    getHour()          { return calendar.get(Calendar.HOUR_OF_DAY); }
	int    getMin()           { return calendar.get(Calendar.MINUTE); }
	int    getSec()           { return calendar.get(Calendar.SECOND); }
	void   setYear(int n)     { calendar.set(Calendar.YEAR, n); }
	void   setMonth(int n)    { calendar.set(Calendar.MONTH, n); }
	void   setDay(int n)      { calendar.set(Calendar.DAY_OF_MONTH, n); }
	void   setHour(int n)     { calendar.set(Calendar.HOUR_OF_DAY, n); }
	void   setMin(int n)      { calendar.set(Calendar.MINUTE, n); }
	void   setSec(int n)      { calendar.set(Calendar.SECOND, n); }

	/**
	 * The order matters: computeTickPos needs labels.length, and computeLabelPos needs
	 * pixelsPerTick.
	 */
	void computeTicks(Graphics g, int width)
	{
		calendar = new GregorianCalendar(chart.data.timeZone);
		format.setTimeZone(chart.data.timeZone);
		computeLabels();
		computeTickPos(g, width);
		computeLabelPos(g, width);
	}
	
	void computeTickPos(Graphics g, int width)
	{
		// compute pixel tics
		pixelsPerTick = width / labels.length;
		// Integer division drops the remainder: 600 px for 20 labels is 30 px per tick. A
		// 15-minute tick then gives 900000/30 = 30000 ms per pixel.
		millisPerPixel = millisPerTick / (double)pixelsPerTick;
	}
	
	void computeLabelPos(Graphics g, int width)
	{
		// compute label text extents
		FontMetrics fm = g.getFontMetrics(Colors.textFont);
		int largestTextWidth = Integer.MIN_VALUE;
		int[] textWidths = new int[labels.length];
		for (int i=0; i<labels.length; ++i)
		{
			textWidths[i] = fm.stringWidth(labels[i]);
			largestTextWidth = Math.max(largestTextWidth, textWidths[i]);
		}
		
		// compute label positions
		labelPos = new int[labels.length];		                        
		// A value of -1 marks a label that paint skips.
		for (int i=0; i<labelPos.length; ++i) labelPos[i] = -1;
		if (pixelsPerTick <= 0) return;
		int halfWidth = largestTextWidth / 2;                             
		// Skips ticks whose centered label would cross the left edge. With a widest label of 60 px
		// and ticks of 30 px, half is 30 and i = 30/30 + 1 = 2.
		int i = halfWidth / pixelsPerTick + 1;
		// Keeps a 3 px gap between labels: (60 + 3)/30 + 1 = 3, so every third tick is labelled.
		int delta =  (largestTextWidth + 3) / pixelsPerTick + 1;
		for (; i<labelPos.length; i+=delta)
		{
			int pos = pixelsPerTick * i;
			int half = textWidths[i] / 2; 
			// A label is kept only if its right half ends before the width; its left edge is
			// centered on the tick.
			if (pos + half < width) labelPos[i] = pos - half;
		}
	}
	
/*
************************************************************************
* Public API
************************************************************************
*/

	public int millisToPixel(long m) 
	{ 
		double result = (m - base) / millisPerPixel;
		// Results beyond the 16-bit signed range are clamped to fixed values just inside it.
		if (result < -32768)
			return -32668;
		else if (result > 32767)
			return 32667;
		return (int)result;
	}
	
	public long pixelToMillis(int x) 
	{ 
		// Inverse of millisToPixel, with no clamping.
		return (long)((double)base + (double)x * millisPerPixel);
	}

	public int millisToTick(long m) 
	{ 
		// Integer division truncates toward zero, so pixels slightly left of base still map to
		// tick 0.
		return millisToPixel(m) / pixelsPerTick;
	}

/*
************************************************************************
* Run-Time
************************************************************************
*/

	public void paint(Graphics g)
	{
		Data data = chart.data;
		Dimension size = getSize();
		int width  = size.width;
		int height = size.height;
		
		// if changed size or range, then re-compute x ticks
		if (width   != lastWidth || 
		    data.currentStart      != lastStart || 
		    data.currentEnd        != lastEnd || 
		    data.currentTimeScale  != lastScale)
		{
			computeTicks(g, width);         
			lastWidth = width;
			lastStart = data.currentStart;
			lastEnd   = data.currentEnd;
			lastScale = data.currentTimeScale;
			// The pixel mapping has changed, so the plot is refreshed to match.
			chart.plotter.refresh();
		}

		// clear background
		g.setColor(background);
		g.fillRect(0, 0, width, height);
		
		// draw tic marks
		g.setColor(Colors.grid);
		// Tick marks start at x = 0, which is base, and are 4 px tall.
		if (pixelsPerTick > 0)
			for (int x = 0; x < width; x += pixelsPerTick)
				g.drawLine(x, 0, x, 3);

		// draw labels
		g.setFont(Colors.textFont);
		g.setColor(Colors.text);
		for (int i=0; i<labelPos.length; ++i) 
			if (labelPos[i] >= 0)
				g.drawString(labels[i], labelPos[i], height-2);
	}

/*
************************************************************************
* Constructor
************************************************************************
*/

	public TimeAxis(Chart chart)
	{
		super(100, 15);
		background = Colors.work;
		this.chart = chart;
		// The pattern and time zone are applied later by doLabels and computeTicks; the names come
		// from the chart's date format symbols.
		format = new SimpleDateFormat();
		format.setDateFormatSymbols(chart.dateFormatSymbols);
	}
	
}
