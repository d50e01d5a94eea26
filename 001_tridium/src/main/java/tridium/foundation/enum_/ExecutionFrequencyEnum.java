package tridium.foundation.enum_;

/**
 * ExecutionFrequencyEnum is used by components for defining the speed
 * at which they execute.
 */
public final class ExecutionFrequencyEnum extends tridium.foundation.Enum
{
  /**
   * The type code is 8.
   */
  public final int getTypeCode() { return 8; }

//////////////////////////////////////////////////////////////////////////
// Ordinal and ID Access
//////////////////////////////////////////////////////////////////////////

 /**
  * @return the Vector of ordinals; package access for global access.
  */
  protected final java.util.Vector getOrdinalVector() { return ordinalVector; }
  /**
   * Keep this above the constants, because static fields are set up in textual order.
   */
  private static java.util.Vector ordinalVector = new java.util.Vector();

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  public static final ExecutionFrequencyEnum NEVER  = new ExecutionFrequencyEnum(0, "never");
  public static final ExecutionFrequencyEnum SLOWER = new ExecutionFrequencyEnum(1, "slower");
  public static final ExecutionFrequencyEnum NORMAL = new ExecutionFrequencyEnum(2, "normal");
  public static final ExecutionFrequencyEnum FASTER = new ExecutionFrequencyEnum(3, "faster");
  public static final ExecutionFrequencyEnum FASTEST = new ExecutionFrequencyEnum(4, "fastest");
  public static final ExecutionFrequencyEnum MINUTELY = new ExecutionFrequencyEnum(5, "minutely");
  /**
   * ON_TRIGGER and FIXED_MINUTELY come after the speed values. Ordinal order is not strictly an
   * ordering by speed.
   */
  public static final ExecutionFrequencyEnum ON_TRIGGER = new ExecutionFrequencyEnum(6, "on_trigger");
  public static final ExecutionFrequencyEnum FIXED_MINUTELY = new ExecutionFrequencyEnum(7, "fixed_minutely");

  /**
   * Must be declared after NORMAL.
   */
  public static final ExecutionFrequencyEnum DEFAULT = NORMAL;

  public final tridium.foundation.Enum getDefault()
  {
    return DEFAULT;
  }

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

 /**
  *
  * @param ordinal The ordinal of this ExecutionFrequencyEnum.
  * @param tag The string tag of this ExecutionFrequencyEnum.
  */
  private ExecutionFrequencyEnum(int ordinal, String tag)
  {
    super(ordinal, tag);
  }
}
