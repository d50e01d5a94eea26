package tridium.foundation.enum_;

/**
 * ExecutionOrderEnum is used by components for defining the execution
 * family to which they belong.
 */
public final class ExecutionOrderEnum extends tridium.foundation.Enum
{
  /**
   * The type code is 9.
   */
  public final int getTypeCode() { return 9; }

//////////////////////////////////////////////////////////////////////////
// Ordinal and ID Access
//////////////////////////////////////////////////////////////////////////

 /**
  * @return the Vector of ordinals; package access for global access.
  */
  protected final java.util.Vector getOrdinalVector() { return ordinalVector; }
  /**
   * Keep this above the constants so it exists while they are built.
   */
  private static java.util.Vector ordinalVector = new java.util.Vector();

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  public static final ExecutionOrderEnum INPUT = new ExecutionOrderEnum(0, "input");
  public static final ExecutionOrderEnum PROCESSOR = new ExecutionOrderEnum(1, "processor");
  public static final ExecutionOrderEnum OUTPUT = new ExecutionOrderEnum(2, "output");

  /**
   * The default is PROCESSOR (ordinal 1), not INPUT at ordinal 0.
   */
  public static final ExecutionOrderEnum DEFAULT = PROCESSOR;

  public final tridium.foundation.Enum getDefault()
  {
    return DEFAULT;
  }

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

 /**
  *
  * @param ordinal The ordinal of this ExecutionOrderEnum.
  * @param tag The string tag of this ExecutionOrderEnum.
  */
  private ExecutionOrderEnum(int ordinal, String tag)
  {
    super(ordinal, tag);
  }
}
