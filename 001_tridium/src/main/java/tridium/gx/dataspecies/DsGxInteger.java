package tridium.gx.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.dataspecies.DsColor;
import tridium.foundation.dataspecies.DsUrl;

/**
 * Associates one integer value with a color and an image. Instances are the elements of
 * DsGxIntegerSet.
 */
public final class DsGxInteger extends DataSpecies
{
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Get the value property.  The default is 0.
   */
  public final int getValue()
  {
    return value;
  }

  /**
   * Set the value property.
   */
  public final void setValue(int value)
  {
    this.value = value;
  }

  private int value = 0;

  /**
   * Get the color property.
   * The value of this property is used to render a color band
   * for this integer Object. 
   */
  public final DsColor getColor()
  {
    return color;
  }

  /**
   * Set the color property.
   */
  public final void setColor(DsColor color)
  {
    this.color = color;
  }

  /**
   * Replaced with a new object on readExternal; copyFrom writes into the existing object instead.
   */
  private DsColor color = new DsColor(0x7C000000);

  /**
   * Get the image property.  The default is an empty DsUrl.
   * This property is used to render the image file
   * for this integer Object.
   */
  public final DsUrl getImage()
  {
    return image;
  }

  /**
   * Set the image property.
   */
  public final void setImage(DsUrl image)
  {
    this.image = image;
  }

  private DsUrl image = new DsUrl();

////////////////////////////////////////////////////////////////
// DataSpecies
////////////////////////////////////////////////////////////////

  /**
   * Get the descriptor for this object reference.
   */
  public final DataSpeciesInfo getInfo()
  {
    return info;
  }

  /**
   * Get the data type code.
   */
  public final int getTypeCode()
  {
    return 107;
  }

  /**
   * Two instances are equal if value, color and image match.
   */
  public final boolean equals(Object obj)
  {
    if (!(obj instanceof DsGxInteger)) 
    {
      return false;
    }

    DsGxInteger that = (DsGxInteger)obj;

    // Throws NullPointerException if color or image was set to null through the setter or the
    // constructor.
    return
      this.value == that.value &&
      this.color.equals(that.color) &&
      this.image.equals(that.image);
  }

  /**
   * Return a copy of this object.
   */
  public final Object clone()
  {
    DsGxInteger that = new DsGxInteger();
    that.copyFrom(this);
    return that;
  }

  /**
   * Used for clone.
   */
  public final void copyFrom(Object o)
  {
    DsGxInteger that = (DsGxInteger)o;
    this.value = that.value;
    // Copies into this instance's own color and image objects, so the clone shares no mutable
    // state with the source.
    this.color.copyFrom(that.color);
    this.image.copyFrom(that.image);
  }

  /**
   * Get a UI String for this DataSpecies.
   */
  public final String toString(FacetValues fv)
  {
    StringBuffer s = new StringBuffer();
    s.append("[value=");
    s.append(value);
    s.append(";color=");
    s.append(color);
    s.append(";image=");
    s.append(image);
    s.append("]");
    return s.toString();
  }

  /**
   * Serialization
   */
  public final void writeExternal(ObjectOutput out)
    throws IOException
  {
    // Field order here must match readExternal: the value, then the color, then the image.
    out.writeInt(value);
    color.writeExternal(out);
    image.writeExternal(out);
  }

  /**
   * Serialization
   */
  public final void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    this.value = in.readInt();
    // Fresh objects are created so that a stream read never mutates color or image objects shared
    // with other instances.
    this.color = new DsColor();
    this.color.readExternal(in);
    this.image = new DsUrl();
    this.image.readExternal(in);
  }

////////////////////////////////////////////////////////////////
// DsGxInteger
////////////////////////////////////////////////////////////////

  public DsGxInteger(int value, DsColor color, DsUrl image)
  {
    this.value = value;
    // Stores the given references without copying them, so the caller and this instance share
    // them.
    this.color = color;
    this.image = image;
  }

  public DsGxInteger()
  {
  }

  /**
   * The class is resolved by name and cached in integerClass.
   */
  protected static final DataSpeciesInfo info =
    new DataSpeciesInfo(DsGxInteger.integerClass != null ?
      DsGxInteger.integerClass : (DsGxInteger.integerClass = classForName("tridium.gx.dataspecies.DsGxInteger")));

  private static Class integerClass;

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
    // The property codes passed to info.add come from the DataSpecies framework.
    info.setProgramAccessible(false);
    info.add("value" , 5 , 0);
    info.add("color" , 29, 0);
    info.add("image" , 64 , 0);
  }

}
