package tridium.foundation;

import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.tags.DsBooleanEnumTags;
import tridium.foundation.tags.DsIntegerEnumTags;
import tridium.foundation.tags.DsTags;

/**
 * ElementFacets is used to contain and access the facet information of
 * the elements in a Engineering Object
 */
public class ElementFacets
  implements Cloneable, ErrorCodes
{

  /**
   * Returns an element's tags.
   */
  public DsTags getTags() { return tags; }

  /**
   * Sets an element's tags.
   */
  public ElementFacets setTags(DsTags newTags)
  {
    tags = newTags;
    return this;
  }

  /**
   * Returns an element's tag for a boolean element.
   */
  public String toTag(boolean value)
  {
    try
    {
      // Any tags type other than DsBooleanEnumTags causes a ClassCastException, which ends up as
      // the "Bad enum" text.
      return ((tags != null) ? ((DsBooleanEnumTags)tags).format(value) : String.valueOf(value));
    }
    catch (Exception ignore)
    {
      return "Bad enum(" + value + ")";
    }
  }

  /**
   * Returns an element's tag for an int element.
   */
  public String toTag(int value)
  {
    try
    {
      return ((tags != null) ? ((DsIntegerEnumTags)tags).format(value) : String.valueOf(value));
    }
    catch (Exception ignore)
    {
      return "Bad enum(" + value + ")";
    }
  }

  /**
   * Returns an element's engineering units.
   */
  public EngUnitsEnum getEngUnits() { return engUnits; }

  /**
   * Sets an element's engineering units.
   */
  public ElementFacets setEngUnits(EngUnitsEnum units)
  {
    engUnits = units;
    return this;
  }

  /**
   * Appends the engineering units string of an element to a string.
   */
  public String appendEngUnitsString(String str)
  {
    // NO_UNITS is treated the same as no units at all, so nothing is appended.
    if ((engUnits == null) || (engUnits == EngUnitsEnum.NO_UNITS))
      return str;
    else
      return str + " " + engUnits.getTag();
  }

  /**
   * Appends the abbreviated engineering units string of an element to a string.
   */
  public String appendEngUnitsAbbrString(String str)
  {
    if ((engUnits == null) || (engUnits == EngUnitsEnum.NO_UNITS))
      return str;
    else
      return str + " " + engUnits.getAbbrTag();
  }

  /**
   * Returns an element's minimum value.
   */
  public float getMin() { return min; }

  /**
   * Returns an element's maximum value.
   */
  public float getMax() { return max; }

  /**
   * Sets an element's minimum value.
   */
  public ElementFacets setMin(float minimum)
  {
    min = minimum;
    return this;
  }

  /**
   * Sets an element's maximum value.
   */
  public ElementFacets setMax(float maximum)
  {
    max = maximum;
    return this;
  }

  /**
   * returns true, if the value is within the min and max
   */
  public boolean isWithinMinAndMax(float value)
  {
    // A NaN bound means that side has no limit. Both NaN, which is the default, accepts every
    // value.
    if (!Float.isNaN(min) && value < min) return false;
    if (!Float.isNaN(max) && value > max) return false;
    return true;
  }

  /**
   * Ensures that an element's value is within it's min and max.
   */
  public void checkMinAndMax(String msg, float value)
    throws TIllegalArgumentException
  {
    if (!Float.isNaN(min) && value < min)
    {
      // Builds a message such as "-1.0 < (0.0 - 100.0)", showing the value against the whole
      // range.
      String minMax = value + " < (" + min + " - " + max + ")";
      Object[] args = new Object[]{ "\"" + msg + "\"", minMax };
      throw new TIllegalArgumentException(117, args);
    }
    if (!Float.isNaN(max) && value > max)
    {
      String minMax = value + " > (" + min + " - " + max + ")";
      Object[] args = new Object[]{ "\"" + msg + "\"", minMax };
      throw new TIllegalArgumentException(117, args);
    }
  }

  /**
   * Clones the element facets of an object.
   */
  public Object clone()
  {
    // Tags and engUnits are shared with the copy, not duplicated. Only the references and the two
    // floats are copied.
    ElementFacets facets = new ElementFacets();

    facets.tags     = tags;
    facets.engUnits = engUnits;
    facets.min      = min;
    facets.max      = max;

    return facets;
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private DsTags tags;
  private EngUnitsEnum engUnits;
  private float min = Float.NaN;
  private float max = Float.NaN;
}
