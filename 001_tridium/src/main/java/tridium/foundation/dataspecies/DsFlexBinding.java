/*
 * Wraps another DataSpecies in value and passes equality, string form and serialization through to
 * it. A new binding holds a DsUnbound placeholder until copyFrom supplies a real value. copyFrom
 * first tries to copy into the current holder; when the holder rejects the source with
 * ClassCastException, it replaces the holder with a clone of the source, so the held type follows
 * what is assigned. The stream holds a presence flag, then the held value's type code and its own
 * data, and readExternal rebuilds the value from that code through DsTable.newInstance.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.datax.DxObject;
import tridium.datax.DxTypeMismatchException;
import tridium.foundation.Alert;
import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.DsTable;
import tridium.foundation.FacetValues;
import tridium.foundation.Sys;

/**
  * DsFlexBinding is a DataSpecies that links to the Gx
  * part of a Component.
  */
public class DsFlexBinding
    extends DataSpecies
{

  /////////////////////////////////////////////////////////////////
  // Javadoc protocol
  /////////////////////////////////////////////////////////////////

  /**
    * Get the actualValue DataSpecies this FlexBinding is holding.
    */
  public DataSpecies actualValue() { return value; }

  /////////////////////////////////////////////////////////////////
  // Core species behavior
  /////////////////////////////////////////////////////////////////

  public int getTypeCode() { return 40; }

  /**
   * Two bindings compare by their held values; otherwise the argument is compared to the held
   * value when their classes match, for example a binding holding DsFloat 2.0 equals a DsFloat
   * 2.0. A null argument throws NullPointerException at x.getClass(), outside the catch.
   */
  public boolean equals(Object x)
  {
    if (x instanceof DsFlexBinding)
      return value.equals(((DsFlexBinding)x).value);
    try { if (value.getClass().equals(x.getClass())) return value.equals(x); }
    catch (ClassCastException e) { e.printStackTrace(); }
    return false;
  }

  public Object clone()      { return new DsFlexBinding(this); }

  public void copyFrom(Object x)
  {
    // The source is unwrapped with actualValue, so passing another binding copies that binding's
    // held value rather than the binding itself.
    DataSpecies v = ((DataSpecies)x).actualValue();
    if (v instanceof DsUnbound)
    {
      // An unbound source is stored by reference, because DsUnbound carries no state.
      value = v;
      return;
    }
    
    try
    {
      // This succeeds when the held value's copyFrom accepts the source; a DsUnbound holder throws
      // ClassCastException for any bound source, which sends control to the clone branch.
      value.copyFrom(v);
    }
    catch (ClassCastException e)
    {
      try
      {
        // The held type becomes the source's own type.
        value = (DataSpecies) v.clone();
      }
      catch (Exception e2)
      {
        // If cloning fails, the previous value is kept and only an alert is raised.
        Sys.alert(new Alert(4, "DsGxBinding", "copyFrom: " + v.getClass(), e2));
      }
    }
  }

  public String toString(FacetValues f)       { return value.toString(f); }

  /////////////////////////////////////////////////////////////////
  // Core gx behavior
  /////////////////////////////////////////////////////////////////

  public boolean linksToInternally(DataSpecies ds) { return !(ds instanceof DsTrigger); }

  /**
   * Triggers are refused both internally and externally, and every other species is accepted.
   */
  public boolean linksToExternally(DataSpecies ds) { return !(ds instanceof DsTrigger); }

  /////////////////////////////////////////////////////////////////
  // Dx Procol
  /////////////////////////////////////////////////////////////////

  public DataSpecies fromDxObject(DxObject x)
    throws DxTypeMismatchException
  {
    // For example, a DxObject of type 7 becomes a DsFloat built from getFloat(), and any type not
    // listed becomes a DsString of x.toString().
    switch(x.type)
    {
      case 4: return new DsBoolean((x.getBoolean()));
      case 5:  return new DsInteger(x.getInt());
      case 7:  return new DsFloat((x.getFloat()));
      case 12:
      {
        return DsBooleanStatus.newFromDxObject(x);
      }
      case 13:
      {
        return DsIntegerStatus.newFromDxObject(x);
      }
      case 14:
      {
        return DsFloatStatus.newFromDxObject(x);
      }
      default:return new DsString((x.toString()));
    }
  }

  /////////////////////////////////////////////////////////////////
  // Serialization
  /////////////////////////////////////////////////////////////////

  public void writeExternal(ObjectOutput out) throws IOException
  {
    // The leading boolean lets a null value be written as a single flag with nothing after it.
    out.writeBoolean(value != null);
    if (value == null) return;
    // The type code comes before the data so the reader can create the right class before calling
    // its readExternal.
    out.writeInt(value.getTypeCode());
    value.writeExternal(out);
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    // When the flag is false, value keeps what it already held, such as the DsUnbound set by the
    // constructor.
    if (in.readBoolean())
    {
      value = DsTable.newInstance(in.readInt());
      value.readExternal(in);
    }
  }

  /////////////////////////////////////////////////////////////////
  // DsUnbound
  // Used as a value holder for objects that get edited but are unbound.
  /////////////////////////////////////////////////////////////////

  /**
   * Used as a value holder for objects that get edited but are unbound.
   */
  public static class DsUnbound
      extends DataSpecies
      implements DsBooleanSource, DsIntegerSource, DsFloatSource
  {
    /**
     * The getters return false, 0 and NaN, and the setters discard their input, so reads of an
     * unbound holder see these neutral results.
     */
    public boolean getBoolean() { return false; }
    public void setBoolean(boolean b) {}

    public int getInt() { return 0; }
    public void setInt(int i) {}

    public float getFloat() { return Float.NaN; }
    public void setFloat(float f) {}
    
    public final int getTypeCode() { return 41; }

    /**
     * Returns true for any other DsUnbound, since all unbound holders are equivalent.
     */
    public boolean equals(Object x)                { return x instanceof DsUnbound; }

    public Object clone()                                     { return new DsUnbound(); }

    public void copyFrom(Object x)
    {
      if (x instanceof DsUnbound) return;
      // This exception is what DsFlexBinding.copyFrom catches to switch to cloning the source.
      throw new ClassCastException();
    }

    public String toString(FacetValues f)                  { return "Unbound"; }

    /**
     * Nothing is written or read, so DsUnbound's type code alone stands for it in a binding's
     * stream.
     */
    public void readExternal(ObjectInput in) {}
    public void writeExternal(ObjectOutput out){}
    
    public DataSpeciesInfo getInfo() { return unboundInfo; }

  }

   /**
    * Every binding starts with a non-null placeholder, so the methods that call value directly
    * have a target from construction on.
    */
   public DsFlexBinding() { value = new DsUnbound(); }
   
   /**
    * Copy Constructor
    */
   public DsFlexBinding(DsFlexBinding x) { value = (DataSpecies)x.value.clone(); }

  /////////////////////////////////////////////////////////////////
  // Core
  /////////////////////////////////////////////////////////////////

  public DataSpeciesInfo getInfo() { return info; }
  /**
   * Both infos use the lazy class lookup, and the nested class is named in the $ binary form that
   * Class.forName expects.
   */
  protected final static DataSpeciesInfo
      info = new DataSpeciesInfo(DsFlexBinding.dsFlexBindingClass!=null?DsFlexBinding.dsFlexBindingClass:(DsFlexBinding.dsFlexBindingClass = loadClass("tridium.foundation.dataspecies.DsFlexBinding"))),
      unboundInfo = new DataSpeciesInfo(DsFlexBinding.dsUnboundClass!=null?DsFlexBinding.dsUnboundClass:(DsFlexBinding.dsUnboundClass = loadClass("tridium.foundation.dataspecies.DsFlexBinding$DsUnbound")));
  private static Class dsFlexBindingClass;
  private static Class dsUnboundClass;
  static
  {
    info.setProgramAccessible(false);
    unboundInfo.setProgramAccessible(false);
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////

  protected DataSpecies value;

}
