/*
 * Defines four compass directions, north, south, east and west, as a typed Enum with ordinals 0 to
 * 3 and type code 25. EAST is the default returned by getDefault. The private constructor means
 * only these four instances exist, so they can be compared by identity.
 */
package tridium.gx.enum_;

import java.util.Vector;

public final class GxDirectionEnum
  extends tridium.foundation.Enum
{
////////////////////////////////////////////////////////////////
// Enum
////////////////////////////////////////////////////////////////
  
  public final int getTypeCode()
    { return 25; }
  
  protected final Vector getOrdinalVector()
    { return ordinalVector; }

  /**
   * Created before the constants below, because static fields initialize in textual order.
   */
  static private Vector ordinalVector   = new Vector();
  
  public final tridium.foundation.Enum getDefault()
    { return DEFAULT; }
 
  public static final GxDirectionEnum NORTH = new GxDirectionEnum(0, "north");
  public static final GxDirectionEnum SOUTH = new GxDirectionEnum(1, "south");
  public static final GxDirectionEnum EAST  = new GxDirectionEnum(2, "east");
  public static final GxDirectionEnum WEST  = new GxDirectionEnum(3, "west");

  ////////////////////////////////////////////////////////////////
  // Attributes                        
  ////////////////////////////////////////////////////////////////
  public static final GxDirectionEnum DEFAULT = EAST;

  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  private GxDirectionEnum(int ordinal, String id)
  {
    super(ordinal, id);
  }
  
}
