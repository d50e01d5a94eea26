package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.enum_.ControlPriorityEnum;

/**
 * DsIntegerPriority is a DsPriorityValue that specifies int as its
 * primitive value.
 */
public
  class DsIntegerPriority
  extends DsPriorityValue
  implements DsIntegerSource
{
  ////////////////////////////////////////////////////////////////////////
  //  Methods
  ////////////////////////////////////////////////////////////////////////

  public int getInt()
  {
    return value;
  }

  public void setInt(int value)
  {
    // Setting a value always marks the level as not null, so a value becomes active at its level.
    setLevelNull(false);
    this.value = value;
  }

  /**
   * Get the value for the value property.
   *
   * @return the value for the value property.
   */
  public int getValue()
  {
    return value;
  }

  /**
   * Set the value for the value property.
   *
   * @param value the value for the value property.
   */
  public void setValue(int value)
  {
    this.setInt(value);
  }

  public int getTypeCode()
  {
    return 48;
  }

  public Object clone()
  {
    return new DsIntegerPriority(getLevel(), value, isLevelNull());
  }

  /**
   * Indicate whether this DsIntegerPriority instance is equal to another object.
   * To be equal, the level and the level-null state must be the same; the
   * value is only compared when the level is not null.
   *
   * @param that the object being compared to this.
   * @return true if the levels and value for both instances match.
   */
  public boolean equals(Object that)
  {
    if (that instanceof DsIntegerPriority)
    {
      DsIntegerPriority thatValue = (DsIntegerPriority)that;

      // The value counts only when this level is not null; two null-level instances at the same
      // level are equal whatever their values.
      if ((!isLevelNull() && thatValue.value != value))
      {
        return false;
      }

      return ((thatValue.getLevel() == this.getLevel()) && (thatValue.isLevelNull() == isLevelNull()));
    }

    return false;
  }

  /**
   * Copy the value and the level from another DsIntegerPriority
   * instance.
   *
   * @param that the DsIntegerPriority instance from which we want to copy values.
   */
  public void copyFrom(Object that)
  {
    if (that instanceof DsIntegerPriority)
    {
      DsIntegerPriority thatIntegerPriority = (DsIntegerPriority)that;
      setLevel(thatIntegerPriority.getLevel());
      setLevelNull(thatIntegerPriority.isLevelNull());
      // Assigns the field directly so a null level copied from the source stays null; setInt would
      // clear it.
      value = thatIntegerPriority.value;
    }
    else
    {
      // Taking a value from any other integer source goes through setInt, so the level becomes
      // non-null.
      setInt(((DsIntegerSource)that).getInt());
    }
  }

  public String toString(FacetValues facets)
  {
    if (facets != null)
    {
      return toString(facets, facets.toTag(value));
    }
    else
    {
      return toString(facets, String.valueOf(value));
    }
  }


////////////////////////////////////////////////////////////////////////
//  Serialization
////////////////////////////////////////////////////////////////////////

  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    super.writeExternal(out);
    out.writeInt(value);
  }

  public void readExternal(ObjectInput in)
    throws IOException
  {
    super.readExternal(in);
    // The base priority fields are read first, in the same order writeExternal writes them.
    value = in.readInt();
  }

////////////////////////////////////////////////////////////////
// Reflection
////////////////////////////////////////////////////////////////

  public DataSpeciesInfo getInfo()
  {
    return info;
  }

 static Class loadClass(String name)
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

 private static Class integerPriorityClass;
 protected static final DataSpeciesInfo info = new DataSpeciesInfo(integerPriorityClass != null ? integerPriorityClass : (integerPriorityClass = loadClass("tridium.foundation.dataspecies.DsIntegerPriority")));

 static
 {
   info.add("value", 5, 0);
   info.add("auto", 1, 0);
   info.add("priority", 19, 0, 4);
 }
  ////////////////////////////////////////////////////////////////////////
  //  Constructors
  ////////////////////////////////////////////////////////////////////////

  public DsIntegerPriority()
  {
    value = 0;
  }

  /**
   * Create a fully-specified DsIntegerPriority.
   *
   * @param level the prioritization level to use.
   * @param value the value to specify.
   * @param nullLevel whether the level is to be considered null.
   */
  public DsIntegerPriority(int level, int value, boolean nullLevel)
  {
    super(level, nullLevel);
    this.value = value;
  }

  /**
   * Create a DsIntegerPriority specifying a level and a value.
   *
   * @param level the prioritization level.
   * @param value the value.
   * @param nullLevel whether the level is to be considered null.
   */
  public DsIntegerPriority(ControlPriorityEnum level, int value, boolean nullLevel)
  {
    this(level.id, value, nullLevel);
  }

  /**
   * Instantiates a DsIntegerPriority with a prioritization level, but
   * does not set a value (value = 0).  The level is marked as null.
   *
   * @param level the prioritization level.
   */
  public DsIntegerPriority(int level)
  {
    // Only the level is given, so it is marked null and the zero value is not active.
    super(level, true); // level always null
    value = 0;
  }

  /**
   * Instantiates a DsIntegerPriority with a prioritization level enum, but
   * does not set a value (value = 0).  The level is marked as null.
   *
   * @param level the prioritization level.
   * @see #DsIntegerPriority(int)
   */
  public DsIntegerPriority(ControlPriorityEnum level)
  {
    this(level.id);
  }

////////////////////////////////////////////////////////////////////////
//  Attributes
////////////////////////////////////////////////////////////////////////

  private int value;
}
