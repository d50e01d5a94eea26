/*
 * Defines three text justifications, center, left and right, as a typed Enum with ordinals 0 to 2
 * and type code 29. CENTER is both ordinal 0 and the default returned by getDefault. The private
 * constructor limits the instances to these three.
 */
package tridium.gx.enum_;

import java.util.Vector;

public final class GxJustificationEnum
  extends tridium.foundation.Enum
{
////////////////////////////////////////////////////////////////
// Enum
////////////////////////////////////////////////////////////////
  
  public final int getTypeCode()
    { return 29; }
  
  protected final Vector getOrdinalVector()
    { return ordinalVector; }

  /**
   * Created before the constants below, because static fields initialize in textual order.
   */
  static private Vector ordinalVector   = new Vector();
  
  public final tridium.foundation.Enum getDefault()
    { return DEFAULT; }

  public static final GxJustificationEnum CENTER = new GxJustificationEnum(0, "center");
  public static final GxJustificationEnum LEFT   = new GxJustificationEnum(1, "left");
  public static final GxJustificationEnum RIGHT  = new GxJustificationEnum(2, "right");
 
  ////////////////////////////////////////////////////////////////
  // Attributes                        
  ////////////////////////////////////////////////////////////////
  public static final GxJustificationEnum DEFAULT = CENTER;

  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  private GxJustificationEnum(int ordinal, String id)
  {
    super(ordinal, id);
  }
  
}
