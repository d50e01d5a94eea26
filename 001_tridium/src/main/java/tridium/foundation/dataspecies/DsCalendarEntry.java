/*
 * Abstract base for calendar entries: each subclass decides whether it covers a given year and
 * month or a given DsDate, and reports its own year, month and entry kind, alongside the
 * DataSpecies copy, equality and serialization methods.
 */
package tridium.foundation.dataspecies;

/**
 * Common base super class for a calendar entry object.
 */
public abstract class DsCalendarEntry
extends tridium.foundation.DataSpecies
{

  /**
   * Distinct int codes for the three entry kinds.
   */
  public static final int SINGLE_ENTRY = 0;
  public static final int ANNUAL_ENTRY = 1;
  public static final int WEEK_N_DAY_ENTRY = 2;

  public abstract boolean includes(int year, int monthOfYear);
  public abstract boolean includes(DsDate date);
  public abstract int getYear();
  public abstract int getMonthOfYear();
  public abstract int getEntryType();

  public abstract int getTypeCode();
  public abstract void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException;
  public abstract void readExternal(java.io.ObjectInput in)
    throws java.io.IOException, ClassNotFoundException;
  public abstract Object clone();
  public abstract void copyFrom(Object x);
  public abstract boolean equals(Object o);
  public abstract String toString(tridium.foundation.FacetValues facets);

}
