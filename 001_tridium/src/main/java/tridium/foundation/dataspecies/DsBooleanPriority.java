package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.enum_.ControlPriorityEnum;

/**
 * DsBooleanPriority is a DataSpecies which contains a
 * priority and boolean value.
 */

public class DsBooleanPriority
    extends DsPriorityValue
    implements DsBooleanSource
{
    ///////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////

    public DsBooleanPriority() { value = false; }

    public DsBooleanPriority(int level, boolean value, boolean levelNull)
    {
        super(level,levelNull);
        this.value = value;
    }

    public DsBooleanPriority(ControlPriorityEnum priority,
                             boolean value,
                             boolean levelNull)
    { this(priority.id, value, levelNull); }

    public DsBooleanPriority(int level)
    {
        // This constructor marks the level as null and sets the value to false.
        super(level,true);
        value = false;
    }

    public DsBooleanPriority(ControlPriorityEnum priority)
    { this(priority.id); }

    ///////////////////////////////////////////////////////////////
    // DsBooleanSource
    ///////////////////////////////////////////////////////////////

    public boolean getBoolean() { return value; }

    public void setBoolean( boolean v )
    {
        // Writing a value makes the level active. setValue, and copyFrom from any non-priority
        // source, go through here as well.
        setLevelNull(false);
        this.value = v;
    }

    ///////////////////////////////////////////////////////////////
    // Properties
    ///////////////////////////////////////////////////////////////

    public boolean isValue() { return value; }

    public void setValue(boolean v) { setBoolean(v); }

    ///////////////////////////////////////////////////////////////
    // Object
    ///////////////////////////////////////////////////////////////

    /**
     * Get the code for a DsBooleanPriority.
     */
    public int getTypeCode()
    {
        return 24;
    }

    /**
     * Return an exact duplicate of this object.
     */
    public Object clone()
    {
        // Passes the level-null flag directly, because going through setBoolean would clear it.
        return new DsBooleanPriority(getLevel(), value, isLevelNull());
    }

    /**
     * Return true if the other object is equivalent to this object.
     */
    public boolean equals(Object o)
    {
        if( !(o instanceof DsBooleanPriority) ) return false;

        DsBooleanPriority n = (DsBooleanPriority)o;
        // The value is compared only when the level is not null. Two null-level entries at the
        // same level are equal whatever their values.
        if (!isLevelNull() && n.value != value) return false;
        return n.getLevel() == getLevel() && n.isLevelNull() == isLevelNull();
    }

    /**
     * Copy all the properties from another object into this object.
     * <p>
     * Calling copyFrom is functionally equivalent to cloning
     * the other object.  However copyFrom is typically used
     * for performance reasons (to save time or avoid allocating memory).
     * Any other DsBooleanSource only contributes its boolean value.
     * <br>
     */
    public void copyFrom(Object o)
    {
        if( o instanceof DsBooleanPriority )
        {
            DsBooleanPriority n = (DsBooleanPriority)o;
            // Fields are set directly rather than through setBoolean, so the source's level-null
            // flag is kept.
            setLevel(n.getLevel());
            setLevelNull(n.isLevelNull());
            this.value = n.value;
        }
        else setBoolean( ((DsBooleanSource)o).getBoolean() );
    }

    /**
     * Render this DataSpecies as a String.
     */
    public String toString(FacetValues f)
    {
        if( f != null )
            return toString(f, f.toTag(value));
        else
            return toString(f, String.valueOf(value));
    }

    ///////////////////////////////////////////////////////////////
    // Externalizable
    ///////////////////////////////////////////////////////////////

    /**
     * Write this instance to the specified output stream in
     * a platform independent manner.
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // The base fields are written first and the value last, and readExternal reads in the same
        // order.
        super.writeExternal(out);
        out.writeBoolean(value);
    }

    /**
     * Read a version of this instance from the specified
     * input stream in a platform independent manner.
     */
    public void readExternal(ObjectInput in) throws IOException
    {
        super.readExternal(in);
        value = in.readBoolean();
    }

    ///////////////////////////////////////////////////////////////
    // DataSpeciesInfo
    ///////////////////////////////////////////////////////////////

    public DataSpeciesInfo getInfo() { return info; }
    protected static final DataSpeciesInfo info =
        new DataSpeciesInfo(
          DsBooleanPriority.dsBooleanPriorityClass != null ? DsBooleanPriority.dsBooleanPriorityClass :
          (dsBooleanPriorityClass =
          loadClass("tridium.foundation.dataspecies.DsBooleanPriority")));
    private static Class dsBooleanPriorityClass;

    static
    {
        info.add("value", 1, 0);
        info.add("auto", 1, 0);
        info.add("priority", 19, 0, 4);
    }

    static Class loadClass(String className)
    {
        try { return Class.forName(className); }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    ///////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////

    private boolean value;
}
