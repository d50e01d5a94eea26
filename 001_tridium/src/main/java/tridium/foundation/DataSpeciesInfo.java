package tridium.foundation;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

/**
 * DataSpeciesInfo models metadata for a DataSpecies.
 */

public class DataSpeciesInfo
{

//////////////////////////////////////////////////////////////////////////
// DsElement
//////////////////////////////////////////////////////////////////////////

  /** Add a element. */
  public DsElement add(String name, int type, int flags)
  {
    // Ordinary elements pass -1 as their bit-string index.
    return add(name, type, flags, -1);
  }

  public DsElement add(String name, int type, int flags, int bitStringIndex)
  {
    DsElement el = null;
    try
    {
      el = new DsElement(this, name, type, flags, bitStringIndex);
      add(el);
    }
    catch (Exception e)
    {
      // On failure the error is raised as an alert and null is returned instead of throwing.
      Sys.alert(new Alert(Alert.ERROR, this, "DataSpeciesInfo.add", e));
    }
    return el;
  }

  public void add(DsElement el)
  {
    // A duplicate name replaces the byName entry, but both elements stay in the vector; the index
    // is always the element's position in the vector.
    byName.put(el.getName(), el);
    vector.addElement(el);
    el.setIndex(vector.size()-1);
  }

  /** Return the class of instance that describes. */
  public final Class getDescribedClass() { return cls; }

  /** Return whether the described type is program accessible.
   *  The default is true.
   */
  public boolean isProgramAccessible()
  {
    return programAccessible;
  }

  /** Set whether the described type is program accessible.
   */
  public void setProgramAccessible(boolean programAccessible)
  {
    this.programAccessible = programAccessible;
  }

  /** Return the elements by index. */
  public final DsElement element(int index)
  {
    return elements()[index];
  }

  /** Return elements by name. */
  public final DsElement element(String name)
  {
    return (DsElement)byName.get(name);
  }

  /** Return true if an element has the given name. */
  public final boolean isElement(String name)
  {
    return element(name) != null;
  }

  /** Return all elements. */
  public final DsElement[] elements()
  {
    // Cached on first call; elements added after that do not appear in the returned array.
    if (elements == null)
    {
      elements = new DsElement[vector.size()];
      vector.copyInto(elements);
    }
    return elements;
  }

  /**
   * Get the public methods of the described class.
   */
  public Method[] getMethods()
  {
    if (methods == null)
    {
      // Looked up once and cached for later calls.
      methods = cls.getMethods();
    }

    return methods;
  }

//////////////////////////////////////////////////////////////////////////
// DataSpeciesInfo
//////////////////////////////////////////////////////////////////////////

  public DataSpeciesInfo(Class cls)
  {
    this.cls = cls;
    this.vector = new Vector(5);
    this.byName = new Hashtable(11);
  }

  public DataSpeciesInfo(Class cls, DataSpeciesInfo inheritInfo)
  {
    this(cls);
    try
    {
      if (inheritInfo != null)
      {
        // Inherited elements are cloned first and in order, so they keep their indices and this
        // class's own elements follow them.
        DsElement[] elements = inheritInfo.elements();
        for (int i=0; i<elements.length; i++)
          this.add(elements[i].clone(this));
      }
    }
    catch (Exception e)
    {
      // On failure an alert is raised and the info keeps whatever elements were copied before the
      // error.
      Sys.alert(new Alert(Alert.ERROR, cls, "Could not initialize DataSpeciesInfo", e));
    }
  }

  /** Class of instance that this info represents. */
  private Class cls;

  /** Declared elements. */
  private Vector vector;
  private DsElement[] elements;
  private Hashtable byName;
  private int lastIndex;

  /** Whether the described type is program accessible. */
  private boolean programAccessible = true;

  /** Cached Method array for the describedClass */
  private Method[] methods;
}
