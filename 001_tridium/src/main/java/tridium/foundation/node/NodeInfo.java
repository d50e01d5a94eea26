package tridium.foundation.node;

import java.util.Hashtable;

import tridium.foundation.Alert;
import tridium.foundation.DataSpecies;
import tridium.foundation.DsTable;
import tridium.foundation.Sys;
import tridium.nre.Module;
import tridium.nre.Nre;

/**
 * NodeInfo caches the NodeProperties for a class of Nodes.
 * Properties are stored in a property table array and
 * may be cloned from the NodeInfo of a super class.
 */

public class 
    NodeInfo
{
  /**
   * Array of node properties for this node.
   */
  private NodeProperty [] props;

  /**
   * Name -> NodeProperty table
   */
  private Hashtable byName;

  /**
   * Last index
   */
  private int lastIndex;

  /**
   * Resolved lazily on first use and then cached for every node of this class.
   */
  private String moduleName;

////////////////////////////////////////////////////////////////
// Construction and Initialization
////////////////////////////////////////////////////////////////

  public NodeProperty add(int ix, String name, String displayName, Class t,
                          int aggregatedFlags,
                          int categories,
                          DataSpecies defVal)
  {
    try
    {
      // On any failure, including an unknown class, this logs and returns null instead of
      // throwing. Callers must therefore allow a null property.
      return add(ix, name, displayName, DsTable.classToCode(t), aggregatedFlags, categories, defVal);
    }
    catch(Throwable err)
    {
      // Failures go to standard output rather than through Sys.alert as in the int overload.
      System.out.println("FAILED TO INIT PROP: " + name);
      err.printStackTrace();
      return null;
    }
  }

  public NodeProperty add(int ix, String name, Class t,
                          int aggregatedFlags,
                          int categories,
                          DataSpecies defVal)
  {
    // The property name doubles as its display name.
    return add(ix, name, name, t, aggregatedFlags, categories, defVal);
  }

  public NodeProperty add(int ix, String name, String displayName, int fieldType,
                          int aggregatedFlags,
                          int categories,
                          DataSpecies defVal)
  {
    NodeProperty np = null;

    try
    {
      // If construction or insertion fails, this raises an alert and returns null. If only add(np)
      // fails, the built property is returned anyway.
      np = new NodeProperty(ix, name, displayName, fieldType, aggregatedFlags, categories, defVal);
      add(np);
    }
    catch(Exception err)
    {
      Sys.alert(new Alert(4, "NodeInfo", "add", err));
    }
    return np;
  }

  public NodeProperty add(int ix, String name, int fieldType,
                          int aggregatedFlags,
                          int categories,
                          DataSpecies defVal)
  {
    return add(ix, name, name, fieldType, aggregatedFlags, categories, defVal);
  }

  /**
   * Add a property to this NodeInfo definition.
   */
  public void add(NodeProperty np)
  {
    // A duplicate name replaces the earlier table entry. The index slot is overwritten
    // independently, so the two lookups can disagree.
    byName.put(np.getName(), np);
    // The index must lie in 0..lastIndex, otherwise this throws ArrayIndexOutOfBoundsException.
    props[np.getIndex()] = np;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the last index in the info.
   */
  public final int getLastIndex() { return lastIndex; }

  /**
   * Get a NodeProperty at the specified index.
   */
  public final NodeProperty property(int handle) { return props[handle]; }

  /**
   * Get a NodeProperty having the specified name.
   */
  public final NodeProperty property(String name) { return (NodeProperty)byName.get(name); }

  /**
   * Get propertyIndex for a name. Throws a NPE rather than returning
   * an invalid index.
   */
  public final int propertyIndex(String name) { return property(name).getIndex(); }

  /**
   * Get all properties.
   */
  public final NodeProperty[] properties() { return props; }

  public String getModuleName(Node n)
  {
    if (moduleName == null)
    {
      // Classes not found in any module fall back to the "coreRuntime" module.
      Module m = Nre.getModuleForClassName(n.getClass().getName());
      if (m == null) m = Nre.module("coreRuntime");
      moduleName = m.getName();
    }
    return moduleName;
  }

////////////////////////////////////////////////////////////////
// Debugging
////////////////////////////////////////////////////////////////

  public void dump()
  {
    // Slots never filled print as "null".
    for(int i=0; i<props.length; i++)
      System.out.println("  " + props[i]);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Create a NodeInfo.  Clone from a super class
   * if supplied and the properties will be allocated
   * for the specified numProperties.
   */
  public NodeInfo(NodeInfo clones, int numProperties)
  {
    // The new array must be at least as long as the clone source's, or copying overflows. The
    // alert then reports that failure, and any earlier entries stay copied.
    this(numProperties);
    try
    {
      if (clones != null)
      {
        for(int i=0, len=clones.props.length; i<len; i++)
        {
          // Properties are cloned per class so that subclass changes do not alter the super
          // class's entries. A null slot in the source throws and ends copying early.
          props[i] = (NodeProperty)clones.props[i].clone();
          byName.put(props[i].getName(), props[i]);
        }
      }
    }
    catch(Exception err)
    {
      Sys.alert(new Alert(4, "NodeInfo", "Could not initialize NodeInfo", err));
    }
  }

  /**
   * Create a NodeInfo for the specified number of properties.
   */
  public NodeInfo(int lastIndex)
  {
    this.lastIndex = lastIndex;
    // Sized lastIndex+1 so that lastIndex itself is a valid index. For example, lastIndex 10 gives
    // 11 slots.
    props = new NodeProperty[lastIndex+1];
    byName = new Hashtable(51);
  }
}
