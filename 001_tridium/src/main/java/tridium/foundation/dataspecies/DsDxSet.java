/*
 * Wraps a DxSet as a data species so it can be cloned, copied, printed and serialized through the
 * DataSpecies contract. The clone, the copy constructor and copyFrom all pass along the same DxSet
 * reference rather than duplicating it, so a change made through one holder shows in the other.
 * Serialization goes through DxIOUtil, and any DxException is rethrown as an IOException.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

import tridium.datax.DxException;
import tridium.datax.DxSet;
import tridium.datax.io.DxIOUtil;
import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

public class DsDxSet extends DataSpecies
{

////////////////////////////////////////////////////////////////
// DataSpecies
////////////////////////////////////////////////////////////////

  /**
   * Return the DataSpeciesInfo which provides introspection
   * capabilities for this object
   */
  public DataSpeciesInfo getInfo()
  {
    return info;
  }

  /**
   * Default constructor
   */
  public DsDxSet()
  {
    set = new DxSet();
  }

  /**
   * Constructor
   */
  public DsDxSet(DxSet set)
  {
    this.set = set;
  }

  /**
   * Constructor
   */
  public DsDxSet(DsDxSet set)
  {
    this.set = set.set;
  }

  /**
   * Return the type code.
   */
  public int getTypeCode()
  {
    return 110;
  }
    
  /**
   * A set is never considered equal to another object.
   */
  public boolean equals(Object other)
  {
    return false;
  }

  public Object clone()
  {
    return new DsDxSet(this);
  }
  
  public void copyFrom(Object other)
  {
    set = ((DsDxSet)other).set;
  }

  public String toString(FacetValues facets)
  {
    return set.toString();  
  }

  /**
   * Write internal format
   */
  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    try
    {
      // The cast requires the ObjectOutput to also be an OutputStream; otherwise a
      // ClassCastException is thrown before anything is written.
      DxIOUtil.writeSet((OutputStream)out, set);
    }
    catch(DxException e)
    {
      e.printStackTrace();
      // Only the exception text carries over into the IOException, so the stack trace is printed
      // first to keep the original location visible.
      throw new IOException(e.toString());
    }
  }

  /**
   * Read internal format
   */
  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    try
    {
      // The same cast rule as writeExternal applies here: the ObjectInput must be an InputStream,
      // and the set that is read replaces the current one.
      set = DxIOUtil.readSet((InputStream)in);
    }
    catch(DxException e)
    {
      e.printStackTrace();
      throw new IOException(e.toString());
    }
  }

////////////////////////////////////////////////////////////////
// attributes
////////////////////////////////////////////////////////////////

  public DxSet set;

////////////////////////////////////////////////////////////////
// static info
////////////////////////////////////////////////////////////////

  private static Class dsDxSetClass;
  protected static final DataSpeciesInfo info = new DataSpeciesInfo(dsDxSetClass != null? dsDxSetClass : (dsDxSetClass = loadClass("tridium.foundation.dataspecies.DsDxSet")));

  static
  {
    // Marks this species as not program accessible; unlike species that expose a value, no fields
    // are registered here.
    info.setProgramAccessible(false);
  }
  
  static final Class loadClass(String className)
  { 
    try { return Class.forName(className); } 
    catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }
}
