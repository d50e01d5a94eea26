package tridium.gx.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

/**
 * DsGxFacetValues models a DataSpecies wrapper
 * used to indirectly pass a FacetValues reference
 * through an actual serialization boundary.
 */
public final class DsGxFacetValues extends DataSpecies
{
////////////////////////////////////////////////////////////////
// FacetValues
////////////////////////////////////////////////////////////////

  /**
   * Get the FacetValues instance this 
   * DataSpecies is wrapping.
   */
  public final FacetValues getFacetValues()
  {
    // May be null when nothing was set or when the stream held no FacetValues.
    return fv;
  }
  
  /**
   * Set the FacetValues instance this 
   * DataSpecies is wrapping.
   */
  public final void setFacetValues(FacetValues fv)
  {
    this.fv = fv;
  }
  
  /**
   * Get the DataSpecies type code.
   */
  public final int getTypeCode()
  {
    return 96;
  }
  
  /**
   * Everything is non-equal to this.
   */
  public final boolean equals(Object obj)
  {
    // Always false, even when obj is this, so comparisons by equality never match a wrapper.
    return false;
  }
  
  /**
   * Return a copy of this DataSpecies.
   */
  public final Object clone()
  {
    // Shallow copy: the clone shares the same FacetValues reference.
    return new DsGxFacetValues(this);
  }

  /**
   * Copy the wrapped FacetValues reference from another instance.
   */
  public final void copyFrom(Object old)
  {
    this.fv =  ((DsGxFacetValues)old).fv;
  }

  /**
   * Get a UI String for this DataSpecies.
   * @param opts property associated to this dataSpecies.
   */
  public final String toString(FacetValues opts)
  {
    // Yields "null" when no FacetValues is wrapped.
    return "" + fv;
  }
  
  /** 
   * Write the data-species attributes to the specified output stream.
   */
  public final void writeExternal(ObjectOutput out)
    throws IOException
  {
    // A presence flag comes first so that a null reference survives the round trip.
    out.writeBoolean(fv != null);
    if (fv != null)
    {
      fv.writeExternal(out);
    }
  }
  
  /**
   * Read the data species attributes from the specified input stream.
   */
  public final void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    // When the flag is false, fv is left unchanged and is not set to null.
    if (in.readBoolean())
    {
      fv = new FacetValues();
      fv.readExternal(in);
    }
  }

  /**
   * Get the descriptor for this class
   */
  public final DataSpeciesInfo getInfo()
  {
    return info;
  }
  
  /**
   * Descriptor for this class.
   */
  protected static final DataSpeciesInfo info = 
    new DataSpeciesInfo(DsGxFacetValues.facetValuesClass != null ? DsGxFacetValues.facetValuesClass :
      (DsGxFacetValues.facetValuesClass = classForName("tridium.gx.dataspecies.DsGxFacetValues")));
  
  /**
   * Internal cache object
   */
  private static Class facetValuesClass;
  
  /**
   * Internal static class name resolver
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      // A missing class is rethrown as an Error, so class initialization fails.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  /**
   * Default constructor
   */
  public DsGxFacetValues()
  {
  }

  /**
   * Copy constructor
   */
  public DsGxFacetValues(DsGxFacetValues old)
  {
    this.copyFrom(old);
  }
  
  /**
   * Construct with FacetValues
   */
  public DsGxFacetValues(FacetValues fv)
  {
    this.fv =  fv;
  }
  
  private FacetValues fv;
    
  static
  {
    // Runs after info is assigned because static initializers run in textual order.
    info.setProgramAccessible(false);
  }
}
