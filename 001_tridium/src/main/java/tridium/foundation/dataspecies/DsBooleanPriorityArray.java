/*
 * Stores a boolean priority array as two int bitmasks: bit n of slots is the value at level n,
 * with level 0 as the default, and the inherited nullSlots mask marks which levels are empty. The
 * inherited priority logic reaches the bits through the protected slot hooks here, and getBoolean
 * reports the bit at the active level the superclass picks. copyFrom, equals and serialization all
 * carry both masks together.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.TRuntimeException;

public class DsBooleanPriorityArray
  extends tridium.foundation.dataspecies.DsPriorityArray
  implements tridium.foundation.dataspecies.DsBooleanSource
{

  /**
   * Tests bit slot of the packed mask; with slots 0b0101, slot 2 gives true and slot 1 false.
   * Levels 0 to 16 use bits 0 to 16, well inside an int.
   */
  private final boolean isSlotBitSet(int slot) { return (slots & (1<<slot))!=0; }

  /**
   * Sets or clears one bit and returns the XOR of the old and new masks, which is nonzero only if
   * the bit flipped: with slots 0b0100, clearing slot 2 returns 4, and clearing it again returns
   * 0.
   */
  private final int setSlotBit(int slot, boolean value)
  {
    int mask = 1<<slot;
    int old = slots;
    if (value)
      slots = slots | mask;
    else
      slots = slots & ~mask;
    int changed = old ^ slots;
    return changed;
  }

  /**
   * Casts out to DsBooleanPriority, so any other DsPriorityValue throws ClassCastException.
   */
  protected void getSlotValue(int slot, tridium.foundation.dataspecies.DsPriorityValue out)
    { ((DsBooleanPriority)out).setBoolean(isSlotBitSet(slot)); }

  protected int setSlotValue(int slot, tridium.foundation.dataspecies.DsPriorityValue in)
    { return setSlotBit(slot, ((DsBooleanPriority)in).getBoolean()); }

  /**
   * The default lives in bit 0, below the numbered slots; the argument must be a DsBoolean.
   */
  protected int setDefaultSlotValue(tridium.foundation.DataSpecies defaultSlot)
    { return setSlotBit(0, ((DsBoolean)defaultSlot).getBoolean()); }

  protected String slotValueToString(int slot, tridium.foundation.FacetValues facets)
  {
    boolean value = isSlotBitSet(slot);
    return (facets != null) ? facets.toTag(value) : ""+value;
  }

  public boolean getBoolean()
    { return isSlotBitSet(getActiveLevel()); }

  /**
   * The combined value is derived from the levels, so setting it directly is refused with an
   * exception; write a level instead.
   */
  public void setBoolean(boolean value)
    { throw new TRuntimeException(100); }

  public final boolean getBooleanSlot(int slot)
    { return isSlotBitSet(slot); }

  public final void setBooleanSlot(int slot, boolean value)
  {
    // Marks the level as non-null before writing its bit, so equals starts comparing this level;
    // the change mask from setSlotBit is dropped here, whereas setSlotValue returns it.
    setLevelNull(slot, false);
    setSlotBit(slot, value);
  }

  /**
   * Each getter builds a new DsBooleanPriority from the level number, its bit and its null flag,
   * so editing the returned object does not change this array; for level 1 set and not null it
   * holds (1, true, false).
   */
  public DsBooleanPriority getSlot1()
    { return new DsBooleanPriority(1, getBooleanSlot(1), isLevelNull(1)); }

  public DsBooleanPriority getSlot2()
    { return new DsBooleanPriority(2, getBooleanSlot(2), isLevelNull(2)); }

  public DsBooleanPriority getSlot3()
    { return new DsBooleanPriority(3, getBooleanSlot(3), isLevelNull(3)); }

  public DsBooleanPriority getSlot4()
    { return new DsBooleanPriority(4, getBooleanSlot(4), isLevelNull(4)); }

  public DsBooleanPriority getSlot5()
    { return new DsBooleanPriority(5, getBooleanSlot(5), isLevelNull(5)); }

  public DsBooleanPriority getSlot6()
    { return new DsBooleanPriority(6, getBooleanSlot(6), isLevelNull(6)); }

  public DsBooleanPriority getSlot7()
    { return new DsBooleanPriority(7, getBooleanSlot(7), isLevelNull(7)); }

  public DsBooleanPriority getSlot8()
    { return new DsBooleanPriority(8, getBooleanSlot(8), isLevelNull(8)); }

  public DsBooleanPriority getSlot9()
    { return new DsBooleanPriority(9, getBooleanSlot(9), isLevelNull(9)); }

  public DsBooleanPriority getSlot10()
    { return new DsBooleanPriority(10, getBooleanSlot(10), isLevelNull(10)); }

  public DsBooleanPriority getSlot11()
    { return new DsBooleanPriority(11, getBooleanSlot(11), isLevelNull(11)); }

  public DsBooleanPriority getSlot12()
    { return new DsBooleanPriority(12, getBooleanSlot(12), isLevelNull(12)); }

  public DsBooleanPriority getSlot13()
    { return new DsBooleanPriority(13, getBooleanSlot(13), isLevelNull(13)); }

  public DsBooleanPriority getSlot14()
    { return new DsBooleanPriority(14, getBooleanSlot(14), isLevelNull(14)); }

  public DsBooleanPriority getSlot15()
    { return new DsBooleanPriority(15, getBooleanSlot(15), isLevelNull(15)); }

  public DsBooleanPriority getSlot16()
    { return new DsBooleanPriority(16, getBooleanSlot(16), isLevelNull(16)); }

  /**
   * Each setter passes only val to the inherited setSlot; the number in the method name is not
   * forwarded, so the level written is whatever setSlot takes from val.
   */
  public void setSlot1(DsBooleanPriority val)
    { setSlot(val); }

  public void setSlot2(DsBooleanPriority val)
    { setSlot(val); }

  public void setSlot3(DsBooleanPriority val)
    { setSlot(val); }

  public void setSlot4(DsBooleanPriority val)
    { setSlot(val); }

  public void setSlot5(DsBooleanPriority val)
    { setSlot(val); }

  public void setSlot6(DsBooleanPriority val)
    { setSlot(val); }

  public void setSlot7(DsBooleanPriority val)
    { setSlot(val); }

  public void setSlot8(DsBooleanPriority val)
    { setSlot(val); }

  public void setSlot9(DsBooleanPriority val)
    { setSlot(val); }

  public void setSlot10(DsBooleanPriority val)
    { setSlot(val); }

  public void setSlot11(DsBooleanPriority val)
    { setSlot(val); }

  public void setSlot12(DsBooleanPriority val)
    { setSlot(val); }

  public void setSlot13(DsBooleanPriority val)
    { setSlot(val); }

  public void setSlot14(DsBooleanPriority val)
    { setSlot(val); }

  public void setSlot15(DsBooleanPriority val)
    { setSlot(val); }

  public void setSlot16(DsBooleanPriority val)
    { setSlot(val); }

////////////////////////////////////////////////////////////////
// DataSpecies methods
////////////////////////////////////////////////////////////////

  public int getTypeCode()
    { return 25; }

  /**
   * 24 is the type code each slot property is registered with in the static block below.
   */
  public boolean linksToInternally(DataSpecies slotValue)
    { return slotValue.getTypeCode() == 24; }

  public Object clone()
    { return new DsBooleanPriorityArray(this); }

  /**
   * Requires identical null masks, then compares bits only for levels 0 to 16 that are not null;
   * two arrays both null at level 3 but with different bit 3 are still equal.
   */
  public boolean equals(Object o)
  {
    if (o instanceof DsBooleanPriorityArray)
    {
      DsBooleanPriorityArray other = (DsBooleanPriorityArray)o;
      if (nullSlots!=other.nullSlots) return false;
      for(int i=0; i<17; i++)
        if (!isLevelNull(i) && isSlotBitSet(i)!=other.isSlotBitSet(i)) return false;
      return true;
    }
    else
      return false;
  }

  /**
   * Copies both masks; any argument that is not a DsBooleanPriorityArray throws
   * ClassCastException.
   */
  public void copyFrom(Object o)
  {
    DsBooleanPriorityArray other = (DsBooleanPriorityArray)o;
    this.nullSlots = other.nullSlots;
    this.slots = other.slots;
  }

////////////////////////////////////////////////////////////////
// Externalizable methods
////////////////////////////////////////////////////////////////

  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    // The null mask goes out before the value bits, and readExternal must read them in the same
    // order.
    out.writeInt(nullSlots);
    out.writeInt(slots);
  }

  public void readExternal(ObjectInput in)
    throws IOException
  {
    nullSlots = in.readInt();
    slots = in.readInt();
  }

////////////////////////////////////////////////////////////////
// Reflective methods
////////////////////////////////////////////////////////////////

  public int rrGetObjectCount()
    { return 1; }

  public tridium.foundation.DataSpeciesInfo getInfo()
    { return info; }

  /**
   * Turns a missing class into NoClassDefFoundError, an unchecked Error, so it can run inside a
   * static field initializer.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException cnfe)
    {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

  /**
   * Runs before the static block; the class field is still null here, so loadClass resolves this
   * class by name and caches it, and because that field has no initializer the cached value stays.
   */
  protected static final DataSpeciesInfo info =
    new DataSpeciesInfo(DsBooleanPriorityArray.dsBooleanPriorityArrayClass != null ?
    DsBooleanPriorityArray.dsBooleanPriorityArrayClass :
    (DsBooleanPriorityArray.dsBooleanPriorityArrayClass = loadClass("tridium.foundation.dataspecies.DsBooleanPriorityArray")));

  private static Class dsBooleanPriorityArrayClass;

  static
  {
    // Hides the type from program access and registers sixteen slot properties, slot1 to slot16,
    // each with type code 24; the default level 0 gets no property.
    info.setProgramAccessible(false);
    info.add("slot1", 24, 0);
    info.add("slot2", 24, 0);
    info.add("slot3", 24, 0);
    info.add("slot4", 24, 0);
    info.add("slot5", 24, 0);
    info.add("slot6", 24, 0);
    info.add("slot7", 24, 0);
    info.add("slot8", 24, 0);
    info.add("slot9", 24, 0);
    info.add("slot10", 24, 0);
    info.add("slot11", 24, 0);
    info.add("slot12", 24, 0);
    info.add("slot13", 24, 0);
    info.add("slot14", 24, 0);
    info.add("slot15", 24, 0);
    info.add("slot16", 24, 0);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private int slots = 0;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public DsBooleanPriorityArray() {}

  /**
   * Copies the inherited state through the superclass constructor, then the value bits; clone uses
   * this.
   */
  protected DsBooleanPriorityArray(DsBooleanPriorityArray other)
  {
    super(other);
    this.slots = other.slots;
  }

}
