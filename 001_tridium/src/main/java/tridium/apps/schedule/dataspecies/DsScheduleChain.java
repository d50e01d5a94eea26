/*
 * Holds five values together: status flags, a present boolean, the time of the next event, the
 * boolean that event will take, and an active flag. clone deep-copies the two object fields, while
 * copyFrom writes into the existing DsStatusFlags and DsDateTime objects, so both must already be
 * non-null. writeExternal and readExternal handle the five fields in one fixed order, and
 * readExternal allocates new objects for the two object fields before reading them. The static
 * info descriptor registers the same fields in that same order.
 */
package tridium.apps.schedule.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.dataspecies.DsStatusFlags;

public class DsScheduleChain extends DataSpecies
{

    /**
     * Leaves statusFlags and nextEventTime null; clone, copyFrom, equals and writeExternal
     * dereference them, so they must be set first through readExternal or the setters.
     */
    public DsScheduleChain()
    {
    }

    public int getTypeCode()
    {
        return 79;
    }

    /**
     * Stores the given DsStatusFlags and DsDateTime references as they are, so the caller and this
     * object share them.
     */
    public DsScheduleChain(DsStatusFlags statusFlags, boolean presentValue, DsDateTime nextEventTime, boolean nextValue, boolean active)
    {
        this.statusFlags = statusFlags;
        this.presentValue = presentValue;
        this.nextEventTime = nextEventTime;
        this.nextValue = nextValue;
        this.active = active;
    }

    public DsStatusFlags getStatusFlags()
    {
        return statusFlags;
    }

    public void setStatusFlags(DsStatusFlags sf)
    {
        statusFlags = sf;
    }

    public boolean getPresentValue()
    {
        return presentValue;
    }

    public boolean isPresentValue()
    {
        return presentValue;
    }

    public void setPresentValue(boolean pv)
    {
        presentValue = pv;
    }

    public DsDateTime getNextEventTime()
    {
        return nextEventTime;
    }

    public void setNextEventTime(DsDateTime net)
    {
        nextEventTime = net;
    }

    public boolean getNextValue()
    {
        return nextValue;
    }

    public boolean isNextValue()
    {
        return nextValue;
    }

    public void setNextValue(boolean nv)
    {
        nextValue = nv;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public Object clone()
    {
        return new DsScheduleChain((DsStatusFlags)statusFlags.clone(), presentValue, (DsDateTime)nextEventTime.clone(), nextValue, active);
    }

    /**
     * The existing DsStatusFlags and DsDateTime objects are changed in place, so references
     * obtained earlier from the getters see the new values.
     */
    public void copyFrom(Object obj)
    {
        DsScheduleChain o = (DsScheduleChain)obj;
        statusFlags.copyFrom(o.statusFlags);
        presentValue = o.presentValue;
        nextEventTime.copyFrom(o.nextEventTime);
        nextValue = o.nextValue;
        active = o.active;
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof DsScheduleChain))
        {
            return false;
        }
        else
        {
            DsScheduleChain other = (DsScheduleChain)obj;
            // All five fields must match, including active.
            return statusFlags.equals(other.statusFlags) && presentValue == other.presentValue && nextEventTime.equals(other.nextEventTime) && nextValue == other.nextValue && active == other.active;
        }
    }

    public String toString(FacetValues context)
    {
        // Constant text that does not reflect any field.
        return "ScheduleChain";
    }

    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        // New objects are allocated before each nested read; the field order here must match
        // writeExternal exactly.
        statusFlags = new DsStatusFlags();
        statusFlags.readExternal(in);
        presentValue = in.readBoolean();
        nextEventTime = new DsDateTime();
        nextEventTime.readExternal(in);
        nextValue = in.readBoolean();
        active = in.readBoolean();
    }

    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        statusFlags.writeExternal(out);
        out.writeBoolean(presentValue);
        nextEventTime.writeExternal(out);
        out.writeBoolean(nextValue);
        out.writeBoolean(active);
    }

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
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    private static Class dsScheduleChainClass;
    /**
     * dsScheduleChainClass is still null when this initializer runs, so loadClass is called once
     * during class initialization.
     */
    protected static final DataSpeciesInfo info = new DataSpeciesInfo(dsScheduleChainClass != null ? dsScheduleChainClass : (dsScheduleChainClass = loadClass("tridium.apps.schedule.dataspecies.DsScheduleChain")));
    private DsStatusFlags statusFlags;
    private boolean presentValue;
    private DsDateTime nextEventTime;
    private boolean nextValue;
    private boolean active;

	static
	{
		info.setProgramAccessible(false);
		// Fields are registered in the same order that writeExternal uses.
		info.add("statusFlags",   59, 0);
		info.add("presentValue",  1,  0);
		info.add("nextEventTime", 32, 0);
		info.add("nextValue",     1,  0);
		info.add("active",        1,  0);
    }
}
