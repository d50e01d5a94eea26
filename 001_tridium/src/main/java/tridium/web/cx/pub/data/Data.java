package tridium.web.cx.pub.data;

import java.util.TimeZone;
import java.util.Vector;

/**
 * Data is the model for the entire chart.  It includes
 * an array of one or more series.
 *
 * At runtime, then the minTime and maxTime are computed
 * for all the series.
 */
public class Data
{

	public static final long MILLIS_IN_SECOND       = 1000;
	public static final long MILLIS_IN_MINUTE 	= MILLIS_IN_SECOND*60;
	public static final long MILLIS_IN_HOUR 	= MILLIS_IN_MINUTE*60;
	public static final long MILLIS_IN_DAY 		= MILLIS_IN_HOUR*24;
	/**
	 * Rough lengths used only to estimate tick counts. Label steps themselves use calendar
	 * arithmetic.
	 */
	public static final long MILLIS_IN_MONTH        = MILLIS_IN_DAY*30;
	public static final long MILLIS_IN_YEAR         = MILLIS_IN_DAY*365;

	public static final int AUTO_TICKS         = 0;
	public static final int YEAR_TICKS         = 1;
	public static final int MONTH_TICKS        = 2;
	public static final int DAY_TICKS          = 3;
	public static final int HOUR_TICKS         = 4;
	public static final int MINUTE_TICKS       = 5;
	public static final int SECOND_TICKS       = 6;

	public String       title;
	public Series[]     series;
	public TimeZone timeZone;  
	public Group[]	    groups;
	public long         minTime;
	public long         maxTime;
	public boolean 	    is3D;	
	public boolean      legendVisible = true;
	public boolean      controlVisible = true;
	public int          fixedTimeScale;
	public int          currentTimeScale;
	public long         currentStart;
	public long         currentEnd;
	public Series[]     zorder;  // sorted

	public void init()
	{
		// calc min/max times
		minTime = Long.MAX_VALUE;
		maxTime = Long.MIN_VALUE;
		// zorder starts in series order. The last element is the front.
		zorder = new Series[series.length];
		System.arraycopy(series, 0, zorder, 0, series.length);
		for (int i = 0; i < series.length; i++)
		{
			Series s = series[i];
			s.init();
			if (s.minTime < minTime) minTime = s.minTime;
			if (s.maxTime > maxTime) maxTime = s.maxTime;
		}
		// With no records at all, the range collapses to the current time.
		if (minTime == Long.MAX_VALUE || maxTime == Long.MIN_VALUE)
		{
			minTime = maxTime = System.currentTimeMillis();
		}
		currentStart = minTime;
		currentEnd   = maxTime;
		computeTimeScale();

	// compute groups
		Vector list = new Vector();
		for (int i = 0; i < series.length; i++)
		{
			Series s = series[i];
			Group g;

			int j;
			// A float series joins the first group with the same units, ignoring case. An enum
			// series joins one with the same tags in the same order. The group's value range
			// widens to include it.
			for (j = 0; j < list.size(); j++)
			{
				g = (Group)list.elementAt(j);
				if (g.isInGroup(s))
				{
                                    g.min = Math.min(g.min, s.minValue);
                                    g.max = Math.max(g.max, s.maxValue);
                                    break;
				}
			}
			if (j >= list.size())  list.addElement(new Group(s));
		}

		// copy groups to array
		groups = new Group[list.size()];
		list.copyInto(groups);
	}

	public void computeTimeScale()
	{
		// auto scale thresholds:
		// 126144000000ms  =  4 years
		//  10368000000ms  =  4 months
		//    345600000ms  =  4 days
		//     14400000ms  =  4 hours
		//       240000ms  =  4 minutes
		int scale = fixedTimeScale;
		if (scale == AUTO_TICKS)
		{
			long delta = currentEnd - currentStart;
			// Comparisons are strict, so a span of exactly 4 days still uses HOUR_TICKS.
			if (delta >  126144000000L) scale = YEAR_TICKS;
			else
			if (delta >   10368000000L) scale = MONTH_TICKS;
			else
			if (delta >     345600000L) scale = DAY_TICKS;
			else
			if (delta >      14400000L) scale = HOUR_TICKS;
			else
			if (delta >        240000L) scale = MINUTE_TICKS;
			else                        scale = SECOND_TICKS;
		}
		currentTimeScale = scale;
	}

	/**
	 * Bring the series at the specified index to the front.
	 */
	public void toFront(int index)
	{
		// index is a position in series, not in zorder. Negative values are ignored.
		if (index < 0) return;
		int oldIndex = zorder(index);
		if (oldIndex == zorder.length - 1) return;
		Series s = zorder[oldIndex];
		// Shifts the later entries down one and puts the series last. For example, [A,B,C] with A
		// sent to front becomes [B,C,A].
		System.arraycopy(zorder, oldIndex+1, zorder, oldIndex, zorder.length-oldIndex-1);
		zorder[zorder.length-1] = s;
	}

	/**
	 * Send the series at the specified index to the back.
	 */
	public void toBack(int index)
	{
		if (index < 0) return;
		int oldIndex = zorder(index);
		if (oldIndex == 0) return;
		Series s = zorder[oldIndex];
		// Shifts the earlier entries up one and puts the series first.
		System.arraycopy(zorder, 0, zorder, 1, oldIndex);
		zorder[0] = s;
	}

	/**
	 * Map the series at the specified index into it's sorted
	 * zorder index.
	 */
	private final int zorder(int index)
	{
		Series needle = series[index];
		for (int i = 0; i < zorder.length; i++)
			if (zorder[i] == needle) return i;
		// should never happen
		return -1;
	}

	public Data(String title, Series[] series, TimeZone timeZone)
	{
		this.title = title;
		this.series = series;
		this.timeZone = timeZone;
	}

	/**
	 * Group contains one or more numeric series with
	 * a common unit or one or more enum series with
	 * the same tag list.
	 */
	public static class Group
	{
		public final String  units;
		public final String[] tags;
		public float min;
		public float max;

		/**
		 * A null tag list marks a numeric group, and such a group has units set.
		 */
		public boolean isFloat() { return tags == null; }
		public boolean isEnum() { return tags != null; }

		public boolean isInGroup(Series s)
		{
			if (isFloat())
			{
				if (!s.isFloat()) return false;
				if (!units.equalsIgnoreCase(s.units)) return false;
				return true;
			}
			else
			{
				if (!s.isEnum()) return false;
				if (tags.length != s.tags.length) return false;
				for (int i = 0; i < tags.length; i++)
					if (!tags[i].equalsIgnoreCase(s.tags[i])) return false;
				return true;
			}
		}

		public Group(Series s)
		{
			if (s.isFloat())
			{
				units = s.units;
				tags  = null;
			}
			else
			{
				units = null;
				tags  = s.tags;
			}
			// Enum series keep Series.init's sentinel min and max, so enum groups do too.
			min = s.minValue;
			max = s.maxValue;
		}
	}
}
