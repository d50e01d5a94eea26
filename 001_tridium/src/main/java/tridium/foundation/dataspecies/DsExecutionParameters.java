/*
 * Pairs an ExecutionFrequencyEnum with an ExecutionOrderEnum, and both start at their DEFAULT
 * constants. Equality compares the two references, and copyFrom copies them. toString joins the
 * two enum tags with a comma and a space. Serialization writes each enum's id as a single byte,
 * and readExternal turns each byte back into a constant through valueOfId, in the same
 * frequency-then-order sequence.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.enum_.ExecutionFrequencyEnum;
import tridium.foundation.enum_.ExecutionOrderEnum;
import tridium.foundation.node.NodeConst;

/**
  * Holds parameters for execution of a component
  *
  */
public final class DsExecutionParameters
    extends DataSpecies
    implements NodeConst
{

  /**
    * Default constructor.
    */
  public DsExecutionParameters() {}

  /**
    * Construct with a frequency.
    */
  public DsExecutionParameters(ExecutionFrequencyEnum e) { frequency = e; }

  /**
    * Construct with frequency and order.
    */
  public DsExecutionParameters(ExecutionFrequencyEnum e, ExecutionOrderEnum o)
  { frequency = e; order = o; }

  /**
    * Construct from another.
    */
  public DsExecutionParameters(DsExecutionParameters x) { copyFrom(x); }

  /////////////////////////////////////////////////////////////////
  // attributes
  /////////////////////////////////////////////////////////////////

  public final ExecutionFrequencyEnum getFrequency()         { return frequency; }
  /**
   * No null check is made, and toString and writeExternal both read fields of whatever value is
   * stored here.
   */
  public final void setFrequency(ExecutionFrequencyEnum val) { frequency = val; }

  public final ExecutionOrderEnum getOrder()                 { return order; }
  public final void setOrder(ExecutionOrderEnum val)         { order = val; }

////////////////////////////////////////////////////////////////
// species
////////////////////////////////////////////////////////////////

  public final int getTypeCode() { return 39; }

  public final Object clone()
  {
    return new DsExecutionParameters(this);
  }

  public final boolean equals(Object x)
  {
    if (!(x instanceof DsExecutionParameters)) return false;
    DsExecutionParameters that = (DsExecutionParameters)x;
    // Both fields are compared with ==, not equals, so equality holds only when the same enum
    // objects are referenced.
    return (this.frequency == that.frequency &&
            this.order     == that.order);
  }

  public final void copyFrom(Object x)
  {
    // Only the references are copied; no new enum objects are created.
    DsExecutionParameters that = (DsExecutionParameters)x;
    this.frequency = that.frequency;
    this.order     = that.order;
  }

  public final String toString(FacetValues f)
  {
    // The result has the form "<frequency tag>, <order tag>", and the FacetValues argument is
    // unused.
    return new StringBuffer().
      append(frequency.tag).append(", ").
      append( order.tag ).toString();
  }

  public final String getEditorClassName() { return "tridium.ui.editors.DsExecutionParametersEditor"; }

////////////////////////////////////////////////////////////////
// serialization
////////////////////////////////////////////////////////////////

  public final void writeExternal(ObjectOutput out) throws IOException
  {
    // Each id is narrowed to a byte, so only ids that fit in a byte survive the round trip through
    // readExternal.
    out.writeByte( (byte) frequency.id );
    out.writeByte( (byte) order.id );
  }

  public final void readExternal(ObjectInput in) throws IOException
  {
    // valueOfId is called on the current field value, which starts at DEFAULT, and the returned
    // object is cast back to the concrete enum type.
    frequency = (ExecutionFrequencyEnum)frequency.valueOfId(in.readByte());
    order     = (ExecutionOrderEnum)order.valueOfId(in.readByte());
  }

////////////////////////////////////////////////////////////////
// core
////////////////////////////////////////////////////////////////

  public final DataSpeciesInfo getInfo() { return info; }
  /**
   * Uses the same lazy class lookup as the other species: the class is loaded by name on first use
   * and cached in the static field below.
   */
  protected final static DataSpeciesInfo info =
    new DataSpeciesInfo(DsExecutionParameters.dsExecutionParametersClass!=null?DsExecutionParameters.dsExecutionParametersClass:(DsExecutionParameters.dsExecutionParametersClass = loadClass("tridium.foundation.dataspecies.DsExecutionParameters")));
  private static Class dsExecutionParametersClass;
  static
  {
    info.setProgramAccessible(false);
    // Attributes are registered in the same order, frequency then order, in which they are
    // serialized.
    info.add("frequency", 19, 0, 8);
    info.add("order", 19, 0, 9);
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * These defaults serve the no-argument constructor; the one-argument constructor keeps order at
   * DEFAULT.
   */
  private ExecutionFrequencyEnum frequency = ExecutionFrequencyEnum.DEFAULT;
  private ExecutionOrderEnum     order     = ExecutionOrderEnum.DEFAULT;
}
