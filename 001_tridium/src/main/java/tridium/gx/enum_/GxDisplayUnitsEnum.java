/*
 * Defines three ways of showing units, none, abbreviated and full, as a typed Enum with ordinals 0
 * to 2 and type code 26. ABBR is the default returned by getDefault. The private constructor
 * limits the instances to these three.
 */
package tridium.gx.enum_;

import java.util.Vector;

public final class GxDisplayUnitsEnum
  extends tridium.foundation.Enum
{
////////////////////////////////////////////////////////////////
// Enum
////////////////////////////////////////////////////////////////
  
  public final int getTypeCode()
    { return 26; }
  
  protected final Vector getOrdinalVector()
    { return ordinalVector; }
  /**
   * Created before the constants below, because static fields initialize in textual order.
   */
  static private Vector ordinalVector   = new Vector();
  
  public final tridium.foundation.Enum getDefault()
    { return DEFAULT; }

  public static final GxDisplayUnitsEnum NONE = new GxDisplayUnitsEnum(0, "none");
  public static final GxDisplayUnitsEnum ABBR = new GxDisplayUnitsEnum(1, "abbreviated");
  public static final GxDisplayUnitsEnum FULL = new GxDisplayUnitsEnum(2, "full");
  
  ////////////////////////////////////////////////////////////////
  // Attributes                        
  ////////////////////////////////////////////////////////////////
  public static final GxDisplayUnitsEnum DEFAULT = ABBR;

  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  private GxDisplayUnitsEnum(int ordinal, String id)
  {
    super(ordinal, id);
  }
  
}
