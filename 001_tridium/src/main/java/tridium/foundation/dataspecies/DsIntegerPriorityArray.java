/*
 * Holds seventeen int values: the default at index 0 and priority levels 1 to 16. The current
 * integer is whatever level the inherited getActiveLevel picks. Null state for each level lives in
 * the inherited nullSlots field, so equality, copying and serialization all handle that field
 * together with the slots array. The superclass reaches the values through the protected
 * getSlotValue, setSlotValue and setDefaultSlotValue hooks. Property access goes through the
 * getSlotN and setSlotN pairs registered in the static info block. The resolved value can be read
 * as a DsIntegerSource but not written through setInt.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.TRuntimeException;

/**
 * Priority array of integer values, where slot 0 holds the default
 * value and slots 1 to 16 hold the priority levels.
 *
 */
public class DsIntegerPriorityArray 
    extends DsPriorityArray
    implements DsIntegerSource
{  
  /**
   * Fixed at 17 entries so the index equals the priority level. Every loop and arraycopy here uses
   * the literal 17, so the length must stay in step with them.
   */
  private int[] slots = new int[17];

  public DsIntegerPriorityArray()
  {
  }

  protected DsIntegerPriorityArray(DsIntegerPriorityArray source)
  {
    // The superclass copies its own state first. The values then go into this instance's own
    // array, so the two objects never share storage.
    super(source);
    System.arraycopy(source.slots, 0, slots, 0, 17);
  }

  /**
   * Fills a holder the caller supplies rather than returning a new object. The holder must be a
   * DsIntegerPriority or the cast throws ClassCastException.
   */
  protected void getSlotValue(int i, DsPriorityValue value)
  {
    ((DsIntegerPriority)value).setInt(slots[i]);
  }

  /**
   * Stores the level value and reports whether it changed: writing 5 over 5 returns 0, writing 7
   * over 5 returns 1. Null state is not touched here.
   */
  protected int setSlotValue(int i, DsPriorityValue value)
  {
    int oldValue = slots[i];
    int newValue = ((DsIntegerPriority)value).getInt();
    slots[i] = newValue;
    return oldValue != newValue ? 1 : 0;
  }

  /**
   * Same change test as setSlotValue, but for the default at index 0, with the value given as a
   * DsInteger.
   */
  protected int setDefaultSlotValue(DataSpecies value)
  {
    int oldValue = slots[0];
    int newValue = ((DsInteger)value).getInt();
    slots[0] = newValue;
    return oldValue != newValue ? 1 : 0;
  }

  protected String slotValueToString(int i, FacetValues fv)
  {
    int status = slots[i];
    // With facets the number is mapped to its tag; otherwise it is printed in decimal, so 3 gives
    // "3".
    return fv != null ? fv.toTag(status) : status + "";
  }

  public int getInt()
  {
    // The active level index from the superclass is used directly as the array index.
    return slots[getActiveLevel()];
  }

  public void setInt(int i)
  {
    // The resolved value comes from the levels, so a direct write through DsIntegerSource throws
    // instead of storing anything.
    throw new TRuntimeException(100);
  }

  public final int getIntSlot(int i)
  {
    return slots[i];
  }

  public final void setIntSlot(int i, int value)
  {
    // Clears the null flag before storing, so the written level can be chosen by getActiveLevel.
    // The index is not checked in this method.
    setLevelNull(i, false);
    slots[i] = value;
  }

  public DsIntegerPriority getSlot1()
  {
    // Each getter builds a fresh snapshot of level number, value and null flag. Changing the
    // returned object leaves this array as it is.
    return new DsIntegerPriority(1, slots[1], isLevelNull(1));
  }
  
  public DsIntegerPriority getSlot2()
  {
    return new DsIntegerPriority(2, slots[2], isLevelNull(2));
  }

  public DsIntegerPriority getSlot3()
  {
    return new DsIntegerPriority(3, slots[3], isLevelNull(3));
  }
  
  public DsIntegerPriority getSlot4()
  {
    return new DsIntegerPriority(4, slots[4], isLevelNull(4));
  }
  
  public DsIntegerPriority getSlot5()
  {
    return new DsIntegerPriority(5, slots[5], isLevelNull(5));
  }
  
  public DsIntegerPriority getSlot6()
  {
    return new DsIntegerPriority(6, slots[6], isLevelNull(6));
  }
  
  public DsIntegerPriority getSlot7()
  {
    return new DsIntegerPriority(7, slots[7], isLevelNull(7));
  }
  
  public DsIntegerPriority getSlot8()
  {
    return new DsIntegerPriority(8, slots[8], isLevelNull(8));
  }
  
  public DsIntegerPriority getSlot9()
  {
    return new DsIntegerPriority(9, slots[9], isLevelNull(9));
  }
  
  public DsIntegerPriority getSlot10()
  {
    return new DsIntegerPriority(10, slots[10], isLevelNull(10));
  }
  
  public DsIntegerPriority getSlot11()
  {
    return new DsIntegerPriority(11, slots[11], isLevelNull(11));
  }
  
  public DsIntegerPriority getSlot12()
  {
    return new DsIntegerPriority(12, slots[12], isLevelNull(12));
  }
  
  public DsIntegerPriority getSlot13()
  {
    return new DsIntegerPriority(13, slots[13], isLevelNull(13));
  }
  
  public DsIntegerPriority getSlot14()
  {
    return new DsIntegerPriority(14, slots[14], isLevelNull(14));
  }
  
  public DsIntegerPriority getSlot15()
  {
    return new DsIntegerPriority(15, slots[15], isLevelNull(15));
  }
  
  public DsIntegerPriority getSlot16()
  {
    return new DsIntegerPriority(16, slots[16], isLevelNull(16));
  }
  
  public void setSlot1(DsIntegerPriority value)
  {
    // Only the value object is passed on, so setSlot decides which level is written from that
    // object, not from the number in the method name. The same holds for every setSlotN below.
    setSlot(value);
  }
  
  public void setSlot2(DsIntegerPriority value)
  {
    setSlot(value);
  }
  
  public void setSlot3(DsIntegerPriority value)
  {
    setSlot(value);
  }
  
  public void setSlot4(DsIntegerPriority value)
  {
    setSlot(value);
  }
  
  public void setSlot5(DsIntegerPriority value)
  {
    setSlot(value);
  }
  
  public void setSlot6(DsIntegerPriority value)
  {
    setSlot(value);
  }
  
  public void setSlot7(DsIntegerPriority value)
  {
    setSlot(value);
  }
  
  public void setSlot8(DsIntegerPriority value)
  {
    setSlot(value);
  }
  
  public void setSlot9(DsIntegerPriority value)
  {
    setSlot(value);
  }
  
  public void setSlot10(DsIntegerPriority value)
  {
    setSlot(value);
  }
  
  public void setSlot11(DsIntegerPriority value)
  {
    setSlot(value);
  }
  
  public void setSlot12(DsIntegerPriority value)
  {
    setSlot(value);
  }
  
  public void setSlot13(DsIntegerPriority value)
  {
    setSlot(value);
  }
  
  public void setSlot14(DsIntegerPriority value)
  {
    setSlot(value);
  }
  
  public void setSlot15(DsIntegerPriority value)
  {
    setSlot(value);
  }
  
  public void setSlot16(DsIntegerPriority value)
  {
    setSlot(value);
  }
  
  protected static final DataSpeciesInfo info = new DataSpeciesInfo(DsIntegerPriorityArray.class);
  static
  {
    // Marked not program accessible. The sixteen properties below match the getSlotN and setSlotN
    // pairs by name and all use identical arguments.
    info.setProgramAccessible(false);
    
    info.add("slot1", 48, 0);
    info.add("slot2", 48, 0);
    info.add("slot3", 48, 0);
    info.add("slot4", 48, 0);
    info.add("slot5", 48, 0);
    info.add("slot6", 48, 0);
    info.add("slot7", 48, 0);
    info.add("slot8", 48, 0);
    info.add("slot9", 48, 0);
    info.add("slot10", 48, 0);
    info.add("slot11", 48, 0);
    info.add("slot12", 48, 0);
    info.add("slot13", 48, 0);
    info.add("slot14", 48, 0);
    info.add("slot15", 48, 0);
    info.add("slot16", 48, 0);
  }
  
  ///////////////////////////////////////////////////////////////
  // Convenience API
  ///////////////////////////////////////////////////////////////

  public int getTypeCode()
  {
    return 49;
  }  

  public boolean linksToInternally(DataSpecies obj)
  {
    // Compares against the same type code passed for each slotN property in the info block.
    return obj.getTypeCode() == 48;
  }
  
  ///////////////////////////////////////////////////////////////
  // Object
  ///////////////////////////////////////////////////////////////

  public Object clone() { return new DsIntegerPriorityArray(this); }

  public boolean equals(Object obj)
  {
    if (obj instanceof DsIntegerPriorityArray)
    {
      DsIntegerPriorityArray rhs = (DsIntegerPriorityArray)obj;
      // The null flags must match exactly before any value is compared.
      if (nullSlots != rhs.nullSlots) return false;
      
      for (int i=0; i<17; i++)
      {
        // Levels this instance marks null are skipped, so arrays that differ only in values left
        // in null levels still compare equal. Because nullSlots already matched, both sides skip
        // the same levels.
        if (isLevelNull(i)) continue;
        if (slots[i] != rhs.slots[i]) return false;
      }
      return true;
    }
    return false;
  }

  public void copyFrom(Object obj) 
  { 
    DsIntegerPriorityArray that = (DsIntegerPriorityArray)obj;
    // Copies the null flags and all 17 values, so the result matches the source in every field
    // equals looks at. Any other argument type throws ClassCastException.
    nullSlots = that.nullSlots;
    System.arraycopy(that.slots, 0, slots, 0, 17);
  }

  ///////////////////////////////////////////////////////////////
  // Externalizable
  ///////////////////////////////////////////////////////////////

  public void writeExternal(ObjectOutput out) throws IOException
  {
    // The wire layout is the nullSlots int followed by 17 slot ints, 72 bytes in all.
    out.writeInt(nullSlots);
    for (int i=0; i<17; i++) out.writeInt(slots[i]);
  }
  
  public void readExternal(ObjectInput in) throws IOException
  {
    // Must mirror writeExternal: flags first, then slots 0 through 16.
    nullSlots = in.readInt();
    for (int i=0; i<17; i++) slots[i] = in.readInt();
  }
                                                   
  ///////////////////////////////////////////////////////////////
  // RemoteReadable
  ///////////////////////////////////////////////////////////////

  public int rrGetObjectCount() { return 2; }

  ///////////////////////////////////////////////////////////////
  // DataSpecies
  ///////////////////////////////////////////////////////////////

  public DataSpeciesInfo getInfo() { return info; }

}
