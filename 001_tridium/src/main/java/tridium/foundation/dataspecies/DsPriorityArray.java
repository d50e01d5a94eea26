/*
 * Keeps the null or active state of a 16-level priority array in one bitmask, while subclasses
 * store the slot values through the abstract hooks. Bit (level-1) of nullSlots set means that
 * level is null and shows as "auto". The active level is the lowest-numbered non-null level, or 0
 * for the default slot. setLevelNull and setSlot return masks of changed bits, so a caller can
 * tell whether anything changed.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.FacetValues;
import tridium.foundation.enum_.ControlPriorityEnum;

/**
  Base class for a 16-level priority array; one bit per level
  in nullSlots marks that level as null (auto).

 */
public abstract class DsPriorityArray extends DataSpecies
{
  public DsPriorityArray()
{
  // 0xffff sets bits 0 to 15, marking all 16 levels null, so getActiveLevel returns 0 until a
  // level is set.
  nullSlots = 0xffff;
}

protected DsPriorityArray(DsPriorityArray pa)
{
    this.nullSlots = pa.nullSlots;
}

/**
   Return the current active level, i.e. the first non-null level.
   Level 0 means Relinquish Default.
 */
   public final int getActiveLevel()
{
    // Walks bits 0 to 15, where level i is bit i-1. For example, nullSlots 0xfffb has bit 2 clear,
    // so the result is 3; if all 16 bits are set, the loop ends and 0 is returned.
    int slotBit = 0x0001;
    int i = 1;
    do
    {
        if ((nullSlots&slotBit)==0)
            return i;
        slotBit <<= 1;
    }
    while (++i < 17);
    return 0;
}


   public final boolean isLevelNull(int level)
{
    return (nullSlots & (1<<(level-1))) != 0;
}


   public final int setLevelNull(int level, boolean nul)
{
    int bit = 1 << (level-1);
    int oldNull = nullSlots;
    if (nul)
        nullSlots |=  bit;
    else
        nullSlots &= ~bit;
    // The XOR of the new and old masks holds this level's bit only if its null state actually
    // changed; otherwise it is 0.
    return nullSlots ^ oldNull;
}


public final void getSlot(int level, DsPriorityValue value)
{
    value.setLevel(level);
    getSlotValue(level,value);
    value.setLevelNull(isLevelNull(level));
}


   public final int setSlot(DsPriorityValue value)
{
    int retval = 0;
    int level = value.getLevel();
    // ORs the null-flag change with the subclass's change mask, so a nonzero result means either
    // the flag or the value changed.
    retval |= setLevelNull(level, value.isLevelNull());
    retval |= setSlotValue(level, value);
    return retval;
}


public final int setDefaultSlot(DataSpecies value)
{
    return setDefaultSlotValue(value);
}


   public final String slotToString(int level, FacetValues facetValues)
{
    if (isLevelNull(level))
        return "auto";
    else
        return slotValueToString(level,facetValues);
}


// abstracts
protected abstract void getSlotValue(int level, DsPriorityValue value);
protected abstract int setSlotValue(int level, DsPriorityValue value);
protected abstract int setDefaultSlotValue(DataSpecies value);
protected abstract String slotValueToString(int level, FacetValues facetValues);


	/*
**
** DataSpecies Methods
**
	*/
public abstract int  getTypeCode();
public abstract Object clone();
public abstract void copyFrom(Object src);

   public abstract boolean equals(Object obj);

   public String toString(FacetValues facetValues)
{
    int activeLevel = getActiveLevel();

    // With no facets the format is taken as 1, so the default branch applies. Format 2 gives the
    // short form such as "x @ 8" or "x @ def", and any other format uses the level's full enum
    // tag.
    switch(facetValues!=null?facetValues.getStringFormat():1)
    {
        case 2:
            {
                String value = slotToString(activeLevel,facetValues);
                String level = (activeLevel==0?"def":String.valueOf(activeLevel));
                return value+" @ "+level;
            }

        default:
            {
                String value = slotToString(activeLevel,facetValues);
                String level = (activeLevel==0?"Relinquish Default":ControlPriorityEnum.parseId(activeLevel).getFullTag());
                return value+" @ "+level;
            }
    }
}


public String getEditorClassName() { return "tridium.ui.editors.DsPriorityArrayEditor"; }
	/**
	 * Level number of the default slot, the same 0 that getActiveLevel returns when every level is
	 * null.
	 */
	protected static final int DEFAULT_SLOT = 0;

	/*
	**
	** DataSpeciesable Interface
	**
	*/

public abstract void writeExternal(ObjectOutput out) throws IOException;
public abstract void readExternal(ObjectInput in) throws IOException;


	/*
	**
	** Attributes
	**
	*/

	protected int nullSlots;
}
