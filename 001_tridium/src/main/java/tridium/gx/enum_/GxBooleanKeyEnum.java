/*
 * Enumerates seven keys that pick one boolean from a data species: the value itself or one of six
 * status flags. getBoolean takes the species' actualValue and casts it to DsBooleanSource for
 * VALUE or to DsStatusFlags for every other key, then calls the accessor matching the key. A value
 * of the wrong type gives false rather than an exception. VALUE is the default.
 */
package tridium.gx.enum_;

import java.util.Vector;

import tridium.foundation.DataSpecies;
import tridium.foundation.dataspecies.DsBooleanSource;
import tridium.foundation.dataspecies.DsStatusFlags;

/*
* Selects which boolean of a data species value is read:
* the value itself or one of its status flags.
*/
public final class GxBooleanKeyEnum
  extends tridium.foundation.Enum
{
////////////////////////////////////////////////////////////////
// Enum
////////////////////////////////////////////////////////////////
  
  public final int getTypeCode()
    { return 31; }
  
  protected final Vector getOrdinalVector()
    { return ordinalVector; }
  /**
   * Declared above the constants, so the static initializer creates it before any constant's
   * constructor runs; each enum class has its own vector.
   */
  static private Vector ordinalVector   = new Vector();

  public final tridium.foundation.Enum getDefault() { return DEFAULT; }
  
  public final boolean getBoolean(DataSpecies s)
  {
    try 
    {
      // Keys are compared by identity, which works because the private constructor limits
      // instances to the constants below.
      if (this == VALUE)
        return ((DsBooleanSource)s.actualValue()).getBoolean();
      
      // If actualValue is not a DsStatusFlags, the ClassCastException is caught below and false is
      // returned.
      DsStatusFlags f = (DsStatusFlags)s.actualValue();
      if (this == IN_ALARM)
        return f.isInAlarm();
      if (this == FAULT)
        return f.isFault();
      if (this == OVERRIDDEN)
        return f.isOverridden();
      if (this == OUT_OF_SERVICE)
        return f.isOutOfService();
      if (this == UNACKED_ALARM)
        return f.isUnackedAlarm();
      if (this == DOWN)
        return f.isDown();
    }
    catch(ClassCastException e) {}
    // Reached only after a caught ClassCastException, since every constant is tested above.
    return false;
  }
 
  public static final GxBooleanKeyEnum VALUE   = new GxBooleanKeyEnum(0, "value");
  public static final GxBooleanKeyEnum IN_ALARM     = new GxBooleanKeyEnum(1, "in_alarm");
  public static final GxBooleanKeyEnum FAULT        = new GxBooleanKeyEnum(2, "fault");
  public static final GxBooleanKeyEnum OVERRIDDEN   = new GxBooleanKeyEnum(3, "overridden");
  public static final GxBooleanKeyEnum OUT_OF_SERVICE = new GxBooleanKeyEnum(4, "out_of_service");
  public static final GxBooleanKeyEnum UNACKED_ALARM = new GxBooleanKeyEnum(5, "unacked_alarm");
  public static final GxBooleanKeyEnum DOWN         = new GxBooleanKeyEnum(6, "down");
    
  ////////////////////////////////////////////////////////////////
  // Attributes                        
  ////////////////////////////////////////////////////////////////
  public static final GxBooleanKeyEnum DEFAULT = VALUE;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  private GxBooleanKeyEnum(int ordinal, String id)
  {
    super(ordinal, id);
  }
  
}
