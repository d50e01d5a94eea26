/*
 * Pairs a DsTime with a boolean value, forming one entry of DsDailySchedule's event list. clone,
 * copyFrom, equals and the externalized form cover only those two fields, with the time written
 * before the boolean. A separate ready flag, set by the schedule's activate and deactivate
 * methods, is left out of all of them. The static info descriptor is built once for the class and
 * registers the same two fields.
 */
package tridium.apps.schedule.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.dataspecies.DsTime;

public class DsBooleanTimeValue extends DataSpecies
{
	public DsBooleanTimeValue()
	{
		super();
	}
	
	public int getTypeCode()
	{
		// DsDailySchedule's descriptor uses this same code, 82, for the elements of its event
		// list.
		return 82;
	}
	
	public DsBooleanTimeValue(DsTime time, boolean value)
	{
		this.time = time;
		this.value = value;
	}
	
	public DsTime getTime()
	{
		return time;
	}
	
	public void setTime(DsTime time)
	{
		this.time = time;
	}
	
	/**
	 * If the DsTime came from setTime(DsTime) and is still held elsewhere, that holder sees the
	 * new millis too, since the object is changed in place.
	 */
	public void setTime(long timeMillis)
	{
		if (time == null)
			time = new DsTime(timeMillis);
		else //this avoid and unecessary create and gc.
			time.setTime(timeMillis);
	}
	
	public boolean getValue()
	{
		return value;
	}
	
	public boolean isValue()
	{
		return value;
	}
	
	public void setValue(boolean value)
	{
		this.value = value;
	}

	/**
	 * Not copied by copyFrom or clone, not compared by equals and not serialized, so a clone or a
	 * freshly read event starts with ready false.
	 */
	public boolean isReady() { return ready; }
	public void setReady(boolean ready) { this.ready = ready; }
	
	/**
	 * Writes into this object's existing DsTime, so time must be non-null here.
	 */
	public void copyFrom(Object what)
	{
		DsBooleanTimeValue dsValue = (DsBooleanTimeValue)what;
		time.copyFrom(dsValue.time);
		value = dsValue.value;
	}
	
	public boolean equals(Object what)
	{
		if (!(what instanceof DsBooleanTimeValue))
			return false;
			
		DsBooleanTimeValue dsValue = (DsBooleanTimeValue)what;
		return (time.equals(dsValue.time)) && (value == dsValue.value);
	}

	public Object clone()
	{
		// Deep-copies the time so the copy and the original can change independently.
		return new DsBooleanTimeValue((DsTime)time.clone(), value);
	}
	
	public String toString(FacetValues context)
	{
		return value + " " + time.toString();
	}

	public DataSpecies[] newArray(int size)
	{
		return new DsBooleanTimeValue[size];
	}

	public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		// A new DsTime is allocated on every read, so an earlier instance shared with another
		// holder is never overwritten; the read order mirrors writeExternal.
		time     = new DsTime();
		time.readExternal(in);
		value    = in.readBoolean();
	}

	public void writeExternal(ObjectOutput out)
		throws IOException
	{
		time.writeExternal(out);
		out.writeBoolean(value);
	}

	public DataSpeciesInfo getInfo()
	{
		return info;
	}
	static Class loadClass(String nm)
	{
		try 
		{
			return Class.forName(nm);
		}
		catch (ClassNotFoundException ex)
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
	private static Class dsBooleanTimeValueClass;

	protected DsTime time;
	protected boolean value;
	private boolean ready = false;

	/**
	 * The cache field is still null when this initializer runs, so loadClass is called once during
	 * class initialization.
	 */
	protected static final DataSpeciesInfo info = 
		new DataSpeciesInfo((dsBooleanTimeValueClass != null) ? dsBooleanTimeValueClass : (dsBooleanTimeValueClass = loadClass("tridium.apps.schedule.dataspecies.DsBooleanTimeValue")));			

	static
	{
		info.setProgramAccessible(false);
		info.add("time", 60,  0);
		info.add("value", 1, 0); 
	};
}
