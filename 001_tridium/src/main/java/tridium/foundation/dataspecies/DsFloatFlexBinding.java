/*
 * Narrows DsFlexBinding to float values. getFloat and setFloat cast the held value to
 * DsFloatSource, linking is limited to float sources, and fromDxObject always builds a
 * DsFloatStatus. A new instance holds DsUnbound, which is itself a DsFloatSource, so getFloat
 * returns NaN and setFloat is ignored until a value is copied in.
 */
package tridium.foundation.dataspecies;

import tridium.datax.DxObject;
import tridium.datax.DxTypeMismatchException;
import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;

/**
  * DsFloatFlexBinding is a DataSpecies that links to the Gx
  * part of a Component that has a float value.
  */
public class DsFloatFlexBinding
    extends DsFlexBinding
    implements DsFloatSource
{

  /////////////////////////////////////////////////////////////////
  // Attributes
  /////////////////////////////////////////////////////////////////

  public float getFloat()               { return ((DsFloatSource)value).getFloat(); }
  /**
   * If the held value is not a DsFloatSource, which can happen after copyFrom clones a non-float
   * source, this cast throws ClassCastException.
   */
  public void setFloat(float f)         { ((DsFloatSource)value).setFloat(f); }

  /////////////////////////////////////////////////////////////////
  // Core species behavior
  /////////////////////////////////////////////////////////////////

  public final int getTypeCode() { return 100; }

  /**
   * The superclass copy constructor clones the held value, and the result keeps this subclass's
   * type.
   */
  public Object clone()          { return new DsFloatFlexBinding(this); }

  /////////////////////////////////////////////////////////////////
  // Core gx behavior
  /////////////////////////////////////////////////////////////////

  public boolean linksToInternally(DataSpecies ds) { return (ds instanceof DsFloatSource) && super.linksToInternally(ds); }

  /**
   * The remote side must convert to a DxObject of type 7 or 14, the types that
   * DsFlexBinding.fromDxObject maps to DsFloat and DsFloatStatus; species without Dx support are
   * refused before any conversion is attempted.
   */
  public boolean linksToExternally(DataSpecies ds) {  
    if (!ds.supportsDxObject()) return false;
    DxObject remote = ds.toDxObject();
    return  ((remote.type == 7) || (remote.type == 14));
  }

  /////////////////////////////////////////////////////////////////
  // Dx Procol
  /////////////////////////////////////////////////////////////////

  public DataSpecies fromDxObject(DxObject x)
    throws DxTypeMismatchException
  {
    // Every incoming Dx value, whatever its type, is handed to DsFloatStatus.newFromDxObject.
    return DsFloatStatus.newFromDxObject(x);
  }

  /////////////////////////////////////////////////////////////////
  // Core
  /////////////////////////////////////////////////////////////////

  public DataSpeciesInfo getInfo() { return info; }
  /**
   * Uses the same lazy class lookup as the other species: the class is loaded by name on first use
   * and cached.
   */
  protected final static DataSpeciesInfo info =
    new DataSpeciesInfo(DsFloatFlexBinding.dsFloatFlexBindingClass!=null?DsFloatFlexBinding.dsFloatFlexBindingClass:(DsFloatFlexBinding.dsFloatFlexBindingClass = loadClass("tridium.foundation.dataspecies.DsFloatFlexBinding")));
  private static Class dsFloatFlexBindingClass;
  static { info.setProgramAccessible(false); }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public DsFloatFlexBinding() { }
  /**
   * Goes through copyFrom: the initial DsUnbound holder rejects the DsFloat, so it is replaced by
   * a clone of it, and new DsFloatFlexBinding(3f).getFloat() returns 3f.
   */
  public DsFloatFlexBinding(float f) { copyFrom(new DsFloat(f)); }
  
  /**
   * Copy Constructor
   */
  public DsFloatFlexBinding(DsFloatFlexBinding x) { super(x); }

}
