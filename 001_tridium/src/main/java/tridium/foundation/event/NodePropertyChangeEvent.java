/*
 * Carries a property index and the new DataSpecies value for a node property change. Typed getters
 * cast the value to a specific species. Serialization writes the property as a short, then the
 * value's type code, then the value itself. Reading uses the type code to have DsTable build a
 * matching instance. Failures in either direction are printed and rethrown as
 * IllegalStateException, so callers see an unchecked exception rather than an IOException. The
 * event also reports an object count for resource reporting.
 */
package tridium.foundation.event;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DsTable;
import tridium.foundation.Handle;
import tridium.foundation.ResourceReport;
import tridium.foundation.ResourceReportable;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsByte;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsLong;
import tridium.foundation.dataspecies.DsString;

/**
 * NodePropertyChangeEvent represents a NodePropertyChangeListener.propertyChanged()
 */
public class NodePropertyChangeEvent
  extends NodeEvent
  implements ResourceReportable
{

//////////////////////////////////////////////////////////////////
// NodePropertyChangeEvent
//////////////////////////////////////////////////////////////////

  public int getEventClass() { return PROPERTY_CHANGE_MASK; }

  /**
   * Widened back to int from the short it is stored in.
   */
  public final int getProperty() { return property; }

  public final DataSpecies getNewValue() { return newValue; }

  /**
   * Each typed getter casts newValue; calling the wrong one for the species throws
   * ClassCastException, and a null value throws NullPointerException.
   */
  public boolean getNewValueBoolean() { return ((DsBoolean) newValue).value; }

  public byte getNewValueByte() { return ((DsByte) newValue).value; }

  public int getNewValueInt() { return ((DsInteger) newValue).value; }

  public long getNewValueLong() { return ((DsLong) newValue).value; }

  public float getNewValueFloat() { return ((DsFloat) newValue).value; }

  public String getNewValueString() { return ((DsString) newValue).value; }

  /**
   * Replaces newValue with the object its clone() returns; newValue must be non-null.
   */
  public void cloneNewValue()
  {
    newValue = (DataSpecies) newValue.clone();
  }

  public String toString()
  {
    String a = "[" + Handle.toString(getHandle()) + "]";
    String b = isDispatchThru() ? " thru" : "";
    // For example, property 3 with its value and dispatch-thru set gives "propChange [h]-3:
    // <value> thru".
    return "propChange " + a + "-" + property + ": " + newValue + b;
  }

//////////////////////////////////////////////////////////////////
// Externalizable
//////////////////////////////////////////////////////////////////

  public void readExternalSupporting(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    try
    {
      // Read as a 16-bit short to match writeShort; the type code that follows selects the
      // DataSpecies class.
      property = in.readShort();
      newValue = DsTable.newInstance(in.readInt());
      newValue.readExternal(in);
    }
    catch (Exception e)
    {
      // Any exception, including an IOException or a bad type code, is printed and converted, so
      // the checked IOException in the signature never reaches the caller from this block.
      e.printStackTrace();
      throw new IllegalStateException(e.toString());
    }
  }

  public void writeExternalSupporting(ObjectOutput out)
    throws IOException
  {

    try
    {
      // Only the low 16 bits of property are written, matching the short field.
      out.writeShort(property);
      out.writeInt(newValue.getTypeCode());
      newValue.writeExternal(out);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // A null newValue ends up here too, as an IllegalStateException wrapping the
      // NullPointerException.
      throw new IllegalStateException(e.toString());
    }
  }

//////////////////////////////////////////////////////////////////
// Resource Reporting
//////////////////////////////////////////////////////////////////

  /**
   * Return the object count for resource reporting.
   */
  public int rrGetObjectCount()
  {
    // Counts this event as 1 plus the value's own objects; with no value the count is 1.
    if (newValue != null)
      return 1 + newValue.getObjectCount();
    else
      return 1;
  }

  /**
   * Report children resources for resource reporting.
   */
  public void rrReportChildren(ResourceReport rr) { }

//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  public NodePropertyChangeEvent(int handle, int who, int property, DataSpecies newValue)
  {
    super(PROPERTY_CHANGED_ID, handle, who);
    // The int is narrowed to a short, so values outside -32768..32767 wrap: 40000 is stored as
    // -25536.
    this.property = (short) property;
    this.newValue = newValue;
  }

  /**
   * Leaves the property at 0 and newValue null until readExternal runs.
   */
  public NodePropertyChangeEvent(int handle)
  {
    super(PROPERTY_CHANGED_ID, handle);
  }

//////////////////////////////////////////////////////////////////
// Private Data
//////////////////////////////////////////////////////////////////

  private short property;
  /**
   * Stored by reference and shared with the caller unless cloneNewValue is called.
   */
  private DataSpecies newValue;

}
