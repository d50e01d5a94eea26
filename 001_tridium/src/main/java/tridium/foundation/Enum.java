package tridium.foundation;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tridium.nre.util.IntHashtable;

/**
 * <code>Enum</code> is the abstract base class for representing enumerated
 * values.
 */
public abstract class Enum
  implements DsConst, ErrorCodes
{
  /**
   * Return the DsConst int which identifies the type.
   */
  public abstract int getTypeCode();

  /**
   * All enums must have a Vector which contains Enum
   * instances in ordinal order - zero-based with no gaps.
   */
  protected abstract Vector getOrdinalVector();

  /**
   * The default implemenation uses ordinal to index into the ordinal vector.
   * If there are gaps and getId doesn't return ordinal values, then override
   * this to return a IntHashtable initialized with all enumeration instances.
   */
  protected IntHashtable getIdHashtable() { return null; }

  /**
   * The default implementation does a linear search of the ordinal vector
   * to find matching names. If this is a bottleneck for this enum,
   * override this method to return a Hashtable initialized by each
   * enumerated value.
   */
  protected Hashtable getTagHashtable() { return null; }

  /**
   * The Java class name of the editor to use for this enum.
   * Defaults to tridium.ui.editors.DsEnumEditor
   */
  public String getEditorClassName() { return "tridium.ui.editors.DsEnumEditor"; }

  /**
   * Convenience method for <code>DsTable.codeToEnumSpec(getTypeCode()).getTypeName()</code>
   */
  public String getTypeName()
  {
    return (DsTable.codeToEnumSpec(getTypeCode()).getTypeName());
  }

  /**
   * An enum with 5 elements will have ordinal values 0..4.
   */
  public final int getOrdinal() { return ordinal; }

  /**
   * Every element has an id which identifies it. In some cases,
   * this may be the same as the ordinal. The default implemenation
   * uses ordinal to index into the ordinal vector.
   * If there are gaps and getId doesn't return ordinal values, then override
   * getIdHashtable() and initialize it will all enumeration instances.
   */
  public final int getId() { return id; }

  /**
   * Every element has a non-localized tag.
   */
  public final String getTag() { return tag; }

  /**
   * Used for display in most UI components.
   * Default implemenation return <code>getTag()</code>.
   */
  public String getFullTag() { return tag; }

  /**
   * Used for combo boxes.
   * Default implemenation return <code>getTag()</code>.
   */
  public String getAbbrTag() { return tag; }

  /**
   * Used for UI display - calls <code>getFullTag()</code>.
   */
  public String toString() { return getFullTag(); }

  /**
   * Convenience for <code>first()</code> - override as necessary.
   */
  public Enum getDefault() { return first(); }

  /**
   * Return the enum with the specified ordinal.
   */
  public Enum valueOfOrdinal(int ordinal)
  {
    try {
      // An out-of-range ordinal throws InvalidEnumException 109 instead of an array index error.
      return (Enum)getOrdinalVector().elementAt(ordinal);
    }
    catch (Exception ex) {
      throw new InvalidEnumException(109, ordinal);
    }
  }

  /**
   * Return the enum with the specified id. If there
   * are gaps in the ids, then override getIdHashtable().
   */
  public Enum valueOfId(int id)
  {
    // optimize for a hashtable
    IntHashtable t = getIdHashtable();
    if (t != null)
    {
      // When a hashtable is supplied, it is the only source, and an id missing from it fails
      // without falling back to the vector.
      Enum e = (Enum)t.get(id);
      if (e != null) return e;
      else throw new InvalidEnumException(110, id);
    }

    // without a hashtable the id is the ordinal
    try
    {
      // Without a hashtable, the id is used directly as the vector index. This relies on the
      // constructor's id == ordinal rule.
      return (Enum)getOrdinalVector().elementAt(id);
    }
    catch (Exception ex)
    {
      throw new InvalidEnumException(110, id);
    }
  }

  /**
   * Return the enum with the tag which matches. For faster
   * lookups, override getTagHashtable().
   */
  public Enum valueOfTag(String tag)
  {
    // optimize for a hashtable
    Hashtable t = getTagHashtable();
    if (t != null)
    {
      Enum e = (Enum)t.get(tag);
      if (e != null) return e;
      else throw new InvalidEnumException(111, tag);
    }

    Vector v = getOrdinalVector();
    // Linear scan in ordinal order, so if two elements share a tag, the lower ordinal wins.
    for(int i=0; i<v.size(); ++i)
    {
      Enum e = (Enum)v.elementAt(i);
      if (e.getTag().equals(tag)) return e;
    }
    throw new InvalidEnumException(111, tag);
  }

  /**
   * Convenience to return an array of this enum values.
   */
  public final Enum[] toArray()
  {
    Vector v = getOrdinalVector();
    Enum[] a = new Enum[v.size()];
    v.copyInto(a);
    return a;
  }

  /**
   * Convenience for <code>getOrdinalVector().size()</code>.
   */
  public final int size() { return getOrdinalVector().size(); }

  /**
   * Convenience for <code>(Enum)getOrdinalVector().firstElement()</code>.
   */
  public final Enum first() { return (Enum)getOrdinalVector().firstElement(); }

  /**
   * Convenience for <code>(Enum)getOrdinalVector().lastElement()</code>.
   */
  public final Enum last() { return (Enum)getOrdinalVector().lastElement(); }

  /**
   * Return an instance of an enumeration to cycle through
   * all the values of this enum.
   */
  public final Enumeration elements()
  {
    return new Enumeration()
    {
      // Iteration starts at first() and ends when next() returns null after the last element. An
      // empty ordinal vector makes first() throw.
      private Enum current = first();

      { init(Enum.this); }

      public final boolean hasMoreElements() { return current != null; }

      public final Object nextElement()
      {
        Enum x = current;
        current = x.next();
        return x;
      }

      public void init(Enum root) {}
    };
  }

  /**
   * Return the value before this one or null if we are the first value.
   */
  public final Enum prev()
  {
    if (ordinal == 0) return null;
    else return (Enum)getOrdinalVector().elementAt(ordinal-1);
  }

  /**
   * Return the value after this one or null if we are the last value.
   */
  public final Enum next()
  {
    // Compares against the vector's current size, so during construction a later-added element
    // changes what counts as last.
    if (ordinal == getOrdinalVector().size()-1) return null;
    else return (Enum)getOrdinalVector().elementAt(ordinal+1);
  }

  ////////////////////////////////////////////////////////////////
  // Protected Constructor
  ////////////////////////////////////////////////////////////////

  /**
   * Construct the enum element and add it to the vector and hashtables.
   */
  protected Enum(int id, String tag)
  {
    // add this instance to the vector
    getOrdinalVector().addElement(this);

    // assign id and tag
    this.id  = id;
    this.tag = tag;

    // add to id hashtable
    IntHashtable idt = getIdHashtable();
    if (idt != null)
    {
      idt.put(id, this);
    }
    else
    {
      // check that id == ordinal
      if (id != ordinal)
      {
        String msg = "Ordinal(" + getOrdinal() + ") != id(" + id + ")";
        Sys.alert(new Alert(4, getClass(), msg, new IllegalStateException()));
      }
    }

    // add to tag hashtable
    Hashtable t = getTagHashtable();
    // The tag is put into the hashtable with put, so a duplicate tag replaces the earlier element
    // in lookups.
    if (t != null) t.put(tag, this);
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  // taken before the constructor adds this instance to the vector
  public final int ordinal = getOrdinalVector().size();
  public final int id;
  public final String tag;

}
