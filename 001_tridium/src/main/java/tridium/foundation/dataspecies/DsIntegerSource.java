package tridium.foundation.dataspecies;

/**
 * Supported interface for DataSpecies values that can be represented
 * as an integer.  For example {@link DsIntegerStatus}, {@link DsIntegerTrigger},
 * etc.
 *
 */
public interface DsIntegerSource
{  
  ///////////////////////////////////////////////////////////////
  // Property
  ///////////////////////////////////////////////////////////////
    
  /**
   * Get the 32-bit integer value.
   */
  public int getInt();
  
  /**
   * Set the 32-bit integer value.
   */
  public void setInt(int value);

}
