package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.FacetValues;
import tridium.foundation.enum_.ControlPriorityEnum;

/**
 * Abstract Class
 */

public abstract class DsPriorityValue extends DataSpecies
{
    /**
     * The default is level 16 in the auto state.
     */
    public DsPriorityValue() {level = 16; isNull = true;}
    /**
     * The level is narrowed to a byte, so a p outside -128 to 127 wraps around.
     */
    public DsPriorityValue(int p, boolean n) {level = (byte)p; isNull = n;}

    /**
     * Return the type code.
     */
    public abstract int getTypeCode();

    /**
     * Return whether the specified object has the same
     * contents as this.
     */
    public abstract boolean equals(Object obj);

    /**
     * Clone a new object with contents from this.
     */
    public abstract Object clone();

    /**
     * Copy the contents from a similar object to this.
     */
    public abstract void copyFrom(Object src);

    /**
     * Return a string representation.
     */
    public abstract String toString(FacetValues f);

    /**
     * Return a string representation of the given value at this level.
     */
    public String toString(FacetValues f, String value)
    {
        // Text level tags are used only for string format 3, and this is separate from the
        // numbering that DsPriorityArray uses.
        boolean showTextLevels = (f!=null?f.getStringFormat()==3:false);
        String levelTag =(showTextLevels
            ?(level==0
                ?"Relinquish Default"
                :getPriority().getFullTag())
                        :(level==0
                        ?"def"
                        :(String.valueOf(level))));
        // An auto (null) value ignores the value argument and prints "auto" instead.
        return (isNull?("auto @ "+levelTag):(value+" @ "+levelTag));
  }

    /**
     * Write the serializable form of the object
     * to the specified output stream.
     */
    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        // writeByte keeps the low 8 bits, which matches the byte field, and readExternal must read
        // the level and the null flag in the same order.
        out.writeByte(level);
        out.writeBoolean(isNull);
    }

    /**
     * Read the serializable form of the object
     * from the specified input stream.
     */
    public void readExternal(ObjectInput in)
        throws IOException
    {
        level = in.readByte();
        isNull = in.readBoolean();
    }

    /**
     * Return the value (0-16) of the slot this represents.
     * @return the value of the slot.
     */
    public int getLevel() { return (int)level; }

    /**
     * Set which slot this represents.
     * @param level which slot this represents.
     */
    public void setLevel(int level) {this.level = (byte)level;}

    /**
     * Set which slot this represents.
     * @param level which slot this represents.
     */
    public void setLevel(ControlPriorityEnum level) {this.level = (byte)level.id;}

    /**
     * Is the passed in priority important in this object?
     * This method is a synonym for isAuto()
     * @return is this value ignored?
     */
    public boolean isLevelNull() { return isNull; }

    /**
     * Should the priority be ignored?
     * This method sets the priority level to ignored if set to true.
     * @param isNull should priority be ignored?
     */
    public void setLevelNull(boolean isNull) {this.isNull = isNull;}

    /**
     * Is the passed in priority important in this object?
     * This method is a synonym for isLevelNull()
     * @return is this value ignored?
     */
    public boolean isAuto() { return isNull; }

    /**
     * Should the priority be ignored?
     * This method sets the priority level to ignored if set to true.
     * @param isNull should priority be ignored?
     */
    public void setAuto(boolean isNull) {this.isNull = isNull;}
    /**
     * Any level outside 1 to 16, including 0, maps to ControlPriorityEnum.DEFAULT.
     */
    public ControlPriorityEnum getPriority()
    {
        if (level >= 1 &&
          level <= 16)
            return ControlPriorityEnum.parseId((int)level);
        else return ControlPriorityEnum.DEFAULT;
    }
    public void setPriority(ControlPriorityEnum priority) {level = (byte)priority.id;}

    ////////////////////////////////////////////////////////
    // Attributes
    ////////////////////////////////////////////////////////
    private byte level;
    private boolean isNull;
}
