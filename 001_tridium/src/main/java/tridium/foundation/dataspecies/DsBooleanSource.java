package tridium.foundation.dataspecies;

/**
 * DsBooleanSource is the interface for new DataSpecies
 * classes which have a primary cased boolean value property.
 */
public interface DsBooleanSource
{
  public boolean getBoolean();
  /**
   * Not every implementer accepts writes: DsBooleanPriorityArray always throws here.
   */
  public void setBoolean(boolean x);
}
