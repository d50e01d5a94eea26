/*
 * Wraps one primitive boolean as a DataSpecies so it can be compared, copied, displayed, converted
 * to and from a DxBoolean and written to or read from a stream. Every accessor, equals, copyFrom,
 * clone and the stream methods work on the single public field value. equals and copyFrom accept
 * any DsBooleanSource, not only DsBoolean. The static info describing the one "boolean" property
 * is built once when the class loads.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.datax.DxObject;
import tridium.datax.DxTypeMismatchException;
import tridium.datax.types.DxBoolean;
import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

/**
 * DsBoolean is a DataSpecies equivalent of the Java Boolean wrapper for 
 * primitive boolean values.
 *
 * @see java.lang.Boolean
 */
public final class DsBoolean 
  extends DataSpecies
  implements DsBooleanSource
{
  ///////////////////////////////////////////////////////////////
  // Object Surface
  ///////////////////////////////////////////////////////////////
  
  public DsBoolean() {}
  public DsBoolean(boolean b) { value = b; }
  /**
   * Unboxes the wrapper, so a null Boolean throws NullPointerException.
   */
  public DsBoolean(Boolean b) { value = b.booleanValue(); }
  
  ///////////////////////////////////////////////////////////////
  // Primitive Access
  ///////////////////////////////////////////////////////////////
  
  public final boolean isBoolean() { return value; }
  
  public final boolean getBoolean() { return value; }
  
  public final void setBoolean( boolean v ) { value = v; }
  
  ///////////////////////////////////////////////////////////////
  // Object
  ///////////////////////////////////////////////////////////////
  
  /**
   * Get the code for a DsBoolean.
   */
  public final int getTypeCode() { return 1; }
  
  public final boolean equals(Object o) 
  {
    // Any DsBooleanSource matches on its boolean alone, so a DsBooleanPriority holding true passes
    // this test against new DsBoolean(true).
    if( o instanceof DsBooleanSource )
      return ((DsBooleanSource)o).getBoolean() == value;
    return false;
  }
  
  public final Object clone() { return new DsBoolean(value); }
  
  public final void copyFrom(Object o)
  {
    // The cast throws ClassCastException when o is not a DsBooleanSource; only its boolean is
    // taken.
    value = ((DsBooleanSource)o).getBoolean();
  }
  
  ///////////////////////////////////////////////////////////////
  // DataSpecies
  ///////////////////////////////////////////////////////////////
  
  public final String toString(FacetValues f)
  {
    // With facets the tag comes from them; without, the result is "true" or "false".
    if( f != null )
      return f.toTag(value);
    else
      return String.valueOf(value);
  }

  public final String getEditorClassName() { return "tridium.ui.editors.DsBooleanEditor"; }

  public final boolean supportsDxObject() { return true; }
  
  public final DxObject toDxObject() 
  { 
    DxObject dx = new DxBoolean(value);
    return dx;
  }
  
  public final DataSpecies fromDxObject( DxObject o ) throws DxTypeMismatchException
  {
    // Builds a new instance from o's boolean and leaves this object unchanged.
    return new DsBoolean(o.getBoolean());
  }
  
  ///////////////////////////////////////////////////////////////
  // Externalizable
  ///////////////////////////////////////////////////////////////
  
  public final void writeExternal(ObjectOutput out) throws IOException 
  {
    // Exactly one boolean is written, so readExternal must read exactly one.
    out.writeBoolean(value);
  }
  
  public final void readExternal(ObjectInput in) throws IOException
  {
    value = in.readBoolean();
  }
  
  ///////////////////////////////////////////////////////////////
  // DataSpeciesInfo
  ///////////////////////////////////////////////////////////////
  
  public final DataSpeciesInfo getInfo() { return info; }
  /**
   * The class is looked up by name once and cached in dsBooleanClass; a missing class becomes
   * NoClassDefFoundError.
   */
  protected static final DataSpeciesInfo info = new DataSpeciesInfo(
    DsBoolean.dsBooleanClass != null ? DsBoolean.dsBooleanClass :
      (dsBooleanClass = loadClass("tridium.foundation.dataspecies.DsBoolean")));
  private static Class dsBooleanClass;
  
  static 
  { 
    // Runs after info is built above, because static initializers run in textual order.
    info.add("boolean", 1, 0);
  }
  
  static Class loadClass(String className)
  {
    try { return Class.forName(className); }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
    
  ///////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////
  
  public boolean value;
}
