/*
 * Wraps a possibly null String array as a data species, with element-wise equality, comma-joined
 * text, and external serialization. The stream form is a length prefix followed by each element,
 * with -1 standing for a null array. Static initialization resolves the class through loadClass,
 * marks the species info as not program accessible, and registers the single stringArray field.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

/**
 * Data species holding an array of strings.
 */  
public final class DsStringArray
  extends DataSpecies
{

////////////////////////////////////////////////////////////////
// Declarations
////////////////////////////////////////////////////////////////

  private static Class dsStringArrayClass;

  /**
   * dsStringArrayClass still holds its default null while this initializer runs, so loadClass is
   * called and its result is cached in that field.
   */
  protected static final DataSpeciesInfo info = new DataSpeciesInfo(dsStringArrayClass != null ? dsStringArrayClass : (dsStringArrayClass = loadClass("tridium.foundation.dataspecies.DsStringArray")));
  
  static
  {
    info.setProgramAccessible(false);
    info.add("stringArray", 18, 0);
  }
////////////////////////////////////////////////////////////////
// DsStringArray
////////////////////////////////////////////////////////////////
    
  public DsStringArray() {}
    
  /**
   * Keeps the caller's array reference, so later changes to that array are visible through this
   * object.
   */
  public DsStringArray(String[] value) { this.value = value; }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
    
  public final String[] getStringArray() { return value; }
    
  public final void setStringArray(String[] b) { value = b; }

////////////////////////////////////////////////////////////////
// DataSpecies
////////////////////////////////////////////////////////////////

  public final int getTypeCode() { return 18; }

  /**
   * Arrays.equals treats two null arrays as equal, and a null element matches only another null
   * element.
   */
  public final boolean equals(Object o)
  {
    // This compares array contents, so two arrays with the same strings are equal.
    if (o instanceof DsStringArray) return Arrays.equals(((DsStringArray)o).value, value);
    return false;
  }

  /**
   * The new object gets a fresh array holding the same string references, so replacing an element
   * in one array does not affect the other. A null value gives a clone whose value is null.
   */
  public final Object clone() 
  { 
    final DsStringArray that = new DsStringArray();
    if (this.value != null)
    {
      that.value = new String[this.value.length];
      System.arraycopy(this.value, 0, that.value, 0, this.value.length);
    }
    return that; 
  }

  /**
   * Unlike clone, this shares the other object's array, so element changes through either object
   * are seen by both.
   */
  public final void copyFrom(Object o) { value = ((DsStringArray)o).value; }

  public final String toString(FacetValues facets)
  {
    // A null array prints as "null", while an empty array prints as the empty string. For example,
    // {"a", null} prints as "a,null".
    if (value == null) return "null";
    String str = "";
    if (value.length > 0) str += "" + value[0];
    for(int i = 1; i < value.length; i++) 
      str += "," + value[i];
    return str;
  }

  
////////////////////////////////////////////////////////////////
// Java Serialization
////////////////////////////////////////////////////////////////
    
  public final void writeExternal(ObjectOutput out) throws IOException
  {
    // The length prefix lets readExternal know how many strings follow, and -1 marks a null array.
    if (value != null)
    {
      out.writeInt(value.length);
      for (int i = 0; i < value.length; i++)
        out.writeUTF(value[i]);
    }
    else out.writeInt(-1);
  }

  /**
   * A length of -1 restores null, and any other negative length is rejected. Zero yields an empty
   * array.
   */
  public final void readExternal(ObjectInput in) throws IOException
  {
    int length = in.readInt();
    if (length == -1)
      value = null;
    else if (length < 0)
      throw new IOException("Invalid string array length: " + length);
    else
    {    
      ArrayList list = new ArrayList();
      for(int i=0; i<length; i++) list.add(in.readUTF());
      // The resulting array has exactly length elements, in the order they were read.
      value = (String[])list.toArray(new String[list.size()]);
    }
  }

////////////////////////////////////////////////////////////////
// DataSpecies static
////////////////////////////////////////////////////////////////

  public final DataSpeciesInfo getInfo() { return info; }

  /**
   * Loads the named class, rethrowing a ClassNotFoundException
   * as a NoClassDefFoundError.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
    
  public String[] value;

}
