package tridium.web.cx.pub.data;

import java.io.Serializable;

/**
 * Series models the data for one series:
 *   - name of series
 *   - units for float series
 *   - tags for enum series
 *   - array of Records
 *   - graph modes or NO_GRAPH 
 *
 * At runtime, then the minTime, maxTime, minValue, and
 * maxValue are calculated and stored.
 */
public class Series 
implements Serializable
{

	public static final int NO_GRAPH         = -1;
	public static final int PLOT_LINE        = 0;
	public static final int PLOT_AREA        = 1;
	public static final int AVERAGE_BAR      = 2;
	public static final int MIN_MAX_BAR      = 3;


	public String           url;
	public String           name;
	public String           units;
	public String[]         tags;
	public Record[]         records;
	public int              graphMode;
	/**
	 * -1 means no explicit colour was given.
	 */
	public int              graphRGB = -1;
	public boolean          is3D;

	/**
	 * The transient fields are not serialized. init() recomputes them after loading.
	 */
	public transient Object graphColor;
	public transient long   minTime;
	public transient long   maxTime;
	public transient float  minValue;
	public transient float  maxValue;
	private transient String title;

/*
************************************************************************
* Public API
************************************************************************
*/

	public boolean isFloat() { return tags == null; }
	public boolean isEnum() { return tags != null; }

	public boolean isBarGraph()
	{ 
		return graphMode == AVERAGE_BAR || graphMode == MIN_MAX_BAR; 
	}

	public String title()
	{
		// Built once and cached, so later changes to name or units are not shown.
		if (title == null) 
		{
			if (isEnum())
				title = name;
			else
				title = name+" ("+units+')';
		}
		return title;
	}

/*
************************************************************************
* Initialization 
************************************************************************
*/

	void init()
	{
		// compute max and min time
		minTime = Long.MAX_VALUE;
		maxTime = Long.MIN_VALUE;
		minValue = Float.MAX_VALUE;
		maxValue = -Float.MAX_VALUE;
		for (int i = 0; i < records.length; i++)
		{
			Record r = records[i];
			long ms = r.millis;
			if (ms < minTime) minTime = ms;
			if (ms > maxTime) maxTime = ms;

			// do min/max for float series
			if (tags == null)
			{
				float f = r.getFloat();
				minValue = Math.min(minValue, f);
				maxValue = Math.max(maxValue, f);
			}
		}
	}

/*
************************************************************************
* Constructor
************************************************************************
*/

	public Series(String name, String units, Record[] records)
	{
		this.name    = name;
		this.units   = units;
		this.records = records;
	}

	public Series(String name, String[] tags, Record[] records)
	{
		this.name    = name;
		this.tags    = tags;
		this.records = records;
	}
}
