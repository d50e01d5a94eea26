/*
 * Keeps a sixteen-level float priority array in a seventeen-element float array: index 0 holds the
 * default value and indices 1 to 16 hold the levels, while each level's null state lives in the
 * inherited nullSlots bitmask. The protected hooks getSlotValue, setSlotValue and
 * setDefaultSlotValue supply the float storage for the inherited DsPriorityArray logic, and the
 * two setters return 1 when the stored float changed and 0 when it did not. getFloat reads
 * whichever index getActiveLevel reports, and setFloat is refused, so values enter through the
 * slot setters, copyFrom or readExternal. Copying, equality and externalization all work over the
 * bitmask plus all seventeen floats.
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
  * A {@code DsFloatPriorityArray} is a priority array of sixteen |{@link
  * tridium.foundation.dataspecies.DsFloatPriority DsFloatPriority}| containers. Each priority slot
  * holds a priority and a floating-point value.
  *
  * @see tridium.foundation.dataspecies.DsFloatPriority DsFloatPriority
  *
  */
public class DsFloatPriorityArray extends DsPriorityArray implements DsFloatSource
{

          /**
           * Indexes the raw array directly, so priority 0 returns the default value and anything
           * outside 0..16 throws ArrayIndexOutOfBoundsException; the level's null flag is not
           * consulted.
           */
          public final float getFloatSlot(int priority) { return slots[priority]; }
          public final void setFloatSlot(int priority, float slotValue) 
          { 
              // The level is marked non-null before the value is stored; without that call a
              // previously null level would still report null through getSlotN and be skipped by
              // equals.
              setLevelNull(priority, false); slots[priority] = slotValue; 
          }

          /**
           * Each getSlotN builds a new DsFloatPriority from level N's index, stored float and null
           * flag, so changing the returned object does not change this array.
           */
          public DsFloatPriority getSlot1() { return new DsFloatPriority(1, slots[1], isLevelNull(1)); }
          public DsFloatPriority getSlot2() { return new DsFloatPriority(2, slots[2], isLevelNull(2)); }
          public DsFloatPriority getSlot3() { return new DsFloatPriority(3, slots[3], isLevelNull(3)); }
          public DsFloatPriority getSlot4() { return new DsFloatPriority(4, slots[4], isLevelNull(4)); }
          public DsFloatPriority getSlot5() { return new DsFloatPriority(5, slots[5], isLevelNull(5)); }
          public DsFloatPriority getSlot6() { return new DsFloatPriority(6, slots[6], isLevelNull(6)); }
          public DsFloatPriority getSlot7() { return new DsFloatPriority(7, slots[7], isLevelNull(7)); }
          public DsFloatPriority getSlot8() { return new DsFloatPriority(8, slots[8], isLevelNull(8)); }
          public DsFloatPriority getSlot9() { return new DsFloatPriority(9, slots[9], isLevelNull(9)); }
          public DsFloatPriority getSlot10() { return new DsFloatPriority(10, slots[10], isLevelNull(10)); }
          public DsFloatPriority getSlot11() { return new DsFloatPriority(11, slots[11], isLevelNull(11)); }
          public DsFloatPriority getSlot12() { return new DsFloatPriority(12, slots[12], isLevelNull(12)); }
          public DsFloatPriority getSlot13() { return new DsFloatPriority(13, slots[13], isLevelNull(13)); }
          public DsFloatPriority getSlot14() { return new DsFloatPriority(14, slots[14], isLevelNull(14)); }
          public DsFloatPriority getSlot15() { return new DsFloatPriority(15, slots[15], isLevelNull(15)); }
          public DsFloatPriority getSlot16() { return new DsFloatPriority(16, slots[16], isLevelNull(16)); }
          /**
           * The N in the method name is not passed on; setSlot receives only the DsFloatPriority
           * argument.
           */
          public void setSlot1(DsFloatPriority priority) { setSlot(priority); }
          public void setSlot2(DsFloatPriority priority) { setSlot(priority); }
          public void setSlot3(DsFloatPriority priority) { setSlot(priority); }
          public void setSlot4(DsFloatPriority priority) { setSlot(priority); }
          public void setSlot5(DsFloatPriority priority) { setSlot(priority); }
          public void setSlot6(DsFloatPriority priority) { setSlot(priority); }
          public void setSlot7(DsFloatPriority priority) { setSlot(priority); }
          public void setSlot8(DsFloatPriority priority) { setSlot(priority); }
          public void setSlot9(DsFloatPriority priority) { setSlot(priority); }
          public void setSlot10(DsFloatPriority priority) { setSlot(priority); }
          public void setSlot11(DsFloatPriority priority) { setSlot(priority); }
          public void setSlot12(DsFloatPriority priority) { setSlot(priority); }
          public void setSlot13(DsFloatPriority priority) { setSlot(priority); }
          public void setSlot14(DsFloatPriority priority) { setSlot(priority); }
          public void setSlot15(DsFloatPriority priority) { setSlot(priority); }
          public void setSlot16(DsFloatPriority priority) { setSlot(priority); }

          /**
           * Copies the float at levelIndex into the given holder; the cast means the holder must
           * be a DsFloatPriority or a ClassCastException is thrown.
           */
          protected void getSlotValue(int levelIndex, DsPriorityValue priority)
          {
              ((DsFloatPriority)priority).setFloat(slots[levelIndex]);
          }
          protected int setSlotValue(int levelIndex, DsPriorityValue priority)
          {
              float oldFloat = slots[levelIndex];
              float newFloat = ((DsFloatPriority)priority).getFloat();
              slots[levelIndex] = newFloat;
              // Uses float ==, so rewriting the same number returns 0 and any change returns 1;
              // for example 0.0f over -0.0f returns 0 because they compare equal, while NaN over
              // NaN returns 1 because NaN never equals itself.
              return (oldFloat == newFloat) ? 0 : 1;
          }

          /**
           * Index 0 holds the default; defVal must be a DsFloat, and the 0 or 1 result follows the
           * same == rule as setSlotValue.
           */
          protected int setDefaultSlotValue(DataSpecies defVal)
          {
              float oldFloat = slots[0];
              float newFloat = ((DsFloat)defVal).getFloat();
              slots[0] = newFloat;
              return (oldFloat == newFloat) ? 0 : 1;
          }

          protected String slotValueToString(int levelIndex, FacetValues fv)
          {
              float num = slots[levelIndex];
              String ret;

              // With facets the number goes through FacetValues.format; without them string
              // concatenation gives Float.toString output, such as 72.5 for 72.5f.
              if (fv != null)
                  ret = fv.format(num);
              else
                  ret = "" + num;

              return ret;
          }
          
    /**
     * Builds the shared species description during class initialisation; the ternary loads this
     * class by name once and caches it in dsFloatPriorityArrayClass.
     */
    protected static final DataSpeciesInfo info =  new DataSpeciesInfo(
        ((DsFloatPriorityArray.dsFloatPriorityArrayClass!=null) ? DsFloatPriorityArray.dsFloatPriorityArrayClass :(DsFloatPriorityArray.dsFloatPriorityArrayClass=loadClass("tridium.foundation.dataspecies.DsFloatPriorityArray"))));
    /**
     * Declared without an initializer, so the Class stored while building info is not reset when
     * initialisation reaches this line.
     */
    private static Class dsFloatPriorityArrayClass;
  
    static
    {
        // Hides the species from program access and registers slot1 to slot16 with the same type
        // code 42 that linksToInternally tests for.
        info.setProgramAccessible(false);
          info.add("slot1", 42, 0);
          info.add("slot2", 42, 0);
          info.add("slot3", 42, 0);
          info.add("slot4", 42, 0);
          info.add("slot5", 42, 0);
          info.add("slot6", 42, 0);
          info.add("slot7", 42, 0);
          info.add("slot8", 42, 0);
          info.add("slot9", 42, 0);
          info.add("slot10", 42, 0);
          info.add("slot11", 42, 0);
          info.add("slot12", 42, 0);
          info.add("slot13", 42, 0);
          info.add("slot14", 42, 0);
          info.add("slot15", 42, 0);
          info.add("slot16", 42, 0);
  }

  /**
   * Seventeen elements: index 0 for the default plus levels 1 to 16; every float starts at 0.0f.
   */
  public DsFloatPriorityArray() { slots = new float[17]; }
  protected DsFloatPriorityArray(DsFloatPriorityArray other)
  {
      // A fresh array is allocated and filled, so a clone never shares slot storage with the
      // original.
      super(other); slots = new float[17];
      System.arraycopy(other.slots, 0, slots, 0, 17);
  }

    /**
      * Get the final value, which is the value of the active priority slot.
      *
      *
      * @return the final value, which is the value of the active priority slot
     */
  public float getFloat() {  return slots[getActiveLevel()]; }

    /**
      * This method always throws a {@code TRuntimeException}.
      * The final value cannot be set, but the value of any priority slot can be set.
      *
      *
      * @param  value  ignored
     */
  public void setFloat(float value) { throw new TRuntimeException(100); }

    /**
     * Shared by all the hooks above; the loops in equals, copyFrom and the externalization methods
     * use a fixed bound of 17 over it.
     */
    private float[] slots;

    /**
      * @return the type code
     */
    public int getTypeCode() { return 43; }
    
    /**
     * Returns true only when the given species reports type code 42, the same code used for each
     * slot entry in info.
     */
    public boolean linksToInternally(DataSpecies level0)
    {
        return level0.getTypeCode() == 42;
    }

    /**
      * Returns a copy of this {@code DsFloatPriorityArray} instance.
      *
      *
      * @return a copy of this instance
     */
  public Object clone() { return new DsFloatPriorityArray(this); }
  /**
   * Equal only to another DsFloatPriorityArray with the same null bitmask and the same float at
   * every level this instance holds as non-null; floats behind null levels are ignored, so two
   * arrays differing only in a null level's leftover value compare equal, while a non-null NaN
   * level makes them unequal because != is used.
   */
  public boolean equals(Object object)
  {
      if (object instanceof DsFloatPriorityArray)
      {
          DsFloatPriorityArray other = (DsFloatPriorityArray)object;
          
          if (nullSlots != other.nullSlots)
              return false;
          for (int i=0; i<17; ++i)
              if (!isLevelNull(i) && (slots[i] != other.slots[i]))
                  return false;
          return true;
      }

      return false;
  }
  
  /**
   * Overwrites the bitmask and all seventeen floats in place, keeping this instance's own array;
   * any other argument type throws ClassCastException.
   */
  public void copyFrom(Object object)
  {
      DsFloatPriorityArray from = (DsFloatPriorityArray)object;
      nullSlots = from.nullSlots;
      System.arraycopy(from.slots, 0, slots, 0, 17);
  }


  /**
   * Writes the int bitmask followed by seventeen floats, 4 + 17 × 4 = 72 bytes; readExternal reads
   * the same fields in the same order into the array the constructor already allocated.
   */
  public void writeExternal(ObjectOutput out) throws IOException
  {
      out.writeInt(nullSlots);
      for (int i=0; i<17; ++i)
          out.writeFloat(slots[i]);
  }
  public void readExternal(ObjectInput in) throws IOException
  {
      nullSlots = in.readInt();
      for (int i=0; i<17; ++i)
          slots[i] = in.readFloat();
  }

      public int rrGetObjectCount() { return 2; }

    public DataSpeciesInfo getInfo() { return info; }

    /**
     * Turns a missing class into NoClassDefFoundError, so the failure surfaces while the static
     * info field is built.
     */
    static Class loadClass(String className) {  try { return Class.forName(className); } catch (ClassNotFoundException e) {  throw new NoClassDefFoundError(e.getMessage()); } }  
}
