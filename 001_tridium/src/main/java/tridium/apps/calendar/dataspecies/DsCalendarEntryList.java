/*
 * A growable, bounded list of DsCalendarEntry objects, held as a DataSpecies, with date lookup and
 * a binary form. Entries occupy the first size slots of list. add grows the array from 15 slots
 * toward a 50-entry cap, and delete shifts later entries left. isActive and getActiveIndex test
 * entries in order against a date. readExternal reads the capacity, the size and the typed entries
 * in the same order that writeExternal writes them.
 */
package tridium.apps.calendar.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.apps.calendar.CalendarException;
import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.DsTable;
import tridium.foundation.FacetValues;
import tridium.foundation.dataspecies.DsCalendarEntry;
import tridium.foundation.dataspecies.DsDate;

public class DsCalendarEntryList
  extends DataSpecies
{
  private DsCalendarEntry list[];
  /**
   * Count of used slots; list.length is only the capacity.
   */
  int size;
  private static final int START_SIZE = 15;
  public static final int MAX_SIZE = 50;

  public synchronized void add(DsCalendarEntry dscalendarentry) throws CalendarException
  {
    // The cap is checked before growing, so with 50 entries add throws CalendarException and
    // leaves the list unchanged.
    if(size == MAX_SIZE)
      throw new CalendarException(1100);
    // Grows only when no free slot is left: capacity 15 and size 15 give 14 < 15.
    if(list.length - 1 < size)
      grow();
    list[size] = dscalendarentry;
    size++;
  }

  public synchronized boolean delete(DsCalendarEntry dscalendarentry)
  {
    // Searches by identity first, so the exact instance is removed even when an earlier entry
    // equals it; the equals pass runs only if no instance matches.
    for(int i = 0; i < size; i++)
      if(list[i] == dscalendarentry)
      {
        delete(i);
        return true;
      }

    for(int j = 0; j < size; j++)
      if(list[j].equals(dscalendarentry))
      {
        delete(j);
        return true;
      }

    return false;
  }

  public synchronized void delete(int i)
  {
    // An out-of-range index is ignored.
    if(i < 0 || size - 1 < i)
      return;
    list[i] = null;
    // For example, size 3 and delete(0) move slots 1 and 2 down, set size to 2 and null out slot
    // 2.
    for(int j = i; j < size - 1; j++)
      list[j] = list[j + 1];

    size--;
    list[size] = null;
  }

  public synchronized void clear()
  {
    for(int i = 0; i < size; i++)
      list[i] = null;

    size = 0;
  }

  public synchronized DsCalendarEntry getEntry(int i)
  {
    if(i >= 0 && i < size)
      return list[i];
    else
      return null;
  }

  /**
   * Returns the stored instance, not the argument, taking the first slot that is identical or
   * equal.
   */
  public synchronized DsCalendarEntry getEntry(DsCalendarEntry dscalendarentry)
  {
    for(int i = 0; i < size; i++)
      if(list[i] == dscalendarentry || list[i].equals(dscalendarentry))
        return list[i];

    return null;
  }

  public synchronized int getSize()
  {
    return size;
  }

  public synchronized DsCalendarEntry[] getList()
  {
    // A new array of exactly size entries, so changing the array does not change the list; the
    // entries themselves are shared.
    DsCalendarEntry adscalendarentry[] = new DsCalendarEntry[size];
    if(adscalendarentry.length > 0)
      System.arraycopy(list, 0, adscalendarentry, 0, size);
    return adscalendarentry;
  }

  public synchronized DataSpecies[] getEntryList()
  {
    return getList();
  }

  public synchronized void setList(DsCalendarEntry adscalendarentry[])
  {
    // Adopts the given array itself with no spare capacity, so the next add grows it.
    list = adscalendarentry;
    size = list.length;
  }

  public synchronized void setEntryList(DataSpecies adataspecies[])
  {
    size = adataspecies.length;
    // Builds a new array of exactly the given length, casting each element to DsCalendarEntry.
    list = new DsCalendarEntry[size];
    for(int i = 0; i < size; i++)
      list[i] = (DsCalendarEntry)adataspecies[i];
  }

  public synchronized boolean isActive(DsDate dsdate)
  {
    if(size == 0)
      return false;
    for(int i = 0; i < size; i++)
      if(list[i].includes(dsdate))
        return true;

    return false;
  }

  public synchronized int getActiveIndex(DsDate dsdate)
  {
    return getActiveIndex(dsdate, -1);
  }

  /**
   * Searches only after index i, so a caller can walk every matching entry. If entries 0 and 2
   * include the date, passing -1 gives 0, passing 0 gives 2, and passing 2 gives -1.
   */
  public synchronized int getActiveIndex(DsDate dsdate, int i)
  {
    if(size - 1 < i + 1)
      return -1;
    for(int j = i + 1; j < size; j++)
      if(list[j].includes(dsdate))
        return j;

    return -1;
  }

  public int getTypeCode()
  {
    return 83;
  }

  /**
   * Keeps the capacity and clones each non-null entry, so the copy shares no entries with this
   * list.
   */
  public synchronized Object clone()
  {
    DsCalendarEntryList dscalendarentrylist = new DsCalendarEntryList();
    dscalendarentrylist.list = new DsCalendarEntry[list.length];
    for(int i = 0; i < list.length; i++)
      if(list[i] != null)
        dscalendarentrylist.list[i] = (DsCalendarEntry)list[i].clone();

    dscalendarentrylist.size = size;
    return dscalendarentrylist;
  }

  public synchronized void copyFrom(Object obj)
  {
    if(this == obj)
      return;
    DsCalendarEntryList dscalendarentrylist = (DsCalendarEntryList)obj;
    // Reallocates only when the capacities differ, then copies every slot of the source, including
    // nulls.
    if(dscalendarentrylist.list.length != list.length)
      list = new DsCalendarEntry[dscalendarentrylist.list.length];
    for(int i = 0; i < dscalendarentrylist.list.length; i++)
      if(dscalendarentrylist.list[i] == null)
        list[i] = null;
      else
        list[i] = (DsCalendarEntry)dscalendarentrylist.list[i].clone();

    size = dscalendarentrylist.size;
  }

  public synchronized boolean equals(Object obj)
  {
    if(!(obj instanceof DsCalendarEntryList))
      return false;
    DsCalendarEntryList dscalendarentrylist = (DsCalendarEntryList)obj;
    if(size != dscalendarentrylist.size)
      return false;
    // Equality needs the same size, the same capacity and equal entries slot by slot.
    if(list.length != dscalendarentrylist.list.length)
      return false;
    for(int i = 0; i < list.length; i++)
      if(list[i] == null)
      {
        if(dscalendarentrylist.list[i] != null)
          return false;
      } else
      if(dscalendarentrylist.list[i] == null)
        return false;
      else
      if(!list[i].equals(dscalendarentrylist.list[i]))
        return false;

    return true;
  }

  public synchronized String toString(FacetValues facetvalues)
  {
    String s = "";
    for(int i = 0; i < size; i++)
      s = s + list[i].toString(facetvalues) + "\n";

    return s;
  }

  public synchronized void readExternal(ObjectInput objectinput)
    throws IOException, ClassNotFoundException
  {
    // The capacity is read before the size, matching the order used by writeExternal.
    int i = objectinput.readInt();
    size = objectinput.readInt();
    list = new DsCalendarEntry[i];
    for(int j = 0; j < size; j++)
    {
      // Each entry is recreated from its type code through DsTable.newInstance before it reads its
      // own fields.
      DsCalendarEntry dscalendarentry = (DsCalendarEntry)DsTable.newInstance(objectinput.readInt());
      dscalendarentry.readExternal(objectinput);
      list[j] = dscalendarentry;
    }

  }

  public synchronized void writeExternal(ObjectOutput objectoutput)
    throws IOException
  {
    objectoutput.writeInt(list.length);
    objectoutput.writeInt(size);
    for(int i = 0; i < size; i++)
    {
      objectoutput.writeInt(list[i].getTypeCode());
      list[i].writeExternal(objectoutput);
    }

  }

  protected void grow()
  {
    // Capacity goes 15, 30, then 50. A zero-length array from setList grows to 15.
    DsCalendarEntry adscalendarentry[] = new DsCalendarEntry[Math.max(START_SIZE, Math.min(list.length * 2, MAX_SIZE))];
    System.arraycopy(list, 0, adscalendarentry, 0, list.length);
    list = adscalendarentry;
  }

  public DataSpeciesInfo getInfo()
  {
    return info;
  }


  protected final static DataSpeciesInfo info;
  private static Class entryListClass;


  static {
      info = new DataSpeciesInfo(entryListClass != null ? entryListClass :
				(entryListClass = loadClass("tridium.apps.calendar.dataspecies.DsCalendarEntryList")) );

      info.setProgramAccessible(false);
      info.add("entryList", -3, 64);
    }
    /**
     * Turns a ClassNotFoundException into NoClassDefFoundError, so the static initializer fails
     * unchecked.
     */
    static Class loadClass(String s) {
    try {
      Class clas = Class.forName(s );

      return clas;
    }
    catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }

  }

  public DsCalendarEntryList()
  {
    list = new DsCalendarEntry[START_SIZE];
    size = 0;
  }

  public DsCalendarEntryList(DsCalendarEntry adscalendarentry[])
  {
    // Null elements are dropped into a new array: [a, null, b] gives list [a, b] and size 2. With
    // no nulls, the given array is used as is.
    int i = 0;
    for(int j = 0; j < adscalendarentry.length; j++)
      if(adscalendarentry[j] == null)
        i++;

    if(i != 0)
    {
      list = new DsCalendarEntry[adscalendarentry.length - i];
      int k = 0;
      for(int l = 0; l < adscalendarentry.length; l++)
        if(adscalendarentry[l] != null)
          list[k++] = adscalendarentry[l];

    } else
    {
      list = adscalendarentry;
    }
    size = list.length;
  }
}
