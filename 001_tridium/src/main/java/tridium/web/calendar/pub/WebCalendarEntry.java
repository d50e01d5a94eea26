package tridium.web.calendar.pub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base of all calendar entries. The type codes below are written ahead of each entry in the
 * stream.
 */
public abstract class WebCalendarEntry 
{


/**
 * Return an int indicating the type.
 */
  public abstract int getType();

/**
 * Indicates the type of WebCalendarEntry
 */
  public static final int CE_DATE = 0;
  public static final int CE_DATE_RANGE = 1;
  public static final int CE_WEEK_N_DAY = 2;

/**
 * Some members of the WEEK_N_DAY may have unique values that are
 * unspecified.  Don't use zero because that's a valid value 
 * (SUNDAY or JAN).
 */
  public static final int UNSPECIFIED = -1;

/**
 * Return whether the indicated date is a member of this calendar entry
 */
  public abstract boolean includes(WebDate d);

/**
 * Return whether this WebCalendarEntry contains a value that matches
 * at the indicated month and year.  Note that not all WebCalendarEntry
 * values contain explicit month and/or year data.
 */
  public abstract boolean includesMonthAndYear( int month, int year );

/**
 * Return whether the two ints are equal.  A value is equal if
 * the values are equal or if either is equal to UNSPECIFIED.
 */
  public boolean equals( int val1, int val2 ) 
  {
    // UNSPECIFIED is a wildcard: equals(3, -1) is true and equals(3, 4) is false. Because of that,
    // matching is not transitive.
    return (val1 == val2) || val1 == UNSPECIFIED || val2 == UNSPECIFIED;
  }

/**
 * Write the type code of the current object to the DataOutput.
 */
  public void writeToDataOutputStream( DataOutputStream out) 
    throws IOException 
  {
    // Only the type code is written here; readFromDataInputStream reads it back first.
    if (this instanceof WebDate) 
    {
      out.writeInt(CE_DATE);
    }
    else if (this instanceof WebDateRange) 
    {
      out.writeInt(CE_DATE_RANGE);
    }
    else if (this instanceof WebWeekNDay) 
    {
      out.writeInt(CE_WEEK_N_DAY);
    }
    else 
    {
        throw new IllegalStateException
          ( "Unrecognized WebCalendarEntry subclass: "
            + this.getClass().getName() );
    }
  }

/**
 * Read a WebCalendarEntry from the DataInputStream
 */
  public static WebCalendarEntry readFromDataInputStream(DataInputStream in) 
    throws IOException
  {
    int fCode = in.readInt();

    if (fCode == CE_DATE) 
    {
      return WebDate.readFromDataInputStream(in);
    }
    else if (fCode == CE_DATE_RANGE) 
    {
      return WebDateRange.readFromDataInputStream(in);
    }
    else if (fCode == CE_WEEK_N_DAY) 
    {
      return WebWeekNDay.readFromDataInputStream(in);
    }
    else 
    {

      // An unknown type code yields null after its int has been consumed.
      return null;
    }
  }
  
}
