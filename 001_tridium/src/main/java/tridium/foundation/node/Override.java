/*
 * Stands in as a DataSpecies value that marks a property as overridden, reporting type code -1 and
 * special flag 1. Clone returns the same instance, so copies share it; get, copyFrom and equals
 * throw TRuntimeException.
 */
package tridium.foundation.node;

import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.FacetValues;
import tridium.foundation.TRuntimeException;

/**
 * Override is a special data species indicating the original
 * implementation is being overriden.
 */
public class Override
  extends DataSpecies
{

  public final int getTypeCode()
  {
    return -1;
  }
  
  public final int isSpecial()
  {
    return 1;
  }
  
  public Object clone()
  {
    return this;
  }
  
  public String toString(FacetValues faces)
  {
    return "Overriden";
  }
  
  public DataSpecies get(Node node, int templatePortId)
  {
    throw new TRuntimeException(406);
  }
  
  public void copyFrom(Object obj)
  {
    throw new TRuntimeException(405);
  }
  
  public boolean equals(Object obj)
  {
    throw new TRuntimeException(405);
  }
  
  /**
   * Externalization writes and reads nothing, since the marker carries no state.
   */
  public void readExternal(ObjectInput in)
  {
  }
  
  public void writeExternal(ObjectOutput out)
  {
  }
  
}
