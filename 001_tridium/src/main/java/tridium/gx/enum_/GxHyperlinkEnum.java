/*
 * Defines three hyperlink modes, disabled, binding and url, as a typed Enum with ordinals 0 to 2
 * and type code 32. DISABLED is the default returned by getDefault. The private constructor limits
 * the instances to these three.
 */
package tridium.gx.enum_;

import java.util.Vector;

public final class GxHyperlinkEnum
  extends tridium.foundation.Enum
{
////////////////////////////////////////////////////////////////
// Enum
////////////////////////////////////////////////////////////////
  
  public final int getTypeCode()
    { return 32; }
  
  protected final Vector getOrdinalVector()
    { return ordinalVector; }
  /**
   * Created before the constants below, because static fields initialize in textual order.
   */
  static private Vector ordinalVector   = new Vector();
  
  public final tridium.foundation.Enum getDefault()
    { return DEFAULT; }
 
  public static final GxHyperlinkEnum DISABLED   = new GxHyperlinkEnum(0, "disabled");
  public static final GxHyperlinkEnum BINDING    = new GxHyperlinkEnum(1, "binding");
  public static final GxHyperlinkEnum URL        = new GxHyperlinkEnum(2, "url");
  
  ////////////////////////////////////////////////////////////////
  // Attributes                        
  ////////////////////////////////////////////////////////////////
  public static final GxHyperlinkEnum DEFAULT = DISABLED;

  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  private GxHyperlinkEnum(int ordinal, String id)
  {
    super(ordinal, id);
  }
  
}
