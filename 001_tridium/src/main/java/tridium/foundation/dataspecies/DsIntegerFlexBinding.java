/*
 * Specializes a flex binding to int values: get and set forward to the bound value, which must be
 * a DsIntegerSource. Link checks restrict internal links to integer sources and external links to
 * DataSpecies whose DxObject form has one of two accepted type codes. Values coming from a
 * DxObject are built by DsIntegerStatus, and reflection info carries no properties of its own.
 */
package tridium.foundation.dataspecies;

import tridium.datax.DxObject;
import tridium.datax.DxTypeMismatchException;
import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;

/**
 * Extends DsFlexBinding to add specific methods for the integer
 * flex binding class.
 */
public
  class DsIntegerFlexBinding
  extends DsFlexBinding
  implements DsIntegerSource
{
  ////////////////////////////////////////////////////////////////
  // DsBinding
  ////////////////////////////////////////////////////////////////

  /**
   * Change the current value.
   *
   * @param newValue the new value.
   */
  public void setInt(int newValue)
  {
    ((DsIntegerSource) value).setInt(newValue);
  }

  public int getInt()
  {
    // Reads through the inherited value field; a value that is not a DsIntegerSource raises
    // ClassCastException.
    return ((DsIntegerSource) value).getInt();
  }

  public final int getTypeCode()
  {
    return 101;
  }

  public Object clone()
  {
    // The copy constructor passes this instance to the DsFlexBinding copy constructor, which
    // performs the copy.
    return new DsIntegerFlexBinding(this);
  }

  public boolean linksToInternally(DataSpecies inLink)
  {
    // Non-integer sources are rejected here before the general checks in DsFlexBinding run.
    if (!(inLink instanceof DsIntegerSource))
    {
      return false;
    }

    return super.linksToInternally(inLink);
  }

  public boolean linksToExternally(DataSpecies externLink)
  {
    // Without DxObject support there is no type code to check, so the link is refused.
    if (!externLink.supportsDxObject())
    {
      return false;
    }

    DxObject dxObj = externLink.toDxObject();

    // Only these two DxObject type codes are accepted; every other type is refused.
    return (dxObj.type == 5 ||
            dxObj.type == 13);
  }

  public DataSpecies fromDxObject(DxObject dxObj)
    throws DxTypeMismatchException
  {
    // The result is a DsIntegerStatus, not a DsIntegerFlexBinding.
    return DsIntegerStatus.newFromDxObject(dxObj);
  }


////////////////////////////////////////////////////////////////////////
//  Reflection
////////////////////////////////////////////////////////////////////////

  public DataSpeciesInfo getInfo()
  {
    return info;
  }

 /**
  * Turns a missing class into a NoClassDefFoundError so the static info field can be initialized
  * without a checked exception.
  */
 static Class loadClass(String name)
 {
   try
   {
     return Class.forName(name);
   }
   catch (ClassNotFoundException e)
   {
     throw new NoClassDefFoundError(e.getMessage());
   }
 }

 private static Class integerFlexBindingClass;
 protected static final DataSpeciesInfo info = new DataSpeciesInfo(integerFlexBindingClass != null ? integerFlexBindingClass : (integerFlexBindingClass = loadClass("tridium.foundation.dataspecies.DsIntegerFlexBinding")));

 /**
  * Only the program-accessible flag is set; no properties are added here.
  */
 static
 {
   info.setProgramAccessible(false);
 }

  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  public DsIntegerFlexBinding()
  {
  }

  public DsIntegerFlexBinding(DsIntegerFlexBinding that)
  {
    super(that);
  }
}
