/*
 * Wraps a possibly null int array as a DataSpecies. The array is streamed as a length followed by
 * that many ints, with a length of -1 standing for null, and readExternal mirrors that format.
 * clone makes a deep copy of the array, while copyFrom and setIntArray store the given reference.
 * equals compares contents, and the static info block registers one "intArray" property that is
 * not program accessible.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.util.TextUtil;

/**
 * DsIntegerArray is the DataSpecies int array class.
 */
public final class DsIntegerArray
  extends DataSpecies
{
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public final int[] getIntArray()
  {
    return value;
  }

  public final void setIntArray(int[] newIntArray)
  {
    // The caller's array is stored as is, so later changes to it show through this instance.
    value = newIntArray;
  }

////////////////////////////////////////////////////////////////
// DataSpecies
////////////////////////////////////////////////////////////////

  public final int getTypeCode()
  {
    return 14;
  }

  public final boolean equals(Object obj)
  {
    if (!(obj instanceof DsIntegerArray)) return false;
    DsIntegerArray dsi = (DsIntegerArray)obj;
    // This compares array contents, so two clones with equal elements are equal.
    return Arrays.equals(dsi.value, value);
  }

  public final Object clone()
  {
    // A null value stays null in the clone; otherwise the elements are copied into a new array of
    // the same length.
    DsIntegerArray rc = new DsIntegerArray();
    if (value != null)
    {
      rc.value = new int[value.length];
      System.arraycopy(value, 0, rc.value, 0, value.length);
    }
    return rc;
  }

  public final void copyFrom(Object obj)
  {
    // Only the reference is taken, so both instances then share one array, unlike clone.
    value = ((DsIntegerArray)obj).value;
  }

  public final String toString(FacetValues facets)
  {
    // A null array prints as "null"; otherwise TextUtil formats the elements.
    return (value == null) ? "null" : TextUtil.formatIntArray(value);
  }

  public final void writeExternal(ObjectOutput out) throws IOException
  {
    if (value != null)
    {
      out.writeInt(value.length);

      for (int i = 0; i < value.length; i++)
      {
        out.writeInt(value[i]);
      }
    }
    else
    {
      // -1 marks a null array; readExternal turns it back into null, while 0 gives an empty array.
      out.writeInt(-1);
    }
  }

  public final void readExternal(ObjectInput in) throws IOException
  {
    int length = in.readInt();

    if (length == -1)
    {
      value = null;
    }
    else if (length < 0)
    {
      // Any negative length other than -1 cannot come from writeExternal, so it is rejected before
      // allocating.
      throw new IOException("Invalid int array length: " + length);
    }
    else
    {
      // grow the array as elements arrive so that the declared length
      // is only allocated once the stream actually supplies the data
      int[] buf = new int[Math.min(length, 1024)];

      for (int i = 0; i < length; i++)
      {
        if (i == buf.length)
        {
          // Capacity doubles but never passes the declared length; for 3000 elements it grows
          // 1024, 2048, then 3000. The long arithmetic keeps buf.length * 2 from overflowing int.
          buf = Arrays.copyOf(buf, (int)Math.min((long)length, buf.length * 2L));
        }
        buf[i] = in.readInt();
      }

      // The final array has exactly the declared length, so a length of 0 yields an empty,
      // non-null array.
      value = buf;
    }
  }

  public final DataSpeciesInfo getInfo()
 { 
    return info;
  }

 static Class loadClass(String name)
 {
   try
   {
     return Class.forName(name);
   }
   catch (ClassNotFoundException e)
   {
     throw new NoClassDefFoundError(e.getMessage());
   }
 }
 
 private static Class integerArrayClass; 
 protected static final DataSpeciesInfo info = new DataSpeciesInfo(integerArrayClass != null ? integerArrayClass : (integerArrayClass = loadClass("tridium.foundation.dataspecies.DsIntegerArray")));

 static
 {
   info.setProgramAccessible(false);
   info.add("intArray", 14, 0);
 }
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public DsIntegerArray()
  {
  }

  public DsIntegerArray(int[] value)
  {
    this.value = value;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public int[] value;

}
