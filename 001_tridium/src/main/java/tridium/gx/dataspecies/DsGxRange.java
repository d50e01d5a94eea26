package tridium.gx.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.TRuntimeException;
import tridium.foundation.dataspecies.DsColor;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsUrl;

/**
 * DsGxRange models a range dataspecies.  An instance of this
 * dataspecies is associated with a single discreet range.
 */
public final class DsGxRange extends DataSpecies
{
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Get the low property.  The default is Float.NaN.
   * The value of this attribute is used to govern the lower
   * bound of the range.  When the low property is NaN
   * a lower bound will not be enforced, the resulting range
   * will be everything less than high.
   */
  public final float getLow()
  {
    return low;
  }

  /**
   * Set the low property.
   */
  public final void setLow(float v)
  {
    low = v;
  }

  /**
   * NaN means no lower bound, so a range with both bounds NaN contains every value.
   */
  private float low = Float.NaN;

  /**
   * Get the high property.  The default is Float.NaN.
   * The value of this attribute is used to govern the upper
   * bound of the range.  When the high property is NaN
   * an upper bound will not be enforced, the resulting range
   * will be everything greater than low.
   */
  public final float getHigh()
  {
    return high;
  }

  /**
   * Set the high property.
   */
  public final void setHigh(float v)
  {
    high = v;
  }

  private float high = Float.NaN;

  /**
   * Get the color property.
   * The value of this property is used to render a color band
   * for this range Object.
   */
  public final DsColor getColor()
  {
    return color;
  }

  /**
   * Set the color property.
   */
  public final void setColor(DsColor v)
  {
    color = v;
  }

  private DsColor color = new DsColor(0x7C000000);

  /**
   * Get the image property.  The default is an empty DsUrl.
   * This property is used to render the image file
   * for this range Object.
   */
  public final DsUrl getImage()
  {
    return image;
  }

  /**
   * Set the image property.
   */
  public final void setImage(DsUrl v)
  {
    image = v;
  }

  private DsUrl image = new DsUrl();


////////////////////////////////////////////////////////////////
// Range Operations
////////////////////////////////////////////////////////////////

  /**
   * Return true if the specified float is contained in
   * the range [low, high].  Note this is an inclusive check.
   */
  public final boolean contains(float x)
  {
    // A NaN x fails every comparison, so contains returns true for NaN whatever the bounds are.
    if (!Float.isNaN(low)  && x < low)  return false;
    if (!Float.isNaN(high) && x > high) return false;
    return true;
  }

  /**
   * Return true if the specified float is contained in
   * the range (low, high).  Note this is an exclusive check.
   */
  public final boolean containsExclusive(float x)
  {
    // With low=0 and high=10, the values 0 and 10 are excluded but 5 is contained.
    if (!Float.isNaN(low)  && x <= low)  return false;
    if (!Float.isNaN(high) && x >= high) return false;
    return true;
  }

  /**
   * Return true if this range and that range overlap.
   * An overlap is defined as one range fully or partial
   * containing the lower or upper bounds of the other.
   * Note that edges are exclusively checked.
   */
  public final boolean overlaps(DsGxRange that)
  {
    // A NaN bound is not a point, so it is only tested against the matching NaN bound of the other
    // range; two ranges open on the same side always overlap.
    if (Float.isNaN(that.low) ? Float.isNaN(this.low) : containsExclusive(that.low)) return true;
    if (Float.isNaN(that.high) ? Float.isNaN(this.high) : containsExclusive(that.high)) return true;
    if (!Float.isNaN(this.low) && that.containsExclusive(this.low)) return true;
    if (!Float.isNaN(this.high) && that.containsExclusive(this.high)) return true;
    return false;
  }

  /**
   * Throw a TRuntimeException if this range overlaps
   * the specified range.
   */
  public final void checkOverlap(DsGxRange that)
  {
    if (overlaps(that))
    {
      String msg = rangeToString() + " & " + that.rangeToString();
      // Error code 1501; the message names both ranges in the form [low,high].
      throw new TRuntimeException(1501, msg);
    }
  }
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
    return 105;
  }

  /**
   * Two instances are equal if low, high, color and image match.
   */
  public final boolean equals(Object obj)
  {
    if (!(obj instanceof DsGxRange))
    {
      return false;
    }

    DsGxRange that = (DsGxRange)obj;

    // Bounds are compared with DsFloat.areFloatsEqual rather than ==, which would never match NaN.
    return
      DsFloat.areFloatsEqual(this.low, that.low) &&
      DsFloat.areFloatsEqual(this.high, that.high) &&
      this.color.equals(that.color) &&
      this.image.equals(that.image);
  }

  /**
   * Return a copy of this object.
   */
  public final Object clone()
  {
    DsGxRange that = new DsGxRange();
    that.copyFrom(this);
    return that;
  }

  /**
   * Used for clone.
   */
  public final void copyFrom(Object o)
  {
    DsGxRange that = (DsGxRange)o;
    this.low = that.low;
    this.high = that.high;
    // Copies into the existing objects, so the clone shares no mutable color or image with the
    // source.
    this.color.copyFrom(that.color);
    this.image.copyFrom(that.image);
  }

  /**
   * Get a UI String for this DataSpecies.
   */
  public final String toString(FacetValues fv)
  {
    StringBuffer s = new StringBuffer();
    s.append("[low=");
    s.append(low);
    s.append(";high=");
    s.append(high);
    s.append(";color=");
    s.append(color);
    s.append(";image=");
    s.append(image);
    s.append("]");
    return s.toString();
  }

  /**
   * Return a text representation of just the range
   */
  public final String rangeToString()
  {
    StringBuffer s = new StringBuffer();
    s.append('[');
    s.append(low);
    s.append(',');
    s.append(high);
    s.append(']');
    return s.toString();
  }

  /**
   * Serialization
   */
  public final void writeExternal(ObjectOutput out)
    throws IOException
  {
    // The order is low, high, color, image; readExternal must read them in the same order.
    out.writeFloat(low);
    out.writeFloat(high);
    color.writeExternal(out);
    image.writeExternal(out);
  }

  /**
   * Serialization
   */
  public final void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    low = in.readFloat();
    high = in.readFloat();
    // Fresh objects are created so that reading never mutates color or image objects shared with
    // other instances.
    this.color = new DsColor();
    this.color.readExternal(in);
    this.image = new DsUrl();
    this.image.readExternal(in);
  }

////////////////////////////////////////////////////////////////
// DsGxRange
////////////////////////////////////////////////////////////////

  /**
   * Construct with low, high, color, and image.
   */
  public DsGxRange(float low, float high, DsColor color, DsUrl image)
  {
    this.low = low;
    this.high = high;
    // Stores references without copying, so the caller and this range share color and image.
    this.color = color;
    this.image = image;
  }

  /**
   * Default constructor
   */
  public DsGxRange()
  {
  }

  protected static final DataSpeciesInfo info =
    new DataSpeciesInfo(DsGxRange.rangeClass != null ?
      DsGxRange.rangeClass : (DsGxRange.rangeClass = classForName("tridium.gx.dataspecies.DsGxRange")));
  private static Class rangeClass;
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
    // Field codes for the float (7), color (29) and url (64) properties are as used in
    // DsGxInteger.
    info.add("low" , 7 ,  0);
    info.add("high" , 7 , 0);
    info.add("color" , 29, 0);
    info.add("image" , 64 , 0);
  }

}
