package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

/**
 * A per-weekday schedule: a bitmap of active days plus exactly seven time ranges, one per day
 * index 0-6.
 */
public class DsWeeklyTimeRange extends DataSpecies
{

////////////////////////////////////////////////////////////////
// DataSpeciesInfo
////////////////////////////////////////////////////////////////

  protected static final DataSpeciesInfo info = new DataSpeciesInfo(
    DsWeeklyTimeRange.class);

  static
  {
    info.setProgramAccessible(false);
    info.add("weekdays", 85, 0);
    info.add("timeRanges", 61, 64);
  }

  /**
   * Retrieve the DataSpeciesInfo for this DataSpecies.
   *
   * @return the DataSpeciesInfo for this DataSpecies
   */
  public DataSpeciesInfo getInfo()
  {
    return info;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * @undoc
   */
  public int getTypeCode()
  {
    return 69;
  }

  /**
   * @undoc
   */
  public String getEditorClassName()
  {
    return "tridium.ui.editors.DsWeeklyTimeRangeEditor";
  }

  /**
   * Get the weekdays bitmap.
   *
   * @return the days of the week bitmap
   */
  public DsDaysOfWeekBits getDaysOfWeek()
  {
    return weekdays;
  }

  /**
   * Get the weekdays bitmap.
   *
   * @return the days of the week bitmap
   */
  public DsDaysOfWeekBits getWeekdays()
  {
    return weekdays;
  }

  /**
   * Set the weekdays(DaysOfWeekBits).
   *
   * @param weekdays days of the week bitmap
   */
  public void setWeekdays(DsDaysOfWeekBits weekdays)
  {
    this.weekdays = weekdays;
  }

  /**
   * Get the time-ranges.
   *
   * @return the time ranges
   */
  public DsTimeRange[] getTimeRanges()
  {
    return timeRanges;
  }

  /**
   * Set the time-ranges.
   *
   * @param timeRanges the time ranges
   */
  public void setTimeRanges(DsTimeRange[] timeRanges)
  {
    // Exactly seven ranges are required because every loop below indexes 0..6 without checking
    // length.
    if (timeRanges.length != 7)
      throw new IllegalArgumentException("Invalid number of ranges: " +
                                         timeRanges.length);
    // The array is kept by reference, so later changes by the caller show through.
    this.timeRanges = timeRanges;
  }

  /**
   * Test for inclusion.
   *
   * @param day Weekday
   * @param time the time
   * @return true if the day and time are within the entry
   */
  public boolean includes(int day, DsTime time)
  {
    // An inactive day never matches, whatever its time range holds.
    if (!weekdays.getBit(day)) return false;

    DsTimeRange timeRange = timeRanges[day];
    return timeRange.includes(time);
  }

  /**
   * Clone the object.
   * @return a new DsWeeklyTimeRange.
   */
  public Object clone()
  {
    // Ranges are cloned one by one so the copy shares no range objects with this instance.
    DsTimeRange[] trs = new DsTimeRange[7];
    for (int i = 0; i < timeRanges.length; i++)
      trs[i] = (DsTimeRange) timeRanges[i].clone();
    return new DsWeeklyTimeRange(
      (DsDaysOfWeekBits) weekdays.clone(),
      trs);
  }

  /**
   * Copy from source object.
   *
   * @param source object to copy into <code>this</code>
   */
  public void copyFrom(Object source)
  {
    DsWeeklyTimeRange that = (DsWeeklyTimeRange) source;
    // Copies into the existing objects rather than replacing them, so references handed out by the
    // getters stay attached to this instance.
    this.weekdays.copyFrom(that.weekdays);

    for (int i = 0; i < 7; i++)
      this.timeRanges[i].copyFrom(that.timeRanges[i]);
  }

  /**
   * Compare for equality.
   *
   * @param obj <code>DsWeeklyTimeRange</code> to compare with this one.
   * @return whether <code>obj</code> is equivalent to this object.
   */
  public boolean equals(Object obj)
  {
    if (!(obj instanceof DsWeeklyTimeRange)) return false;

    DsWeeklyTimeRange that = (DsWeeklyTimeRange) obj;

    if (!this.weekdays.equals(that.weekdays)) return false;

    for (int i = 0; i < 7; i++)
      if (!this.timeRanges[i].equals(that.timeRanges[i])) return false;

    return true;
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public DsWeeklyTimeRange()
  {
    // Fresh bitmap and seven empty ranges, so every slot is non-null from the start.
    weekdays = new DsDaysOfWeekBits().defaultBits();

    timeRanges = new DsTimeRange[7];
    for (int i = 0; i < timeRanges.length; i++)
      timeRanges[i] = new DsTimeRange();
  }

  public DsWeeklyTimeRange(DsDaysOfWeekBits weekdays, DsTimeRange[] timeRanges)
  {
    if (timeRanges.length != 7)
      throw new IllegalArgumentException("Invalid number of ranges: " +
                                         timeRanges.length);

    // Both arguments are stored as given, without copying.
    this.weekdays = weekdays;
    this.timeRanges = timeRanges;
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public String toString(FacetValues facets)
  {
    StringBuffer buf = new StringBuffer(105);

    for (int i = 0; i < 7; ++i)
    {
      buf.append(DsDate.getWeekdayString(i)).append(" ");
      // Inactive days print "inactive" and their stored range is left out of the text.
      if (!weekdays.getBit(i))
        buf.append("inactive");
      else buf.append((timeRanges[i]).toString(facets));
      buf.append("; ");
    }

    return buf.toString();
  }

  public void writeExternal(ObjectOutput out) throws IOException
  {
    // The bitmap is written first, then ranges 0-6; readExternal must keep this exact order.
    weekdays.writeExternal(out);

    for (int i = 0; i < 7; i++)
      timeRanges[i].writeExternal(out);
  }

  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    // Reads into the existing objects, so the seven ranges must already exist, as the constructors
    // make sure.
    weekdays.readExternal(in);

    for (int i = 0; i < 7; i++)
      timeRanges[i].readExternal(in);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private DsDaysOfWeekBits weekdays;
  private DsTimeRange[] timeRanges;
}
