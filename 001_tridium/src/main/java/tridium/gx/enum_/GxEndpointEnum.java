/*
 * Defines ten endpoint forms as a typed Enum with type code 33: open, four L forms named by
 * corner, four T forms named by direction, and cross, with ordinals 0 to 9. OPEN is the default
 * returned by getDefault. Unlike the other enums here, it names its own editor class. The private
 * constructor limits the instances to these ten.
 */
package tridium.gx.enum_;

import java.util.Vector;

public final class GxEndpointEnum
  extends tridium.foundation.Enum
{
////////////////////////////////////////////////////////////////
// Enum
////////////////////////////////////////////////////////////////
  
  public final int getTypeCode()
    { return 33; }
  
  protected final Vector getOrdinalVector()
    { return ordinalVector; }
  /**
   * Created before the constants below, because static fields initialize in textual order.
   */
  static private Vector ordinalVector   = new Vector();
  
  /**
   * Returns the class name as a string, so a rename of that editor class is not caught by the
   * compiler.
   */
  public final String getEditorClassName()
    { return "tridium.ui.editors.GxEndpointEnumEditor"; }

  public final tridium.foundation.Enum getDefault()
    { return DEFAULT; }

  /**
   * Ordinals run from 0 in declaration order; changing one changes which constant a stored ordinal
   * maps to.
   */
  public static final GxEndpointEnum OPEN         = new GxEndpointEnum(0, "open");
  public static final GxEndpointEnum L_NORTH_EAST = new GxEndpointEnum(1, "l_north_east");
  public static final GxEndpointEnum L_NORTH_WEST = new GxEndpointEnum(2, "l_north_west");
  public static final GxEndpointEnum L_SOUTH_EAST = new GxEndpointEnum(3, "l_south_east");
  public static final GxEndpointEnum L_SOUTH_WEST = new GxEndpointEnum(4, "l_south_west");
  public static final GxEndpointEnum T_NORTH      = new GxEndpointEnum(5, "t_north");
  public static final GxEndpointEnum T_SOUTH      = new GxEndpointEnum(6, "t_south");
  public static final GxEndpointEnum T_EAST       = new GxEndpointEnum(7, "t_east");
  public static final GxEndpointEnum T_WEST       = new GxEndpointEnum(8, "t_west");
  public static final GxEndpointEnum CROSS        = new GxEndpointEnum(9, "cross");
 
  ////////////////////////////////////////////////////////////////
  // Attributes                        
  ////////////////////////////////////////////////////////////////
  public static final GxEndpointEnum DEFAULT = OPEN;

  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  private GxEndpointEnum(int ordinal, String id)
  {
    super(ordinal, id);
  }

}
