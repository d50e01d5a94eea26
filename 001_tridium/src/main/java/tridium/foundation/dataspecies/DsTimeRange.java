/*
 * Pairs a start and an end DsTime with an exclusive flag and tests whether a time of day falls in
 * that span. includes treats both ends as inclusive, lets an end of MIDNIGHT mean through the end
 * of the day, and inverts the answer when exclusive is set. The constructors check the order of
 * the ends with isValid, while the setters copy into the held objects without that check.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.TIllegalArgumentException;

/**
 * A start time and end time.
 */
public class DsTimeRange extends DataSpecies
{
  public String getEditorClassName() { return "tridium.ui.editors.DsTimeRangeEditor"; }

  //----------------------------------------------------------------
  //  predicates
  //----------------------------------------------------------------
  /**
   * Has specified time
   */ 
  public boolean includes(DsTime time)
  {
    // When start and end are equivalent, every time is a member, and this return happens before
    // the exclusive flag is applied.
    if (startTime.isEquivalent(endTime))
    {
      return true;
    }
    boolean baseResult;
    // With an end of MIDNIGHT, any time not before the start counts, so from 22:00 the time 23:30
    // is included. Otherwise the time must lie between the ends, either end included: for 08:00 to
    // 17:00, both 12:00 and 17:00 give true. The throwing isBefore and isAfter are used, so an
    // inconclusive comparison propagates.
    if (endTime.equals(DsTime.MIDNIGHT))
    {
      baseResult = startTime.isBefore(time) || startTime.isEquivalent(time);
    }
    else
    {
	    baseResult = (startTime.isBefore(time) && endTime.isAfter(time)) ||
	                 (startTime.isEquivalent(time) && (endTime.isAfter(time) || endTime.isEquivalent(time))) ||
	                 (endTime.isEquivalent(time) && (startTime.isBefore(time) || startTime.isEquivalent(time)));
    }
	  if (exclusive == false)
	    return baseResult;
	  else
	    return !baseResult;
  }
  
  /**
   * Valid if the end time is midnight or the start time is not
   * after the end time.
   */
  public static boolean isValid(DsTime l, DsTime r)
  {
    // An end of MIDNIGHT allows ranges such as 22:00 to 00:00, and through the false default an
    // inconclusive comparison counts as valid.
    if (r.equals(DsTime.MIDNIGHT)) return true;
    if (l.isAfter(r, false)) return false;
    return true;
  }
  /**
   * Check whether the given time is after the end of this range.
   */
  
  public boolean isBefore(DsTime time)
  {
    // True when the time lies past the end, so the whole range is before it; DsTime.isAfter may
    // throw InconclusiveException here.
    if (time.isAfter(endTime))
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  public boolean isAfter(DsTime time)
  {
    // True when the time precedes the start.
    if (time.isBefore(startTime))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Check whether has equivalent start time unless either is not
   * specified, equivalent end time unless either is not specified,
   * and the same exclusive flag.
   */
  public boolean isEquivalent(Object o)
  {
    if (!(o instanceof DsTimeRange)) return false;
    DsTimeRange r = (DsTimeRange) o;
    return startTime.isEquivalent(r.startTime) &&
           endTime.isEquivalent(r.endTime) &&
           exclusive == r.exclusive;
  }

  public DsTime getStartTime() { return startTime; }
  /**
   * Copies into the held object, so references taken from getStartTime stay live; isValid is not
   * checked again.
   */
  public void setStartTime(DsTime time) { startTime.copyFrom(time); }
  
  public DsTime getEndTime() { return endTime; }
  public void setEndTime(DsTime time) { endTime.copyFrom(time); }
  
  public boolean isExclusive() { return exclusive; }
  public void setExclusive(boolean exclusive) { this.exclusive = exclusive; }

  //----------------------------------------
  // DataSpecies
  //----------------------------------------
  
  public int getTypeCode() { return 61; }

  public Object clone()
  {
    // Clones both ends so the copy shares no DsTime with this range, and the constructor runs
    // isValid again.
    return new DsTimeRange((DsTime)startTime.clone(), (DsTime)endTime.clone(), exclusive);
  }
  
  public void copyFrom(Object o)
  {
    DsTimeRange r = (DsTimeRange)o;
    startTime.copyFrom(r.startTime);
    endTime.copyFrom(r.endTime);
    exclusive = r.exclusive;
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof DsTimeRange)) return false;
    // Exact field comparison, unlike the wildcard matching of isEquivalent.
    return ((DsTimeRange)o).startTime.equals(this.startTime)
      && ((DsTimeRange)o).endTime.equals(this.endTime)
      && ((DsTimeRange)o).exclusive == this.exclusive;
  }

  public String toString(FacetValues fv)
  {
    return startTime.toString(fv)+" to "+endTime.toString(fv);
  }

  //-----------------------------------------------------
  // Unspecified support
  //-----------------------------------------------------
  
  public boolean allUnspecified()
  {
    return (startTime.allUnspecified() && endTime.allUnspecified());
  }

  public boolean anyUnspecified()
  {
    return (startTime.anyUnspecified() || endTime.anyUnspecified());
  }

  //-----------------------------------------------------
  // Writable
  //-----------------------------------------------------
  
  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    // Reads into the existing DsTime objects in the order writeExternal wrote them: the start's
    // four ints, the end's four ints, then the flag.
    startTime.readExternal(in);
    endTime.readExternal(in);
    exclusive = in.readBoolean();
  }
  
  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    startTime.writeExternal(out);
    endTime.writeExternal(out);
    out.writeBoolean(exclusive);
  }


  // DataSpeciesInfo
  
  public DataSpeciesInfo getInfo()
  {
    return info;
  }

  // statics
  private static Class  dsTimeRangeClass;

  protected static final DataSpeciesInfo info = new DataSpeciesInfo(dsTimeRangeClass != null ? dsTimeRangeClass : (dsTimeRangeClass = loadClass("tridium.foundation.dataspecies.DsTimeRange")));
  
  static
  {
    info.add("startTime", 60, 0);
    info.add("endTime", 60, 0);
    info.add("exclusive", 1, 0);
  }
  
  static Class loadClass(String s)
  {
    try
    {
      return Class.forName(s);
    }
    catch (ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
 
  //----------------------------------------
  // attributes
  //----------------------------------------
 
  private DsTime startTime = null;
  private DsTime endTime = null;
  private boolean exclusive = false;
  
  //-----------------------------------------
  // Constructors
  //-----------------------------------------

  public DsTimeRange()
  {
    // Both ends start at 0:00:00.00 and are never null, which the setters, copyFrom and
    // readExternal depend on.
    startTime = new DsTime();
    endTime = new DsTime();
  }

  
  /**
   * Create inclusive time range.
   */
  public DsTimeRange(DsTime startTime, DsTime endTime)
  {
    this(startTime, endTime, false);
  }

  
  /**
   * Create possibly exclusive time range.
   */
  public DsTimeRange(DsTime startTime, DsTime endTime, boolean exclusive)
  {
    // Keeps the passed DsTime objects themselves, so later changes to them change this range. The
    // fields are set before validation, and a failing check throws TIllegalArgumentException.
    this.startTime = startTime;
    this.endTime = endTime;
    this.exclusive = exclusive;

    if (!isValid(startTime, endTime))
      throw new TIllegalArgumentException(216);
  }
}
