package tridium.foundation.dataspecies;

import tridium.datax.DxObject;
import tridium.datax.DxTypeMismatchException;
import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;

/***************************************************************************
 * A DsBooleanFlexBinding has a boolean externally but a boolean or BooleanStatus
 * internally.
 *
 * @see tridium.foundation.dataspecies.DsFlexBinding
 ***************************************************************************/
public class DsBooleanFlexBinding extends DsFlexBinding implements DsBooleanSource
{

  ///////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////
  
  public DsBooleanFlexBinding() {}
  
  public DsBooleanFlexBinding(DsBooleanFlexBinding source)  
  { 
    super(source); 
  }
  
  ///////////////////////////////////////////////////////////////
  // DsBooleanSource 
  ///////////////////////////////////////////////////////////////

  public boolean getBoolean()              { return ((DsBooleanSource)value).getBoolean(); }
  /**
   * Both accessors cast the held value, so they work only while it implements DsBooleanSource;
   * otherwise they throw ClassCastException. setBoolean writes into that held object rather than
   * replacing it.
   */
  public void setBoolean( boolean newVal ) { ((DsBooleanSource)value).setBoolean(newVal);  }
  
  ///////////////////////////////////////////////////////////////
  // Object
  ///////////////////////////////////////////////////////////////
  
  /**
   * Get the code for a DsBooleanFlexBinding.
   */
  public final int getTypeCode() { return 99; }
  
  /**
   * Return an exact duplicate of this object.
   */
  public Object clone()
  { 
    // The copying is done through the base class copy constructor.
    return new DsBooleanFlexBinding(this); 
  }
    
  ///////////////////////////////////////////////////////////////
  // Links
  ///////////////////////////////////////////////////////////////
  
  /**
   * A DsBooleanFlexBinding links to an internal DataSpecies if it is 
   * of the BooleanSource interface and we follow all 
   * the "must be the same and must be same type" rules outlined
   * by the base class.
   */
  public boolean linksToInternally( DataSpecies ds )
  {
    // The interface check runs first, so the base class rules only ever see boolean sources.
    return ds instanceof DsBooleanSource && super.linksToInternally(ds);
  }

  /**
   * A DsBooleanFlexBinding links to an external DataSpecies if it
   * supports DxObject conversion and the converted object
   * is of status type or network type.
   */
  public boolean linksToExternally(DataSpecies ds)
  { 
    if( !ds.supportsDxObject() ) return false;
    // The DataSpecies is converted only to inspect its type. ds must be non-null.
    DxObject dx = ds.toDxObject();
    return (dx.type == 4) || (dx.type == 12);
  }
  
  ///////////////////////////////////////////////////////////////
  // DxObject
  ///////////////////////////////////////////////////////////////
  
  public DataSpecies fromDxObject( DxObject o ) throws DxTypeMismatchException
  {      
    // Returns whatever DsBooleanStatus builds, not a DsBooleanFlexBinding.
    return DsBooleanStatus.newFromDxObject(o);
  }

  ///////////////////////////////////////////////////////////////
  // DataSpeciesInfo
  ///////////////////////////////////////////////////////////////
  
  public DataSpeciesInfo getInfo() { return info; }
  protected static final DataSpeciesInfo info = new DataSpeciesInfo(
    DsBooleanFlexBinding.dsBooleanFlexBindingClass != null ? DsBooleanFlexBinding.dsBooleanFlexBindingClass :
    (dsBooleanFlexBindingClass = 
       loadClass("tridium.foundation.dataspecies.DsBooleanFlexBinding")));
  private static Class dsBooleanFlexBindingClass;

  static 
  {
    info.setProgramAccessible(false);
  }

  static Class loadClass(String className)
  {
    try { return Class.forName(className); }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
}
