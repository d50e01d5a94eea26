/*
 * Exposes a ProgramNode's identity, descriptive strings and status flags to program code, and lets
 * that code fire triggers on the node's named properties. The status-flag methods set flags on the
 * object returned by getWorkingStatusFlags on program.program() and write nothing back afterward,
 * so changes count only through that object, and statusFlags hands out that same object. All
 * trigger overloads funnel into doFireTrigger, which looks the property up by name and pushes the
 * trigger at its index.
 */
package tridium.apps.program.runtime;

import tridium.apps.ProgramNode;
import tridium.foundation.Alert;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsBooleanTrigger;
import tridium.foundation.dataspecies.DsFloatTrigger;
import tridium.foundation.dataspecies.DsIntegerTrigger;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.dataspecies.DsTrigger;

public final class LibNode
{
  
//////////////////////////////////////////////////////////////////////////
// ProgramNode
////////////////////////////////////////////////////////////////////////// 

  public static final int handle(ProgramNode program)
  {
    return program.getHandle();
  }
  
  public static final String name(ProgramNode program)
  {
    return program.getName();
  }
  
  public static final String swid(ProgramNode program)
  {
    return program.getSwidString();
  }
  
  public static final DsStatusFlags statusFlags(ProgramNode program)
  {
    return program.program().getWorkingStatusFlags();
  }
  
  /**
   * Only these four flags are cleared; the unacked-alarm flag keeps its current value.
   */
  public static final void clearStatusFlags(ProgramNode program)
  {
    DsStatusFlags statusFlags = program.program().getWorkingStatusFlags();
    statusFlags.setInAlarm(false);
    statusFlags.setFault(false);
    statusFlags.setOverridden(false);
    statusFlags.setOutOfService(false);
  }

  /**
   * Unlike clearStatusFlags, this also copies the unacked-alarm flag, so all five flags follow the
   * argument.
   */
  public static final void setStatusFlags(DsStatusFlags statusFlags, ProgramNode program)
  {
    DsStatusFlags newStatusFlags = program.program().getWorkingStatusFlags();
    newStatusFlags.setInAlarm(statusFlags.isInAlarm());
    newStatusFlags.setFault(statusFlags.isFault());
    newStatusFlags.setOverridden(statusFlags.isOverridden());
    newStatusFlags.setOutOfService(statusFlags.isOutOfService());
    newStatusFlags.setUnackedAlarm(statusFlags.isUnackedAlarm());
  }

  public static final void setInAlarm(boolean value, ProgramNode program)
  {
    DsStatusFlags statusFlags = program.program().getWorkingStatusFlags();
    statusFlags.setInAlarm(value);
  }
  
  public static final void setFault(boolean value, ProgramNode program)
  {
    DsStatusFlags statusFlags = program.program().getWorkingStatusFlags();
    statusFlags.setFault(value);
  }

  public static final void setOverridden(boolean value, ProgramNode program)
  {
    DsStatusFlags statusFlags = program.program().getWorkingStatusFlags();
    statusFlags.setOverridden(value);
  }

  public static final void setOutOfService(boolean value, ProgramNode program)
  {
    DsStatusFlags statusFlags = program.program().getWorkingStatusFlags();
    statusFlags.setOutOfService(value);
  }

  public static final String description(ProgramNode program)
  {
    // The string is read from the node by numeric index; userData reads a different index the same
    // way.
    return program.getString(4);
  }

  public static final String userData(ProgramNode program)
  {
    return program.getString(11);
  }
  
  public static final String type(ProgramNode program)
  {
    return program.getType();
  }
  
  public static final String displayType(ProgramNode program)
  {
    return program.getDisplayType();
  }

  /**
   * Each overload forwards its value unchanged to doFireTrigger, where every trigger type is
   * accepted as a DsTrigger.
   */
  public static final void fireTrigger(String name, DsTrigger value, ProgramNode program)
  {
    doFireTrigger(name, value, program);
  }
  
  public static final void fireTrigger(String name, DsBooleanTrigger value, ProgramNode program)
  {
    doFireTrigger(name, value, program);
  }

  public static final void fireTrigger(String name, DsFloatTrigger value, ProgramNode program)
  {
    doFireTrigger(name, value, program);
  }

  public static final void fireTrigger(String name, DsIntegerTrigger value, ProgramNode program)
  {
    doFireTrigger(name, value, program);
  }
  
  private static final void doFireTrigger(String name, DsTrigger value, ProgramNode program)
  {
    // A failed lookup or push is reported as an alert naming this program and is not rethrown, so
    // the caller carries on.
    try { program.pushTrigger(program.property(name).getIndex(), value); }
    catch(Exception e)
    {
      Sys.alert(new Alert(4, program, "doFireTrigger", e));
    }
  }

}
