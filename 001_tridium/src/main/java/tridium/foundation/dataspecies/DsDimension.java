package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

/**
 * DsDimension holds an integer width and height.
 */
public final class DsDimension extends DataSpecies
{
  /**
   * Get the width.
   */
  public final int getWidth()
  {
    return width;
  }

  /**
   * Set the width.
   */
  public final void setWidth(int x)
  {
    width = x;
  }

  /**
   * Get the height.
   */
  public final int getHeight()
  {
    return height;
  }

  /**
   * Set the height.
   */
  public final void setHeight(int y)
  {
    height = y;
  }
  
/*-----------------------------------------------------------------------
 * DataSpecies
 *-----------------------------------------------------------------------*/
  public final int getTypeCode() { return 34; }

  /**
   * Tests for value equivalence.
   */
  public final boolean equals(Object obj)
  {
    // Equal only to another DsDimension with the same width and height.
    if (obj instanceof DsDimension)
      return ((DsDimension)obj).width == width && ((DsDimension)obj).height == height;
    else
      return false;
  }

  /**
   * Returns a copy of this, making a shallow copy of any object members.
   */
  public final Object clone() { return new DsDimension(this); }

  /**
   * Copies all attribute data, shallow cloning any objects,
   * from the given component.
   *
   * @param obj a component to copy
   */
  public final void copyFrom(Object obj)
  {
    final DsDimension that = (DsDimension)obj;
    this.width  = that.width;
    this.height = that.height;
  }

  /**
   * Two ints separated by a comma. 
   */
  public final String toString(FacetValues ignore)
  {
    // Written as "width,height", for example "640,480".
    return new StringBuffer().append(width).append(",").append(height).toString();
  }

  public final String getEditorClassName() { return "tridium.ui.editors.DsDimensionEditor"; }

  /**
   * DsDimension must encode two integers.
   */
  public final void writeExternal(ObjectOutput output) throws IOException
  {
    // The order width then height must match readExternal.
    output.writeInt(width);
    output.writeInt(height);
  }

  /**
   * Deserialize from the given input.
   */
  public final void readExternal(ObjectInput input) throws IOException
  {
    width = input.readInt();
    height = input.readInt();
  }

  public final DataSpeciesInfo getInfo() { return info; }

  /////////////////////////////////////////////////////////////////
  // Fields and constructors
  /////////////////////////////////////////////////////////////////
  public int width;
  public int height;

  public DsDimension() {}

  /**
   * Construct with initial values.
   */
  public DsDimension(int width, int height)
  {
    this.width = width;
    this.height = height;
  }

  /**
   * Copy constructor.
   */
  public DsDimension(DsDimension that)
  {
    this.width = that.width;
    this.height = that.height;
  }

/////////////////////////////////////////////////////////////////
// Static
/////////////////////////////////////////////////////////////////

  static private Class dsDimensionClass;    

  /**
   * The class is looked up by name so that info exists before the static block adds the fields.
   */
  protected static final DataSpeciesInfo info = new DataSpeciesInfo(dsDimensionClass != null ? dsDimensionClass : (dsDimensionClass = classForName("tridium.foundation.dataspecies.DsDimension")));

  // Class Initialization
  static
  {
    info.add("width", 5, 2);
    info.add("height", 5, 2);
  }
  
  static Class classForName(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
