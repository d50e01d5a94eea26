package tridium.gx.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.util.ArrayUtil;

import java.util.ArrayList;

/**
 * This dataspecies is used to model a set 
 * of the gx integer dataspecies.  Each element
 * in the set is constrained to associate an integer
 * value with a color and image facet constant.
 */
public class DsGxIntegerSet extends DataSpecies
{
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Get the entire set of DsGxInteger dataspecies
   */
  public DsGxInteger[] getSet() { return set; }

  /**
   * Set the entire set of DsGxInteger dataspecies
   */
  public void setSet(DsGxInteger[] set) { this.set = set; }

  /**
   * Starts as an empty array rather than null, so lookup and serialization work before any set or
   * add.
   */
  private DsGxInteger[] set = new DsGxInteger[0];


////////////////////////////////////////////////////////////////
// Set Operations
////////////////////////////////////////////////////////////////

  /**
   * Lookup an integer in the integer set.  If successful return the 
   * associated DsGxInteger dataspecies.  Otherwise return null.
   */
  public DsGxInteger lookup(int value)
  {
    // A linear scan that returns the first match, so with duplicate values only the earliest
    // element is found.
    for (int i=0; i<set.length; ++i)
    {
      if (set[i].getValue() == value)
      {
        return set[i];
      }
    }

    return null;
  }

  /**
   * Insert an element, keeping the set ordered by value.
   */
  public void add(DsGxInteger that)
  {
    // build new array from both
    DsGxInteger[] newSet = new DsGxInteger[set.length+1];
    // Insertion goes before the first element with a strictly greater value, so equal values keep
    // their insertion order. Inserting 5 into {3,5,8} gives {3,5,5new,8}.
    int j = 0;
    boolean inserted = false;
    for(int i=0; i<set.length; ++i)
    {
      // Ordering holds only when the current set is already sorted; setSet and readExternal do not
      // sort.
      if (!inserted && set[i].getValue() > that.getValue())
      {
        newSet[j++] = that;
        inserted = true;
      }
      newSet[j++] = set[i];
    }
    // No larger element exists, so the new element is appended at the last slot.
    if (!inserted) newSet[set.length] = that;
    set = newSet;
  }

  /**
   * Remove the element at the specified index.
   */
  public void remove(int index)
  {
    // On an empty set this throws NegativeArraySizeException before the index is checked.
    DsGxInteger[] newSet = new DsGxInteger[set.length-1];
    set = (DsGxInteger[])ArrayUtil.remove(set, newSet, index);
  }

////////////////////////////////////////////////////////////////
// DataSpecies
////////////////////////////////////////////////////////////////

  /**
   * Get the descriptor for this object reference.
   */
  public DataSpeciesInfo getInfo()
  {
    return info;
  }

  /**
   * Get the data type code.
   */
  public int getTypeCode()
  {
    return 108;
  }

  /**
   * Clone the current instance and return the copy.
   *
   * @return Clone of the current data species instance.
   *
   */
  public Object clone()
  {
    DsGxIntegerSet that = new DsGxIntegerSet();
    that.copyFrom(this);
    return that;
  }

  /**
   * Copies the contents of the specified object to the current instance.
   *
   * @param o Object to be copied to the current data species instance.
   *
   */
  public void copyFrom(Object o)
  {
    DsGxIntegerSet that = (DsGxIntegerSet)o;
    // Deep copy: each element is cloned so the two sets share no elements.
    this.set = new DsGxInteger[that.set.length];
    for (int i=0; i<set.length; ++i)
      this.set[i] = (DsGxInteger)that.set[i].clone();
  }

  /**
   * Two instances are deemed equal iff their set's match.
   */
  public boolean equals(Object obj)
  {
    // type check
    if (!(obj instanceof DsGxIntegerSet)) return false;

    // check lengths
    DsGxIntegerSet that = (DsGxIntegerSet)obj;
    // Comparison is order-sensitive, so the same elements in a different order are not equal.
    if (this.set.length != that.set.length) return false;

    // check all entries
    for (int i=0; i<set.length; ++i)
      if (!this.set[i].equals(that.set[i])) return false;

    return true;
  }

  /**
   * Return a text representation for this data species value.
   *
   * @param fv Facet values for property associated with this data species.
   *
   * @return Text represenation for this data species.
   *
   */
  public String toString(FacetValues fv)
  {
    StringBuffer buf = new StringBuffer();
    buf.append('{');

    for (int i=0; i<set.length; ++i)
      buf.append(set[i]);

    buf.append('}');
    return buf.toString();
  }

  /**
   * This is always a gx specific set
   */
  public String getEditorClassName()
  {
    return "tridium.ui.editors.DsGxIntegerSetEditor";
  }

  /**
   * External serialization deferred to the elements
   */
  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    // Writes a count prefix followed by the elements in array order; readExternal expects exactly
    // this layout.
    out.writeInt(set.length);
    for (int i=0; i<set.length; ++i)
      set[i].writeExternal(out);
  }

  /**
   * External serialization deferred to the elements
   */
  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    int count = in.readInt();
    // A negative count is rejected before any element is read.
    if (count < 0) throw new IOException("Invalid set size: " + count);
    ArrayList list = new ArrayList();
    for (int i=0; i<count; ++i)
    {
      DsGxInteger element = new DsGxInteger();
      element.readExternal(in);
      list.add(element);
    }
    // The element order from the stream is kept as it is and is not re-sorted by value.
    set = (DsGxInteger[])list.toArray(new DsGxInteger[list.size()]);
  }

////////////////////////////////////////////////////////////////
// DsGxIntegerSet
////////////////////////////////////////////////////////////////

  public DsGxIntegerSet()
  {
  }


  protected static final DataSpeciesInfo info =
    new DataSpeciesInfo(DsGxIntegerSet.integerSetClass != null ?
      DsGxIntegerSet.integerSetClass : (DsGxIntegerSet.integerSetClass = classForName("tridium.gx.dataspecies.DsGxIntegerSet")));

  private static Class integerSetClass;

  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

////////////////////////////////////////////////////////////////
// Initialization
////////////////////////////////////////////////////////////////

  static
  {
    info.setProgramAccessible(false);
    // Declares the set property as an array (64) of element type 107, which matches
    // DsGxInteger.getTypeCode.
    info.add("set" , 107 , 64);
  }

}
