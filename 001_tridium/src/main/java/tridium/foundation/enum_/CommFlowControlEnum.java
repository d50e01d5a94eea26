/*
 * Serial flow-control modes as singleton constants whose ids are 0 for none and the single-bit
 * values 1, 2, 4 and 8 for RTS/CTS and XON/XOFF on input or output; DEFAULT is none.
 */
package tridium.foundation.enum_;

import java.util.Vector;

import tridium.foundation.Enum;
import tridium.nre.util.IntHashtable;

/**
 * Each constant holds one id, so a mix such as RTS/CTS on both input and output (1 | 2 = 3) has no
 * constant of its own.
 */
public final class CommFlowControlEnum extends Enum
{

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static Vector ordinalVector = new Vector();
  /**
   * Ids here skip 3, 5, 6 and 7, so they are not positions in a dense list; like the ordinal
   * vector, this table is declared above the constants so it is initialized before they are built.
   */
  private static IntHashtable idHashtable = new IntHashtable();

////////////////////////////////////////////////////////////////
// Enumerated constants
////////////////////////////////////////////////////////////////

  public static final CommFlowControlEnum
    FLOW_CONTROL_NONE       = new CommFlowControlEnum(0, "none"),
    FLOW_CONTROL_RTSCTS_IN  = new CommFlowControlEnum(1, "RtsCtsOnInput"),
    FLOW_CONTROL_RTSCTS_OUT = new CommFlowControlEnum(2, "RtsCtsOnOutput"),
    FLOW_CONTROL_XONXOFF_IN = new CommFlowControlEnum(4, "XonXoffOnInput"),
    FLOW_CONTROL_XONXOFF_OUT= new CommFlowControlEnum(8, "XonXoffOnOutput"),
    DEFAULT                 = FLOW_CONTROL_NONE;

////////////////////////////////////////////////////////////////
// Enum
////////////////////////////////////////////////////////////////

  /**
   * @undoc
   */
  public final int getTypeCode()
  {
    return 37;
  }

  /**
   * @undoc
   */
  protected final Vector getOrdinalVector()
  {
    return ordinalVector;
  }

  /**
   * @undoc
   */
  protected final IntHashtable getIdHashtable()
  {
    return idHashtable;
  }

  /**
   * Parse by tag string value.
   */
  public static final CommFlowControlEnum parseTag(String tag)
  {
    return (CommFlowControlEnum)DEFAULT.valueOfTag(tag);
  }

  /**
   * Parse by integer id.
   */
  public static final CommFlowControlEnum parseId(int id)
  {
    return (CommFlowControlEnum)DEFAULT.valueOfId(id);
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Not externally constructable.
   */
  private CommFlowControlEnum(int ordinal, String tag)
  {
    super(ordinal, tag);
  }

}
