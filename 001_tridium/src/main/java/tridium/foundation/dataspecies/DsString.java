package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.datax.DxObject;
import tridium.datax.DxTypeMismatchException;
import tridium.datax.types.DxString;
import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.nre.util.NreTextUtil;

/**
 * The DsString is used for representing a trim text field which
 * can hold a string of text.
 */  
public final class DsString
  extends DataSpecies
{

////////////////////////////////////////////////////////////////
// Declarations
////////////////////////////////////////////////////////////////

  public static final String DEFAULT = "-";

  private static Class dsStringClass;

  /**
   * The class is resolved by name and cached in dsStringClass before info is built; the static
   * block below then fills it in.
   */
  protected static final DataSpeciesInfo info = new DataSpeciesInfo(dsStringClass != null ? dsStringClass : (dsStringClass = loadClass("tridium.foundation.dataspecies.DsString")));

  static
  {
    info.add("string", 9, 0);
  }

////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////
    
  /**
   * Do string equals comparison with support for null.
   * @param a Left
   * @param b Right
   * @param ignoreCase Compare upper and lower case
   * @return a.equals(b)
   */
  public static final boolean equals(String a, String b, boolean ignoreCase)
  {
    // This also covers the case where both are null, so a null argument on one side only returns
    // false.
    if (a == b) return true;
    if (ignoreCase)
      return (a != null) && (a.equalsIgnoreCase(b));
    else
      return (a != null) && (a.equals(b));
  }
  
  /**
   * Compare two strings.  Characters are ordered by their lower
   * case form; where two characters differ only in case, their
   * raw values decide.  If one string is a prefix of the other,
   * the result is the difference of the lengths.  This method
   * returns 0 if the two strings are equal.
   * @param a Left
   * @param b Right
   * @return Comparison result
   */
  public static final int compare(String a, String b)
  {
    int aLength = a.length();
    int bLength = b.length();
    int len = Math.min(aLength, bLength);
    for(int i=0; i<len; ++i)
    {
      // Only differing characters are compared, by lower case first; a pair that differs only in
      // case falls back to the raw values. For example, 'a' vs 'B' gives -1, and 'A' vs 'a' gives
      // 65 < 97, so -1.
      int x = a.charAt(i);
      int y = b.charAt(i);
      if (x != y)
      {
        int lowerX = NreTextUtil.toLowerCase(x);
        int lowerY = NreTextUtil.toLowerCase(y);
        if (lowerX != lowerY)
        {
          x = lowerX;
          y = lowerY;
        }
        if (x < y) return -1;
        if (x > y) return 1;
      }
    }
    // Called only when one string is a prefix of the other, so for "ab" vs "abcd" the result is -2
    // rather than -1.
    return aLength - bLength;
  }

////////////////////////////////////////////////////////////////
// DsString
////////////////////////////////////////////////////////////////
    
  public DsString() { this.value = DEFAULT; }
    
  public DsString(String value) { this.value = value; }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
    
  public final String getString() { return value; }
    
  public final void setString(String s) { value = s; }

////////////////////////////////////////////////////////////////
// DataSpecies
////////////////////////////////////////////////////////////////

  public final int getTypeCode() { return 9; }

  public final boolean equals(Object o)
  {
    // A null value here throws NullPointerException, even though the constructor and setString
    // accept null.
    if (o instanceof DsString) return ((DsString)o).value.equals(value);
    return false;
  }

  public final Object clone() { return new DsString(value); }

  public final void copyFrom(Object o) { value = ((DsString)o).value; }

  /**
   * String.valueOf makes a null value print as "null".
   */
  public final String toString(FacetValues facets) { return String.valueOf(value); }

  public final String getEditorClassName() { return "tridium.ui.editors.DsStringEditor"; }
    
////////////////////////////////////////////////////////////////
// DxObject
////////////////////////////////////////////////////////////////

  public final boolean supportsDxObject() { return true; }

  public final DxObject toDxObject() { return new DxString(value); }

  public final DataSpecies fromDxObject(DxObject dx) throws DxTypeMismatchException { return new DsString(dx.getString()); }

  /**
   * Compares by content, so a string equal to "-" counts as the default even when it is a separate
   * instance.
   */
  public final boolean isDefault() { return value.equals(DEFAULT); }
  
////////////////////////////////////////////////////////////////
// Java Serialization
////////////////////////////////////////////////////////////////
    
  public final void writeExternal(ObjectOutput out) throws IOException
  {
    // Throws on a null value, and writeUTF limits the encoded string to 65535 bytes.
    out.writeUTF(value);
  }

  public final void readExternal(ObjectInput in) throws IOException
  {
    value = in.readUTF();  
  }

////////////////////////////////////////////////////////////////
// rr
////////////////////////////////////////////////////////////////

  public final int rrGetObjectCount() { return 3; }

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
    
  public String value;
  
}
