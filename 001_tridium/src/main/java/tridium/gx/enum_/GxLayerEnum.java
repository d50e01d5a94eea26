/*
 * Defines eight drawing layers as a typed Enum with type code 27: top at ordinal 0, layer_1 to
 * layer_6 at ordinals 1 to 6, and background at ordinal 7. LAYER_3 is the default returned by
 * getDefault. parseId turns an integer ordinal back into a constant through the inherited
 * valueOfOrdinal.
 */
package tridium.gx.enum_;

import java.util.Vector;

public final class GxLayerEnum
  extends tridium.foundation.Enum
{
////////////////////////////////////////////////////////////////
// Enum
////////////////////////////////////////////////////////////////
  
  public final int getTypeCode()
    { return 27; }
  
  protected final Vector getOrdinalVector()
    { return ordinalVector; }
  /**
   * Created before the constants below, because static fields initialize in textual order.
   */
  static private Vector ordinalVector   = new Vector();
  
  public final tridium.foundation.Enum getDefault() { return DEFAULT; }
  
  public static final GxLayerEnum TOP      = new GxLayerEnum(0, "top");
  public static final GxLayerEnum LAYER_1  = new GxLayerEnum(1, "layer_1");
  public static final GxLayerEnum LAYER_2  = new GxLayerEnum(2, "layer_2");
  public static final GxLayerEnum LAYER_3  = new GxLayerEnum(3, "layer_3");
  public static final GxLayerEnum LAYER_4  = new GxLayerEnum(4, "layer_4");
  public static final GxLayerEnum LAYER_5  = new GxLayerEnum(5, "layer_5");
  public static final GxLayerEnum LAYER_6  = new GxLayerEnum(6, "layer_6");
  public static final GxLayerEnum BACKGROUND = new GxLayerEnum(7, "background");

  ////////////////////////////////////////////////////////////////
  // Attributes                        
  ////////////////////////////////////////////////////////////////
  public static final GxLayerEnum DEFAULT = LAYER_3;

  
////////////////////////////////////////////////////////////////
// Utility
////////////////////////////////////////////////////////////////

  public static final GxLayerEnum parseId(int id)
  {
    // DEFAULT serves only as an instance on which to call valueOfOrdinal; the cast expects the
    // lookup to return a GxLayerEnum.
    return (GxLayerEnum)DEFAULT.valueOfOrdinal(id);
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  private GxLayerEnum(int ordinal, String id)
  {
    super(ordinal, id);
  }
  
}
