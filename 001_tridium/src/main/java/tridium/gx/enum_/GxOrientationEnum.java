/*
 * Defines three orientations, auto, vertical and horizontal, as a typed Enum with ordinals 0 to 2
 * and type code 28. AUTO is the default returned by getDefault. The private constructor limits the
 * instances to these three.
 */
package tridium.gx.enum_;

import java.util.Vector;

public final class GxOrientationEnum
  extends tridium.foundation.Enum
{
////////////////////////////////////////////////////////////////
// Enum
////////////////////////////////////////////////////////////////
  
  public final int getTypeCode()
    { return 28; }
  
  protected final Vector getOrdinalVector()
    { return ordinalVector; }
  /**
   * Created before the constants below, because static fields initialize in textual order.
   */
  static private Vector ordinalVector   = new Vector();
  
  public final tridium.foundation.Enum getDefault()
    { return DEFAULT; }
 
  public static final GxOrientationEnum AUTO  = new GxOrientationEnum(0, "auto");
  public static final GxOrientationEnum VERTICAL  = new GxOrientationEnum(1, "vertical");
  public static final GxOrientationEnum HORIZONTAL = new GxOrientationEnum(2, "horizontal");
 
  ////////////////////////////////////////////////////////////////
  // Attributes                        
  ////////////////////////////////////////////////////////////////
  public static final GxOrientationEnum DEFAULT = AUTO;

  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  private GxOrientationEnum(int ordinal, String id)
  {
    super(ordinal, id);
  }
  
}
