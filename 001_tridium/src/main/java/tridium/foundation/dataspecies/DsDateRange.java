/*
 * Holds a start and an end DsDate and answers whether a date, or a month and year, falls inside
 * the range, counting both ends. The comparisons inherit the wildcard rules of DsDate: an
 * UNSPECIFIED field on either side matches anything. The two-date constructor rejects a start that
 * is after its end, and copyFrom and the setters copy field values into the existing endpoint
 * objects.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

/**
 * DsDateRange is a range between a start and an end DsDate.
 */

public class DsDateRange
    extends DsCalendarEntry
{
  protected static final DataSpeciesInfo info =
    new DataSpeciesInfo(DsDateRange.dsDateRangeClass ==
                        null ?
                        DsDateRange.dsDateRangeClass =
                        loadClass("tridium.foundation.dataspecies.DsDateRange") :
                        DsDateRange.dsDateRangeClass);

  static
  {
    info.add("startDate",30,0);
    info.add("endDate",30,0);
  }

  private DsDate startDate = null;
  private DsDate endDate = null;

  public DsDateRange()
  {
    startDate = new DsDate();
    endDate = new DsDate();
  }

  public DsDateRange(DsDate sDate,DsDate eDate)
  {
    // The given dates are stored by reference. Later setStartDate and setEndDate calls copy into
    // these same objects, so the caller's dates change with them.
    this.startDate = sDate;
    this.endDate = eDate;

    try
    {
      // Equal or wildcard-matching endpoints are accepted. An InconclusiveException from the
      // comparison is rethrown wrapped in the same error code.
      if (!sDate.isBefore(eDate) && !sDate.isEquivalent(eDate))
      {
        throw new tridium.foundation.TIllegalArgumentException(206);
      }
    }
    catch (InconclusiveException ie)
    {
      throw new tridium.foundation.TIllegalArgumentException(206, ie);
    }
  }

  public String getEditorClassName() { return "tridium.ui.editors.DsDateRangeEditor"; }

  public int getEntryType() { return endDate.getEntryType(); }

  public boolean includes(DsDate date)
  {
    // Inclusive at both ends: a date is inside if it lies strictly between the endpoints, or
    // matches one endpoint and is not outside the other.
    return
        (startDate.isBefore(date) && endDate.isAfter(date))
        || ((startDate.isEquivalent(date))
        && (endDate.isAfter(date) || endDate.isEquivalent(date)))
        || (endDate.isEquivalent(date)
        && (startDate.isBefore(date) || startDate.isEquivalent(date)));
  }

  public boolean includes(int month,int year)
  {
    int startYear = startDate.getYear();
    int endYear = endDate.getYear();

    // When all three years are known, a year outside the range is rejected and a year strictly
    // inside it is accepted. A year on a boundary falls through to the month checks below.
    if (startYear != DsDate.UNSPECIFIED && endYear != DsDate.UNSPECIFIED && year != DsDate.UNSPECIFIED)
    {
      if (year < startYear || year > endYear)
      {
        return false;
      }
      else if (year > startYear && year < endYear)
      {
        return true;
      }
    }

    int startMonth = startDate.getMonthOfYear();
    int endMonth = endDate.getMonthOfYear();

    // When the years can't tell the cases apart (both range years unknown, the query year unknown,
    // or the range inside one year), only months are compared; Mar-1996 to Jun-1996 includes (3,
    // 1996) because April, month 3, lies in 2..5.
    if (((startYear == DsDate.UNSPECIFIED && endYear == DsDate.UNSPECIFIED)
          || year == DsDate.UNSPECIFIED)
          || ((startYear != DsDate.UNSPECIFIED && endYear != DsDate.UNSPECIFIED)
          && startYear == endYear))
    {
      if (month == DsDate.UNSPECIFIED)
      {
        return true;
      }

      if (startMonth == DsDate.UNSPECIFIED && endMonth == DsDate.UNSPECIFIED)
      {
        return true;
      }
      else if (startMonth == DsDate.UNSPECIFIED)
      {
        return month <= endMonth;
      }
      else if (endMonth == DsDate.UNSPECIFIED)
      {
        return month >= startMonth;
      }
      else
      {
        return month >= startMonth && month <= endMonth;
      }
    }
    else if (startYear == DsDate.UNSPECIFIED)
    {
      // With an open start year only the end bounds the range: an earlier year passes, and the end
      // year itself passes up to endMonth.
      if (year > endYear)
      {
        return false;
      }
      else if (year == endYear)
      {
        return (month == DsDate.UNSPECIFIED || endMonth == DsDate.UNSPECIFIED || month <= endMonth);
      }

      return true;
    }
    else if (endYear == DsDate.UNSPECIFIED)
    {
      if (year < startYear)
      {
        return false;
      }
      else if (year == startYear)
      {
        return (month == DsDate.UNSPECIFIED || startMonth == DsDate.UNSPECIFIED || month >= startMonth);
      }

      return true;
    }
    else if (startYear != DsDate.UNSPECIFIED
          && endYear != DsDate.UNSPECIFIED
          && year != DsDate.UNSPECIFIED)
    {
      // All years are known and the query year is on a boundary: the month must be at or after
      // startMonth in the first year, or at or before endMonth in the last.
      if (year == startYear)
      {
        return (month == DsDate.UNSPECIFIED || startMonth == DsDate.UNSPECIFIED || month >= startMonth);
      }
      else if (year == endYear)
      {
        return (month == DsDate.UNSPECIFIED || endMonth == DsDate.UNSPECIFIED || month <= endMonth);
      }

      return false;
    }
    else
    {
      if (month == DsDate.UNSPECIFIED)
      {
        return true;
      }

      if (startMonth == DsDate.UNSPECIFIED && endMonth == DsDate.UNSPECIFIED)
      {
        return true;
      }
      else if (startMonth == DsDate.UNSPECIFIED)
      {
        return month <= endMonth;
      }
      else if (endMonth == DsDate.UNSPECIFIED)
      {
        return month >= startMonth;
      }
      else
      {
        return month >= startMonth && month <= endMonth;
      }
    }
  }

  public boolean isBefore(DsDate date)
    throws InconclusiveException
  {
    // The range lies before a date that is after its end, using DsDate's wildcard comparison.
    if (date.isAfter(endDate))
    {
      return true;
    }

    return false;
  }

  public boolean isAfter(DsDate date)
    throws InconclusiveException
  {
    if (date.isBefore(startDate))
    {
      return true;
    }

    return false;
  }

  public boolean isEquivalent(Object obj)
  {
    try
    {
      DsDateRange sdr = (DsDateRange)obj;

      // Wildcard comparison of both endpoints, unlike equals below, which needs the exact day,
      // month and year at each end.
      return startDate.isEquivalent(sdr.startDate) && endDate.isEquivalent(sdr.endDate);
    }
    catch (ClassCastException e)
    {
      return false;
    }
  }

  public DsDate getStartDate()
  {
    return startDate;
  }

  public void setStartDate(DsDate dsdate)
  {
    startDate.copyFrom(dsdate);
  }

  public DsDate getEndDate()
  {
    return endDate;
  }

  public void setEndDate(DsDate dsdate)
  {
    endDate.copyFrom(dsdate);
  }

  public int getMonthOfYear()
  {
    int startMonth = startDate.getMonthOfYear();

    // A single month is reported only when both endpoints share the month and the year; otherwise
    // UNSPECIFIED.
    if (startMonth == endDate.getMonthOfYear() && startDate.getYear() == endDate.getYear())
    {
      return startMonth;
    }

    return DsDate.UNSPECIFIED;
  }

  public int getYear()
  {
    int startYear = startDate.getYear();

    if (startYear == endDate.getYear())
    {
      return startYear;
    }

    return DsDate.UNSPECIFIED;
  }

  public int getTypeCode() { return 31; }

  public Object clone()
  {
    // Goes through the validating constructor, so it throws if the endpoints are now out of order.
    return new DsDateRange((DsDate)startDate.clone(),(DsDate)endDate.clone());
  }

  public void copyFrom(Object obj)
  {
    DsDateRange sdr = (DsDateRange)obj;
    startDate.copyFrom(sdr.startDate);
    endDate.copyFrom(sdr.endDate);
  }

  public boolean equals(Object obj)
  {
    if (obj == null)
    {
      return false;
    }

    try
    {
      return ((DsDateRange)obj).startDate.equals(startDate)
          && ((DsDateRange)obj).endDate.equals(endDate);
    }
    catch (ClassCastException e)
    {
      return false;
    }
  }

  public String toString(FacetValues fv)
  {
    return startDate.toString(fv)+" to "+endDate.toString(fv);
  }

  public boolean allUnspecified()
  {
    return startDate.allUnspecified() && endDate.allUnspecified();
  }

  public boolean anyUnspecified()
  {
    return startDate.anyUnspecified() || endDate.anyUnspecified();
  }

  public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException
  {
    startDate.readExternal(in);
    endDate.readExternal(in);
  }

  public void writeExternal(ObjectOutput out) throws IOException
  {
    // A range whose endpoints are null is written as a one-day range on today's date, and that
    // date is kept.
    if (startDate == null)
    {
      startDate = DsDate.currentDate();
      endDate = (DsDate)startDate.clone();
    }
    startDate.writeExternal(out);
    endDate.writeExternal(out);
  }

  public DataSpeciesInfo getInfo()
  {
    return info;
  }

  //////////////////////////////////////////////////////////////////
  // Static Helper
  //////////////////////////////////////////////////////////////////

  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private static Class dsDateRangeClass;
}
