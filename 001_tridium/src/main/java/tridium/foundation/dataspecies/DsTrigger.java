/*
 * Represents a trigger that carries no state: all instances are equal, copying and serialisation
 * do nothing, and display is the fixed text trig.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

public class
DsTrigger
  extends  DataSpecies
{
  //--------------------------------------
  // DataSpecies
  //--------------------------------------

  public int getTypeCode()               { return 63; }

  public boolean linksToInternally(DataSpecies link)
  {
    // True when the class of link is this object's class or a subclass of it, so a subclass
    // instance does not accept a plain DsTrigger.
    return getClass().isAssignableFrom(link.getClass());
  }

  public void copyFrom(Object o)
  {
  }

  public Object clone()
  {
    // Returns the same instance because there is no state to copy.
    return this;
  }

  public boolean equals(Object o)
  {
    // Any DsTrigger, subclasses included, is equal because no state is compared.
    if (o instanceof DsTrigger) return true;
    return false;
  }
  public final String toString(FacetValues fv)
  {
    return "trig";
  }
  
  //--------------------------------------
  // Readable
  //--------------------------------------

  public void writeExternal(ObjectOutput out) throws IOException
  {
  }

  /**
   * Reads nothing, matching writeExternal, which writes nothing.
   */
  public void readExternal(ObjectInput in) throws IOException
  {
  }

  public DataSpeciesInfo getInfo()
  {
    return info;
  }

  // statics
  private static Class dsTriggerClass;

  protected static final DataSpeciesInfo info = new DataSpeciesInfo(dsTriggerClass != null ? dsTriggerClass : (dsTriggerClass = loadClass("tridium.foundation.dataspecies.DsTrigger")));

  static Class loadClass(String s)
  {
    try
    {
      return Class.forName(s);
    }
    catch (ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
