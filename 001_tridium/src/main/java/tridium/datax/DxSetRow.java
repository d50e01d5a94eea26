/*
 * Holds one row of a DxSet as an array of DxObject values, one per column, and reads or writes a
 * cell by column index. Each typed getter and setter forwards to the element's own accessor of the
 * same kind, so a type mismatch surfaces as that element's DxTypeMismatchException. The
 * constructor keeps the given array by reference and getElements returns that same array, so a
 * change made through either one is seen by both.
 */
package tridium.datax;

import java.util.Date;

/**
 * DxSetRow models a row of data within a DxSet.
 */
public class DxSetRow
{

  //////////////////////////////////////////////////////////////////////////
  // Accessors
  //////////////////////////////////////////////////////////////////////////

  public final DxObject[] getElements() { return elements; }
  /**
   * An index outside 0 to elements.length-1 throws ArrayIndexOutOfBoundsException here and in each
   * accessor below; a null element is returned as is here but makes the typed accessors throw
   * NullPointerException.
   */
  public final DxObject getDxObject(int index) { return elements[index]; }
  public final DxObject[] getArray (int index) throws DxTypeMismatchException { return elements[index].getArray();  }
  public final boolean getBoolean (int index) throws DxTypeMismatchException { return elements[index].getBoolean();  }
  public final int getInt (int index) throws DxTypeMismatchException { return elements[index].getInt();  }
  public final long getLong (int index) throws DxTypeMismatchException { return elements[index].getLong();  }
  public final float getFloat (int index) throws DxTypeMismatchException { return elements[index].getFloat();  }
  public final double getDouble (int index) throws DxTypeMismatchException { return elements[index].getDouble();  }
  public final String getString (int index) throws DxTypeMismatchException { return elements[index].getString();  }
  public final long getTimestamp (int index) throws DxTypeMismatchException { return elements[index].getTimestamp();  }
  public final byte[] getByteArray (int index) throws DxTypeMismatchException { return elements[index].getByteArray();  }

  /**
   * Setters change the existing DxObject in place rather than storing a new object in the array
   * slot.
   */
  public final void setArray (int index, DxObject[] x) throws DxTypeMismatchException { elements[index].setArray(x); }
  public final void setBoolean (int index, boolean x) throws DxTypeMismatchException { elements[index].setBoolean(x); }
  public final void setInt (int index, int x) throws DxTypeMismatchException { elements[index].setInt(x); }
  public final void setLong (int index, long x) throws DxTypeMismatchException { elements[index].setLong(x); }
  public final void setFloat (int index, float x) throws DxTypeMismatchException { elements[index].setFloat(x); }
  public final void setDouble (int index, double x) throws DxTypeMismatchException { elements[index].setDouble(x); }
  public final void setString (int index, String x) throws DxTypeMismatchException { elements[index].setString(x); }
  public final void setTimestamp (int index, long x) throws DxTypeMismatchException { elements[index].setTimestamp(x); }

  /** 
   * Get the string representation of the elements within the
   * row separated by two spaces.  This method is intended to be used
   * for debugging purposes.
   */
  public String toString()
  {
    StringBuffer s = new StringBuffer();
    for(int i=0; i<elements.length; i++)
    { 
      DxObject e = elements[i];
      // The two-space separator goes before every element but the first, so elements a, b, c print
      // as "a  b  c" with no trailing spaces; a null element prints as "null".
      if (i>0) s.append("  ");
      if ((Object)e instanceof Long) s.append((Object)new Date(((Long)(Object)e).longValue()));
      else s.append(e);
    }

    return s.toString();
  }

  //////////////////////////////////////////////////////////////////////////
  // Construction
  //////////////////////////////////////////////////////////////////////////

  public DxSetRow(DxObject[] elements) { this.elements = elements; }

  //////////////////////////////////////////////////////////////////////////
  // Attributes
  //////////////////////////////////////////////////////////////////////////

  protected DxObject[] elements;

}
