/*
 * Wraps another calendar entry, and that entry may itself be a wrapper, forming a chain.
 * getInnerEntry walks the chain to the first entry whose type code is not 28, and queries,
 * toString, equals and copyFrom all work on that innermost entry. Serialization uses only the
 * direct entry, writing its type code before its data so that reading can rebuild the right class.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.DsTable;
import tridium.foundation.FacetValues;

/**
 * A DsConcreteCalendarEntry wraps another calendar entry and
 * delegates to the innermost wrapped entry.
 */
public class DsConcreteCalendarEntry
  
  extends DsCalendarEntry
{

////////////////////////////////////////////////////////////////
// Constructors 
////////////////////////////////////////////////////////////////

  public DsConcreteCalendarEntry()
  {
  }

  /**
   * Most methods dereference entry, so it must be set through this constructor, setEntry or
   * readExternal before use.
   */
  public DsConcreteCalendarEntry(DsCalendarEntry entry)
  {
    this.entry = entry;
  }
  
////////////////////////////////////////////////////////////////
// DataSpecies Overrides 
////////////////////////////////////////////////////////////////

  public int getTypeCode() 
  { 
    return 28; 
  }

  public DataSpecies[] getEntry()
  {
    return new DataSpecies[] { entry };
  }

  public void setEntry(DataSpecies[] entries)
  {
    // Only the first element is used; an empty array throws ArrayIndexOutOfBoundsException, and an
    // element that is not a DsCalendarEntry throws ClassCastException.
    entry = (DsCalendarEntry)entries[0];
  }

  public Object clone()
  {
    // The wrapped entry is cloned too, so the copy does not share its entry with this one.
    return new DsConcreteCalendarEntry((DsCalendarEntry)entry.clone());
  }

  public void copyFrom(Object other)
  {
    if (!(other instanceof DsCalendarEntry))
    {
      throw new IllegalStateException(
        "Must copy from a DsCalendarEntry.");
    }
    DsCalendarEntry innerEntry = getInnerEntry();
    DsCalendarEntry otherEntry = (DsCalendarEntry)other;
    // Type code 28 marks a wrapper; the other side is unwrapped all the way so that innermost
    // entries are compared.
    if (otherEntry.getTypeCode() == 28)
    {
      otherEntry = ((DsConcreteCalendarEntry)otherEntry).getInnerEntry();
    }
    int typeCode = innerEntry.getTypeCode();
    // With matching types the innermost entry is updated in place and the wrapper chain is kept.
    // Otherwise, for example an inner type X copied from a wrapper around type Y, entry becomes a
    // clone of that Y, which drops any wrappers below this one.
    if (typeCode == otherEntry.getTypeCode())
    {
      innerEntry.copyFrom(otherEntry);
    }
    else
    {
      this.entry = (DsCalendarEntry)otherEntry.clone();
    }
  }

  public boolean equals(Object other)
  {
    if (!(other instanceof DsCalendarEntry))
    {
      return false;
    }
    DsCalendarEntry innerEntry = getInnerEntry();
    DsCalendarEntry otherEntry = (DsCalendarEntry)other;
    if (otherEntry.getTypeCode() == 28)
    {
      otherEntry = ((DsConcreteCalendarEntry)otherEntry).getInnerEntry();
    }
    // Wrapper depth on either side does not affect the result, because innermost entries are
    // compared.
    return innerEntry.equals(otherEntry);
  }

  public String toString(FacetValues props)
  {
    return getInnerEntry().toString(props);
  }

  public String getEditorClassName() 
  { 
    return "tridium.ui.editors.DsCalendarEntryEditor"; 
  }

////////////////////////////////////////////////////////////////
// DsCalendarEntry Overrides 
////////////////////////////////////////////////////////////////
    
  public DsCalendarEntry getInnerEntry()
  {
    // cyclical references are not allowed
    DsCalendarEntry inner = entry;
    // The loop stops at the first entry whose type code is not 28; a null entry anywhere in the
    // chain throws NullPointerException.
    while (inner.getTypeCode() == 28)
    {
      inner = ((DsConcreteCalendarEntry)inner).entry;
    }
    return inner;
  }

  /**
   * Returns whether the date is in this entry.
   * @see #includes(int, int)
   */
  public boolean includes(DsDate date)
  {
    return getInnerEntry().includes(date);
  }

  /**
   * Returns whether the month and year is included in this entry.
   * @see #includes(DsDate)
   */
  public boolean includes(int month, int year)
  {
    return getInnerEntry().includes(month, year);
  }

  /**
   * Returns the month of year enumeration of this entry. 
   */
  public int getMonthOfYear()
  {
    return getInnerEntry().getMonthOfYear();
  }

  /**
   * Returns the year enumeration of this entry.
   */
  public int getYear()
  {
    return getInnerEntry().getYear();
  }

  /**
   * Returns the type code of this entry.
   */
  public int getEntryType()
  {
    return getInnerEntry().getEntryType();
  }

////////////////////////////////////////////////////////////////
// Serialization and Class Info
////////////////////////////////////////////////////////////////    
  
  public void writeExternal(ObjectOutput out) throws IOException
  {
    // The type code must come first, because readExternal reads it to build the entry before
    // reading the entry's own data.
    out.writeInt(entry.getTypeCode());
    entry.writeExternal(out);
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    entry = (DsCalendarEntry)DsTable.newInstance(in.readInt());
    entry.readExternal(in);
  }

  /**
   * The class is loaded by name through loadClass, which rethrows ClassNotFoundException as
   * NoClassDefFoundError.
   */
  protected static final DataSpeciesInfo info = new DataSpeciesInfo(DsConcreteCalendarEntry.concreteEntryClass != null ? DsConcreteCalendarEntry.concreteEntryClass : (DsConcreteCalendarEntry.concreteEntryClass = loadClass("tridium.foundation.dataspecies.DsConcreteCalendarEntry")));
  private static Class concreteEntryClass;
  
  public DataSpeciesInfo getInfo()
  {
    return info;
  }

  static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * This block follows the info field in the source, and static initializers run in that order, so
   * info already exists when it is configured here.
   */
  static
  {    
    // Hide this class from the program.
    info.setProgramAccessible(false);

    info.add("entry",
      -3, // typeId
      64); // bitLen
  }
  
  private DsCalendarEntry entry;
}
