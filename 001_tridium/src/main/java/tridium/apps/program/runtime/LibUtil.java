/*
 * Provides type conversions, engine clock readings, whole-second time differences and wrapping
 * enum steps for programs. All three clock methods read the shared static
 * ExecutableNode.currentEngineTime.
 */
package tridium.apps.program.runtime;

import tridium.foundation.dataspecies.DsDate;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsTime;
import tridium.foundation.node.ExecutableNode;

public final class LibUtil
{

//////////////////////////////////////////////////////////////////////////
// Util
//////////////////////////////////////////////////////////////////////////
  
  public static final int toInt(float x)
  {
    // The cast truncates toward zero, so -2.7 gives -2; NaN gives 0.
    return (int)x;
  }
  
  public static final float toFloat(int x)
  {
    return (float)x;
  }
  
  public static final DsTime currentTime()
  {
    return ExecutableNode.currentEngineTime.getTime();
  }  
  
  public static final DsDate currentDate()
  {
    return ExecutableNode.currentEngineTime.getDate();
  }
  
  public static final DsDateTime currentDateTime()
  {
    // Returns the shared engine time object itself, not a new one.
    return ExecutableNode.currentEngineTime;
  }
  
  public static final int delta(DsDateTime a, DsDateTime b)
  {
    long aMillis = a.getTimeMillis();
    long bMillis = b.getTimeMillis();
    // Each time is cut to whole seconds before subtracting, so a at 1500 ms and b at 3200 ms gives
    // 3 - 1 = 2; the result is positive when b is later.
    return (int)(bMillis / 1000L - aMillis / 1000L);
  }

  public static final DsEnum next(DsEnum e)
  {
    tridium.foundation.Enum currentEnum = e.getEnum();
    tridium.foundation.Enum newEnum = currentEnum.next();
    // Stepping past the last value wraps to the first; prev wraps from the first to the last in
    // the same way.
    if(newEnum == null)
      newEnum = currentEnum.first();
    return new DsEnum(newEnum);
  }
  
  public static final DsEnum prev(DsEnum e)
  {
    tridium.foundation.Enum currentEnum = e.getEnum();
    tridium.foundation.Enum newEnum = currentEnum.prev();
    if(newEnum == null)
      newEnum = currentEnum.last();
    return new DsEnum(newEnum);
  }

  private static DsTime time = new DsTime();
  private static DsDate date = new DsDate();
  private static DsDateTime dateTime = new DsDateTime();
  private static long lastTime = 0;
  private static long lastDate = 0;
  private static long lastDateTime = 0;
  
}
