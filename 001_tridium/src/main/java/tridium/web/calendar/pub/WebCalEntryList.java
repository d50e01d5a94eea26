package tridium.web.calendar.pub;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Vector-backed list of calendar entries. Duplicates are allowed and insertion order is kept.
 */
public class WebCalEntryList 
{


/**
 * Get the number of entries in the CalendarEntry list;
 */
  public int getSize() 
  {
    return list.size();
  }

/**
 * Add a new WebCalendarEntry to the list.  Do not support
 * data overriding.
 */
  public void addEntry(WebCalendarEntry obj) 
  {
    // just add it; no duplicate check
    list.addElement(obj);
  }

/**
 * Remove the indicated WebCalendarEntry from the list.  If the
 * identical object is not found, the first equal entry is removed.
 */
  public void removeEntry( WebCalendarEntry d ) 
  {
    // first check for identity
    if (this.list.removeElement(d)) return;

    // otherwise compare slowly
    for (int i = 0; i < this.list.size(); i++) 
    {
      WebCalendarEntry elem = (WebCalendarEntry)this.list.elementAt(i);
      if ( elem.equals(d) ) 
      {
        list.removeElementAt(i);
        return;
      }
    }
  }


/**
 * Return whether the list contains the indicated entry
 */
  public boolean contains(WebCalendarEntry d) 
  {
    for (int i = 0; i < this.list.size() ; i++ ) 
    {
      WebCalendarEntry elem = (WebCalendarEntry)this.list.elementAt(i);
      // Uses the entry's own equals, the same direction as the fallback in removeEntry.
      if ( elem.equals(d) ) return true;
    }

    return false;
  }

/**
 * Remove all the items from the list.
 */
  public void removeAllEntries() 
  {
    list.removeAllElements();
  }

/**
 * Ensure that the space allocated for the list will be at 
 * least the indicated size.
 */
  public void ensureCapacity( int newCapacity ) 
  {
    list.ensureCapacity(newCapacity);
  }

/**
 * Return an enumeration of the WebCalendarEntry list
 */
  public Enumeration getEntries() 
  {
    return list.elements();
  }

/**
 * Returns an Enumeration of the entries that match the
 * indicated month and year.  The Enumeration reads the
 * live list.
 */
  public Enumeration getEntries( int month, int year ) 
  {
    return new MonthlyEnumerator(month, year);
  }

  /**
   * Lazy enumeration over the live list. current holds the index of the next match, or -1 when
   * done. Adding or removing entries during enumeration shifts indexes.
   */
  public class MonthlyEnumerator 
    implements Enumeration 
  {

  // overrides

    public boolean hasMoreElements() 
    {
      return current != -1; 
    };

    public Object nextElement() 
    {
      if (current == -1) 
        throw new NoSuchElementException();

      Object o = list.elementAt(current);
      // Advances after fetching, so hasMoreElements already knows whether another match exists.
      current = nextInMonth(current);
      return o;
    };

  // implementation

    private final int nextInMonth(int curPosition) 
    {
      curPosition++;

      for (int i = curPosition; i < list.size(); i++) 
      {
        if ( ((WebCalendarEntry)list.elementAt(i)).includesMonthAndYear(
          month, year) ) 
        {
          return i;
        }
      }
      return -1;
    }

  // data

    private int current;
    private int month;
    private int year;

  // constructor

    public MonthlyEnumerator(int month, int year) 
    {
      this.month = month;
      this.year = year;
      // Starting from -1 makes the first search begin at index 0.
      current = nextInMonth(-1);
    }
  }

/**
 * Returns an Enumeration of the entries that include the
 * indicated date.  The Enumeration reads the live list.
 */
  public Enumeration getEntries(WebDate date) 
  {
    return new DateEnumerator(date);
  }

  /**
   * Same scheme as MonthlyEnumerator, but it matches entries that include the date; the search
   * method keeps the name nextInMonth.
   */
  public class DateEnumerator 
    implements Enumeration 
  {

  // overrides

    public boolean hasMoreElements() 
    {
      return current != -1; 
    }

    public Object nextElement() 
    {
      if (current == -1) 
        throw new NoSuchElementException();

      Object o = list.elementAt(current);
      current = nextInMonth(current);
      return o;
    }

  // implementation

    private final int nextInMonth(int curPosition) 
    {
      curPosition++;

      for (int i = curPosition; i < list.size(); i++) 
      {
        WebCalendarEntry next = (WebCalendarEntry)list.elementAt(i);
        if ( next.includes( date ) ) return i;
      }
      return -1;
    }

  // data

    private int current;
    private WebDate date;

  // constructor

    public DateEnumerator(WebDate date) 
    {
      this.date = date;
      current = nextInMonth(-1);
    }
  }

//////////////////////////////////////////////////////////////////////////
// Data
//////////////////////////////////////////////////////////////////////////

  private Vector list;


//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  public WebCalEntryList(int initCapacity) 
  {
    // Zero or negative becomes 2; Vector rejects a negative capacity.
    if (initCapacity <= 0) initCapacity = 2;
    list = new Vector( initCapacity );
  }

}
