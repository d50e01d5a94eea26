/*
 * A trigger value that carries a reference to one notification set row, given at construction or
 * through setDxNotificationSet and read back with getDxNotificationSetRow. Clone and copyFrom pass
 * on the same row reference rather than copying the row, so all copies point at one row. Nothing
 * is written or read during serialization, and the info defines no properties.
 */
package tridium.notification.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.dataspecies.DsTrigger;
import tridium.notification.datax.DxNotificationSetRow;

/**
 * The class and all its methods are final, so no subclass can change how the row is held.
 */
public final class DsNotificationTrigger
  extends DsTrigger
{

////////////////////////////////////////////////////////////////
// DsTrigger
////////////////////////////////////////////////////////////////

  private DxNotificationSetRow dxSetRow;

  /**
   * Null when the no-argument constructor was used and no row has been set since.
   */
  public final DxNotificationSetRow getDxNotificationSetRow() { return dxSetRow; }

  public final void setDxNotificationSet(DxNotificationSetRow row) { dxSetRow = row; }

  ////////////////////////////////////////////////////////////////
  // DataSpecies
////////////////////////////////////////////////////////////////

  public final int getTypeCode()
  {
    return 94;
  }

  ////////////////////////////////////////////////////////////////
  // Assertion
////////////////////////////////////////////////////////////////

  public final boolean equals(Object x)
  {
    return false;
  }

  ////////////////////////////////////////////////////////////////
  // Object
////////////////////////////////////////////////////////////////

  public final Object clone()
  {
    // The clone holds the same row object, so a change made through one trigger's row is visible
    // through the other.
    return new DsNotificationTrigger(dxSetRow);
  }

  ////////////////////////////////////////////////////////////////
  // copyFrom
////////////////////////////////////////////////////////////////

  public final void copyFrom(Object obj)
  {
    // Casts without a check, so any other type throws ClassCastException.
    DsNotificationTrigger that = (DsNotificationTrigger)obj;
    this.dxSetRow = that.dxSetRow;
  }

  ////////////////////////////////////////////////////////////////
// UI
////////////////////////////////////////////////////////////////

  public final String getEditorClassName() { return null; }

  ////////////////////////////////////////////////////////////////
  // Serialize
////////////////////////////////////////////////////////////////

  public final void writeExternal(ObjectOutput out) throws IOException {}

  /**
   * Reads nothing, so the row field keeps whatever it held before; a deserialized trigger needs
   * setDxNotificationSet to get a row.
   */
  public final void readExternal(ObjectInput in) throws IOException {}

  ////////////////////////////////////////////////////////////////
  // Info
////////////////////////////////////////////////////////////////

  public final DataSpeciesInfo getInfo() { return info; }

  /**
   * Has no initializer, so classForName always runs when info is built at class initialization.
   */
  private static Class dsNotificationTriggerClass;
  static final protected DataSpeciesInfo info =
    new DataSpeciesInfo(dsNotificationTriggerClass != null ? dsNotificationTriggerClass : (dsNotificationTriggerClass = classForName("tridium.notification.dataspecies.DsNotificationTrigger")));

  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // Rethrowing as an Error makes a failed lookup stop class initialization.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  ////////////////////////////////////////////////////////////////
  // Constructors
////////////////////////////////////////////////////////////////

  public DsNotificationTrigger() {}

  /**
   * A null row is accepted and stored as given.
   */
  public DsNotificationTrigger(DxNotificationSetRow row)
  {
    this.dxSetRow = row;
  }

}
