/*
 * Defines two shapes, rectangle and ellipse, as a typed Enum with ordinals 0 and 1 and type code
 * 30, with RECTANGLE as the default. The private constructor limits the instances to these two.
 */
package tridium.gx.enum_;

import java.util.Vector;

public final class GxShapeEnum
  extends tridium.foundation.Enum
{
////////////////////////////////////////////////////////////////
// Enum
////////////////////////////////////////////////////////////////
  
  public final int getTypeCode()
    { return 30; }
  
  protected final Vector getOrdinalVector()
    { return ordinalVector; }
  /**
   * Created before the constants below, because static fields initialize in textual order.
   */
  static private Vector ordinalVector   = new Vector();
  
  public final tridium.foundation.Enum getDefault()
    { return DEFAULT; }
  
  public static final GxShapeEnum RECTANGLE = new GxShapeEnum(0, "rectangle");
  public static final GxShapeEnum ELLIPSE  = new GxShapeEnum(1, "ellipse");
  
  ////////////////////////////////////////////////////////////////
  // Attributes                        
  ////////////////////////////////////////////////////////////////
  public static final GxShapeEnum DEFAULT = RECTANGLE;

  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  private GxShapeEnum(int ordinal, String id)
  {
    super(ordinal, id);
  }
  
}
