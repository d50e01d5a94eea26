/*
 * Holds an array of enum values that are expected to share one enumeration type, and exposes them
 * as a data species. Serialization writes the length, then the type code taken from the first
 * element, then each element's ordinal. Reading rebuilds every element from that single type code
 * through DsTable, so an element of another type comes back as the first element's type. copyFrom
 * and the copy constructor allocate a new array but keep the same Enum references.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.DsTable;
import tridium.foundation.FacetValues;
import tridium.foundation.util.TextUtil;

/**                                  
 * DsEnumArray: special array implementation for holding a group of
 * enums of the same type.
 */                                                                      
public class DsEnumArray extends DataSpecies
{

////////////////////////////////////////////////////////////////
// DsEnumArray
////////////////////////////////////////////////////////////////
  
  public tridium.foundation.Enum [] getEnumArray() { return enumArray; }
  /**
   * The caller's array is stored as given, so later changes the caller makes to it are seen here.
   */
  public void setEnumArray(tridium.foundation.Enum [] enums) { this.enumArray = enums; }

  /**
   * Return an enum from the array (won't be null).
   * NOTE: use only if you need something you know will be there;
   * otherwise check getSize() first.
   */      
  public tridium.foundation.Enum getEnumRef()
  {
    //if there's no enum from a re-created array, crash
    if ((enumArray == null) || (enumArray.length < 1) || (enumArray[0] == null))
    {
      // A null array, a zero length or a null first slot all end here: the message is printed and
      // an IllegalStateException with no text is thrown.
      System.out.println("*** MUST NEVER HAVE AN EMPTY ENUM ARRAY ***");
      throw new IllegalStateException();
    } 
    
    //return enum from array
    return enumArray[0]; 
  }

  
  /**
   * A null array reports size 0. The index accessors below do no checking of their own, so an
   * index outside 0..getSize()-1 throws ArrayIndexOutOfBoundsException.
   */
  public int getSize() { return enumArray == null ? 0: enumArray.length; }   
  public tridium.foundation.Enum    getEnumWithIndex(int index) { return enumArray[index]; }
  public void setEnumWithIndex(int index, tridium.foundation.Enum enm) 
  { 
    enumArray[index] = enm; 
  }


////////////////////////////////////////////////////////////////
// DataSpecies
////////////////////////////////////////////////////////////////  

  public int getTypeCode()   { return 20; }
  public Object clone()
  {
    return new DsEnumArray(this);
  }

  public boolean equals(Object other)
  {
    if (!(other instanceof DsEnumArray)) return false;
    
    DsEnumArray eArray = (DsEnumArray)other; 
    
    // If either side holds a null array the result is false, even when both are null. Otherwise
    // elements are compared by reference, so two arrays holding the same enums in the same order
    // are equal.
    if ((eArray.enumArray == null) || (this.enumArray == null))
      return false;
    else if (eArray.enumArray.length != this.enumArray.length)
      return false;
    else
      for (int i=0; i<this.enumArray.length; i++)
        if (eArray.enumArray[i] != this.enumArray[i])
          return false;
    
    return true;
  }
  
  public void copyFrom(Object other)
  {
    DsEnumArray otherEnumArray = (DsEnumArray)other;
    // The source array must be non-null; a source of length 0 gives an empty copy.
    enumArray = new tridium.foundation.Enum[otherEnumArray.enumArray.length];
    for (int i=0; i<enumArray.length; i++)
      enumArray[i] = otherEnumArray.enumArray[i];
  }

  public String toString(FacetValues facets)
  {
    return TextUtil.formatEnumArray(enumArray);
  }

  public String getEditorClassName() { return "tridium.ui.editors.DsEnumArrayEditor"; }

  /**
   * Write internal format
   */
  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    int len = enumArray.length;
    out.writeInt(len);
    // The type code comes from element 0, so an empty array throws here after its length has
    // already been written.
    out.writeInt(enumArray[0].getTypeCode());
    for (int i=0; i<len; i++)
    {
      out.writeInt(enumArray[i].ordinal);
    }
  }

  /**
   * Read internal format
   */
  public void readExternal(ObjectInput in)
    throws IOException
  {
    int eLength = in.readInt();
    enumArray = new tridium.foundation.Enum[eLength];
    // For example, a stream holding 2, T, 0, 3 yields two enums of type T with ordinals 0 and 3.
    int refTypeCode  = in.readInt();
    for (int i=0; i<enumArray.length; i++)
    {
      int ordinal = in.readInt();
      enumArray[i] = DsTable.ordinalToEnum(refTypeCode, ordinal);
    }
  }

  public int rrGetObjectCount()  { return 2; } 

////////////////////////////////////////////////////////////////
// attributes
////////////////////////////////////////////////////////////////
  //-------------------------------------
  protected tridium.foundation.Enum [] enumArray;
  // constructors
  //-------------------------------------
  
  //nullary constructor 
  public    DsEnumArray() { super(); } 
  
  //constructor 
  public DsEnumArray(tridium.foundation.Enum refEnum, int arrayLength) 
  { 
    super();             
    // Every slot gets the same default reference for refEnum's type. An arrayLength of 0 gives an
    // empty array, and a negative length throws NegativeArraySizeException.
    enumArray = new tridium.foundation.Enum[arrayLength];
    for (int i=0; i<arrayLength; i++)
      enumArray[i] = refEnum.getDefault();
  } // DsEnumArray()
 
  //copy constructor
  public DsEnumArray(DsEnumArray other) { copyFrom(other); } 
 
////////////////////////////////////////////////////////////////
// static info
////////////////////////////////////////////////////////////////

  private static Class dsEnumArrayClass;
  protected static final DataSpeciesInfo info = new DataSpeciesInfo(dsEnumArrayClass != null ? dsEnumArrayClass : (dsEnumArrayClass = loadClass("tridium.foundation.dataspecies.DsEnumArray")));

  static final Class loadClass(String className)
  { 
    try { return Class.forName(className); } 
    catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }

  static
  {
    info.setProgramAccessible(false);
  }

}// DsEnumArray
