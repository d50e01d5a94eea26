// Stand-in for the platform layer (tridium.nre.util), written from its callers: an int-keyed
// table of objects with Hashtable semantics (synchronized, enumerations that do not fail fast).
package tridium.nre.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * IntHashtable maps int keys to objects.
 */
public class IntHashtable
{
  public IntHashtable()
  {
    table = new Hashtable();
  }

  public IntHashtable(int initialCapacity)
  {
    table = new Hashtable(initialCapacity);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** The value for key, or null if there is none. */
  public Object get(int key)
  {
    return table.get(Integer.valueOf(key));
  }

  /** Store value under key; returns the previous value or null. */
  public Object put(int key, Object value)
  {
    return table.put(Integer.valueOf(key), value);
  }

  public Object remove(int key)
  {
    return table.remove(Integer.valueOf(key));
  }

  public int size()
  {
    return table.size();
  }

  public void clear()
  {
    table.clear();
  }

  public Enumeration elements()
  {
    return table.elements();
  }

  /** The keys, as Integers. */
  public Enumeration keys()
  {
    return table.keys();
  }

  private final Hashtable table;
}
