/*
 * Combines a float with the priority level and level-null flag kept by DsPriorityValue. Writing
 * the float through setFloat or setValue also clears the level-null flag. copyFrom from another
 * DsFloatPriority copies the level, the flag and the float exactly, and any other DsFloatSource
 * goes through setFloat. Serialization writes the superclass state first and then the float, and
 * readExternal reads them back in that order.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.enum_.ControlPriorityEnum;

/**
  * DsFloatPriority holds a float value together with
  * a control priority level.
  *
  */
public class DsFloatPriority
    extends  DsPriorityValue
    implements DsFloatSource
{

  /////////////////////////////////////////////////////////////////
  // Attributes
  /////////////////////////////////////////////////////////////////

  public float getFloat()               { return value; }
  /**
   * The flag is cleared on every write, so copying from a plain DsFloat through copyFrom also
   * clears it.
   */
  public void setFloat(float f)         { this.setLevelNull(false); value = f; }

  public float getValue() { return value; }

  public void setValue(float f) { setFloat(f); }

  public int getTypeCode() { return 42; }

  /**
   * Rebuilds the object from its level, value and flag through the three-argument constructor.
   */
  public Object clone()        { return new DsFloatPriority(getLevel(), value, isLevelNull()); }

  public boolean equals(Object x)
  {
    if (!(x instanceof DsFloatPriority)) return false;
    DsFloatPriority that = (DsFloatPriority)x;
    // When the level is null the floats are not compared, so two null-level instances with equal
    // levels but different floats are equal; otherwise NaN counts as equal to NaN.
    if (!this.isLevelNull() && !DsFloat.areFloatsEqual(that.value, this.value)) { return false; }
    return
      that.getLevel() == this.getLevel() &&
      that.isLevelNull() == this.isLevelNull();
  }

  public void copyFrom(Object x)
  {
    if (x instanceof DsFloatPriority)
    {
      DsFloatPriority that = (DsFloatPriority) x;
      // Level and flag are copied directly here because setFloat would force the flag to false.
      this.setLevel(that.getLevel());
      this.setLevelNull(that.isLevelNull());
      this.value = that.value;
    }
    else this.setFloat( ((DsFloatSource)x).getFloat() );
  }

  /**
   * The float text comes from the facets when given, or from String.valueOf otherwise, and is
   * passed to the superclass toString(f, String) to combine with the priority.
   */
  public String toString(FacetValues f) { return f != null ? toString(f, f.format(value)) : toString(f, String.valueOf(value)); }

////////////////////////////////////////////////////////////////
// serialization
////////////////////////////////////////////////////////////////

  public void writeExternal(ObjectOutput out) throws IOException
  {
    // The superclass state precedes the float on the stream, and readExternal must mirror this
    // order.
    super.writeExternal(out);
    out.writeFloat(value);
  }

  public void readExternal(ObjectInput in) throws IOException
  {
    super.readExternal(in);
    value = in.readFloat();
  }

  public DataSpeciesInfo getInfo() { return info; }
  protected final static DataSpeciesInfo info =
    new DataSpeciesInfo(DsFloatPriority.dsFloatPriorityClass!=null?DsFloatPriority.dsFloatPriorityClass:(DsFloatPriority.dsFloatPriorityClass = loadClass("tridium.foundation.dataspecies.DsFloatPriority")));
  private static Class dsFloatPriorityClass;
  static
  {
    // Registers value, auto and priority as this species' attributes.
    info.add("value",    7, 0);
    info.add("auto",     1, 0);
    info.add("priority", 19, 0, 4);
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * The level and flag come from the DsPriorityValue no-argument constructor.
   */
  public DsFloatPriority() { value = 0f; }

  public DsFloatPriority(int priority, float initialValue, boolean floatOverride)
  {
    super(priority, floatOverride);
    this.value = initialValue;
  }

  public DsFloatPriority(ControlPriorityEnum priority, float initialValue, boolean floatOverride)
  {
    // Passes the enum's id as the int priority.
    this(priority.id, initialValue, floatOverride);
  }

  public DsFloatPriority(int priority)
  {
    // Passes true in the argument position where clone passes isLevelNull(), and starts the float
    // at 0.
    super(priority, true);
    value = 0f;
  }

  public DsFloatPriority(ControlPriorityEnum priority)
  {
    this(priority.id);
  }
  
  // Fields
  private float value;
}
