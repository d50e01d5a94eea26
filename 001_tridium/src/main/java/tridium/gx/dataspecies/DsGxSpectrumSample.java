/*
 * Bundles three DsColor values, low, mid and high, as a data species. copyFrom writes the other
 * sample's colors into this sample's existing DsColor objects instead of replacing the references.
 * clone builds a default sample and copies into its fresh colors, so the clone owns separate color
 * objects. equals always returns false, and both externalization methods always throw
 * TRuntimeException, so a sample can be neither compared nor streamed.
 */
package tridium.gx.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.TRuntimeException;
import tridium.foundation.dataspecies.DsColor;

////////////////////////////////////////////////////////////////
/**
 * Low, mid and high colors of a spectrum. Not serializable.
 */
////////////////////////////////////////////////////////////////

public final class DsGxSpectrumSample extends DataSpecies
{
  
////////////////////////////////////////////////////////////////
// DataSpecies
////////////////////////////////////////////////////////////////

  public final int getTypeCode() { return 97; }

  /****************************************************
  ** no valid definition
  ****************************************************/
  public final boolean equals(Object obj) 
  {
    // Even an object compared with itself is unequal, so code that looks samples up by equality
    // will not find them.
    return false;
  }

  /**
   * The clone has its own DsColor objects, into which the values are copied as copyFrom does.
   */
  public final Object clone()
  {
    // The no-argument constructor creates new DsColor objects, so copyFrom below writes into
    // objects owned only by the copy.
    DsGxSpectrumSample copy = new DsGxSpectrumSample();
    copy.copyFrom(this);
    return copy;
  }

  public final void copyFrom(Object obj)
  {
	DsGxSpectrumSample that = (DsGxSpectrumSample)obj;
	// Because values are copied into the existing objects, any DsColor passed to the
	// three-argument constructor and still held elsewhere changes too.
	low.copyFrom(that.low); 
	mid.copyFrom(that.mid); 
	high.copyFrom(that.high); 
  }

  public final String toString(FacetValues f)  { return "GxSpectrumSample";} 

  public final String getEditorClassName() { return "tridium.ui.editors.DsGxSpectrumSampleEditor"; }

  public final void writeExternal(ObjectOutput out) throws IOException
  {
    // Every attempt to write a sample fails at run time.
    throw new TRuntimeException(100);
  }

  public final void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    throw new TRuntimeException(100);
  }

  public final DataSpeciesInfo getInfo() { return info; }
  protected static final DataSpeciesInfo info = new DataSpeciesInfo(DsGxSpectrumSample.class);
  
  static
  {
    info.setProgramAccessible(false);
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public DsColor low;
  public DsColor mid;
  public DsColor high;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public DsGxSpectrumSample()
  {
	low = new DsColor(0xff);
	mid = new DsColor(0x808080);
	high = new DsColor(0xff0000);
  }

  public DsGxSpectrumSample(
    DsColor low, DsColor mid, 
	DsColor high)
  {
	// The given objects are kept by reference, with no copy and no null check.
	this.low = low;
	this.mid = mid;
	this.high = high;
  }

}
