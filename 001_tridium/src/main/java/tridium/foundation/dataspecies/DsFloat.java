/*
 * Holds a single float in the public field value and exposes it through DsFloatSource's getFloat
 * and setFloat. Equality and copyFrom accept any DsFloatSource, not only DsFloat. Equality goes
 * through areFloatsEqual, which counts NaN as equal to NaN. The value converts to and from DxFloat
 * for the Dx protocol and is serialized as one float.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.datax.DxObject;
import tridium.datax.DxTypeMismatchException;
import tridium.datax.types.DxFloat;
import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

/**
  * DsFloat wraps a java <code>float</code> value in
  * a value container.
  *
  */
public final class DsFloat
  extends DataSpecies
  implements DsFloatSource
{
  public DsFloat() {}
  
  public DsFloat(Float val) { value = val.floatValue(); }
  
  public DsFloat(float val) { value = val; }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public final float getFloat()                      { return value; }
  public final void setFloat(float val)              { this.value = val; }

  /**
   * Unlike a plain ==, NaN matches NaN here: (NaN, NaN) gives true, (NaN, 1f) gives false, and
   * (1f, NaN) gives false because 1f == NaN is false; 0.0f and -0.0f still compare equal.
   */
  public  static final boolean areFloatsEqual(float l, float r)
  {
    if (Float.isNaN(l)) return Float.isNaN(r);
    return l == r;
  }
  
  public final boolean isNaN()
  {
    return Float.isNaN(value);
  }

  
////////////////////////////////////////////////////////////////
// species
////////////////////////////////////////////////////////////////

  public final int getTypeCode() { return 7; }

  public final Object clone()
  {
    return new DsFloat(value);
  }

  public final boolean equals(Object x)
  {
    // Because any DsFloatSource is accepted, a DsFloat equals a DsFloatFlexBinding or
    // DsFloatPriority holding the same float.
    if (x instanceof DsFloatSource) { return areFloatsEqual(((DsFloatSource)x).getFloat(), this.value); }
    return false;
  }

  public final void copyFrom(Object x)
  {
    // An argument that is not a DsFloatSource throws ClassCastException.
    this.value = ((DsFloatSource)x).getFloat();
  }

  /**
   * With facets, formatting is handed to FacetValues.format; without them, String.valueOf is used,
   * so 2.5f renders as 2.5.
   */
  public final String toString(FacetValues f)                { return f != null ? f.format(value) : String.valueOf(value); }
  public final String getEditorClassName()        { return "tridium.ui.editors.DsFloatEditor"; }

////////////////////////////////////////////////////////////////
// DxObject serialization
////////////////////////////////////////////////////////////////

  public final boolean supportsDxObject() { return true; }

  public final DxObject toDxObject()                               { return new DxFloat(value); }

  public final DataSpecies fromDxObject(DxObject x)
    throws DxTypeMismatchException
  {
    // Returns a new instance and leaves this object's value unchanged.
    return new DsFloat(x.getFloat());
  }

////////////////////////////////////////////////////////////////
// serialization
////////////////////////////////////////////////////////////////

  public final void writeExternal(ObjectOutput out) throws IOException
  {
    // Writes a single four-byte float, which readExternal reads back.
    out.writeFloat(value);
  }

  public final void readExternal(ObjectInput in) throws IOException
  {
    value = in.readFloat();
  }

////////////////////////////////////////////////////////////////
// Held Float value
////////////////////////////////////////////////////////////////

  public float value;

////////////////////////////////////////////////////////////////
// Core
////////////////////////////////////////////////////////////////

  public final DataSpeciesInfo getInfo() { return info; }
  /**
   * Uses the same lazy class lookup as the other species: the class is loaded by name on first use
   * and cached.
   */
  protected final static DataSpeciesInfo info =
    new DataSpeciesInfo(DsFloat.dsFloatClass!=null?DsFloat.dsFloatClass:(DsFloat.dsFloatClass = loadClass("tridium.foundation.dataspecies.DsFloat")));
  private static Class dsFloatClass;
  static
  {
    info.add("float", 7, 0);
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
