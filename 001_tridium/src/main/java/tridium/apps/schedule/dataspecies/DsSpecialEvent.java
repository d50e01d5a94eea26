/*
 * Models a special schedule event: a period given either as a calendar entry or as a URL
 * reference, a daily schedule, a priority, a description and an id. DsSpecialEventList assigns the
 * id and calls isActive to choose the event for a date, where the earliest active event with the
 * lowest priority number wins. isExpired checks a calendar period against a grace window. clone,
 * copyFrom and equals cover every field, and writeExternal and readExternal stream them in one
 * fixed order, with the period's type code choosing its class on read.
 */
package tridium.apps.schedule.dataspecies;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.DsTable;
import tridium.foundation.FacetValues;
import tridium.foundation.dataspecies.DsCalendarEntry;
import tridium.foundation.dataspecies.DsDate;
import tridium.foundation.dataspecies.DsDateRange;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.dataspecies.DsWeekNDay;

public class DsSpecialEvent extends DataSpecies
{
	/**
	 * A lower number means a higher priority, because the list's date lookup replaces its
	 * candidate only with an event whose value is smaller, so 1 beats 8 and 8 beats 16.
	 */
	public static final int MAX_PRIORITY = 1;
	public static final int MIN_PRIORITY = 16;
	public static final int DEFAULT_PRIORITY = 8; //middle of the road
	
	protected static final DataSpeciesInfo info;
	
	static
	{
		// The class is loaded by name once and cached in dsSpecialEventClass. That field has no
		// initializer, so the value set here is not reset when its declaration is reached later.
		info = new DataSpeciesInfo(DsSpecialEvent.dsSpecialEventClass != null ? DsSpecialEvent.dsSpecialEventClass : (DsSpecialEvent.dsSpecialEventClass = loadClass("tridium.apps.schedule.dataspecies.DsSpecialEvent")));
		
		info.setProgramAccessible(false);
		info.add("periodAsEntryArray", -3, 64);
		info.add("periodAsRef", 64, 0);
		info.add("dailySchedule", 78, 0);
		info.add("priority", 5, 0);
		info.add("description", 9, 0);
	}
	
	private static Class dsSpecialEventClass;
	
	private DsCalendarEntry periodAsEntry;
	private DsUrl periodAsRef;
	private DsDailySchedule daily;
	private int priority;
	private String description = "";
	/**
	 * Stays -1 until DsSpecialEventList assigns an id on add or insert.
	 */
	private int id = -1;

	public int getTypeCode() { return 80; }
	
	public DsSpecialEvent() { }
	
	public DsSpecialEvent(DsUrl periodAsRef, String description) 
	{ 
		// Events built from these two constructors start at DEFAULT_PRIORITY.
		this.daily = new DsDailySchedule(10);
		this.periodAsRef = periodAsRef;
		this.description = description;  
		this.priority = DEFAULT_PRIORITY;
	}
	
	public DsSpecialEvent(DsCalendarEntry periodAsEntry, String description) 
	{ 
		this.daily = new DsDailySchedule(10);
		this.periodAsEntry = periodAsEntry;
		this.description = description;  
		this.priority = DEFAULT_PRIORITY;
	}
	
	public DsSpecialEvent(DsCalendarEntry periodAsEntry, String description, DsDailySchedule daily)
	{
		this(periodAsEntry, description, daily, DEFAULT_PRIORITY);
	}
		
	public DsSpecialEvent(DsCalendarEntry periodAsEntry, String description, DsDailySchedule daily, int priority)
	{
		this.periodAsEntry = periodAsEntry;
		this.description = description;
		this.daily = daily;
		this.priority = priority;
	}
	
	public DsSpecialEvent(DsUrl periodAsRef, String description, DsDailySchedule daily)
	{
		this(periodAsRef, description, daily, DEFAULT_PRIORITY);
	}
		
	public DsSpecialEvent(DsUrl periodAsRef, String description, DsDailySchedule daily, int priority)
	{
		this.periodAsRef = periodAsRef;
		this.description = description;
		this.daily = daily;
		this.priority = priority;
	}	
	
	public int getId() { return id; }
	
	public void setId(int id) { this.id = id; }

	/**
	 * Wraps the single calendar entry in a one-element array, or returns null when the period is a
	 * URL reference.
	 */
	public DataSpecies[] getPeriodAsEntryArray() 
	{
		if(periodAsEntry == null) return null;
		return new DataSpecies[] {periodAsEntry};
	}
	
	public DataSpecies getPeriodAsEntry() { return periodAsEntry; }

	public void setPeriodAsEntryArray(DataSpecies[] ds)
	{
		if(ds == null)
		{
			setPeriodAsEntry(null);
			return;
		}
		
		// Only the first element is used, and any further elements are ignored.
		setPeriodAsEntry(ds[0]);
	}
		
	public void setPeriodAsEntry(DataSpecies ds)
	{
		// A new or different-typed entry replaces the reference, while a same-typed one is copied
		// into the existing object, so holders of the old entry see the change.
		if(ds == null || periodAsEntry == null || ds.getTypeCode() != periodAsEntry.getTypeCode()) periodAsEntry = (DsCalendarEntry)ds;
		else periodAsEntry.copyFrom(ds);
		
		// Setting either period form clears the other, so after a setter only one form is held.
		periodAsRef = null;
	}
	
	public DsUrl getPeriodAsRef() { return periodAsRef; };
	
	public void setPeriodAsRef(DsUrl url) 
	{ 
		if(periodAsRef == null) periodAsRef = url;
		else periodAsRef.copyFrom(url);
		periodAsEntry = null;
	}
		
	public DsDailySchedule getDailySchedule() { return daily; }
	
	public void setDailySchedule(DsDailySchedule ds) { daily = ds; }
	
	public int getPriority() { return priority; }
	
	public void setPriority(int priority) { this.priority = priority; }
	
	public String getDescription() { return description; }
	
	public void setDescription(String description) { this.description = description; }
	
	public boolean isActive(DsDate date)
	{
		// Only calendar-entry periods are tested here, so an event whose period is a URL reference
		// reports inactive for every date.
		if(periodAsEntry != null) return periodAsEntry.includes(date);
		return false;
	}
	
	public boolean isExpired(DsDate date, int graceRange)
	{
		if (periodAsEntry == null) return false;
		DsDate edt = null; //Date period ends
		//Weekly events never expire
		if (this.periodAsEntry instanceof DsWeekNDay) return false;
		else if (this.periodAsEntry instanceof DsDate) edt = (DsDate)periodAsEntry;
		else if (this.periodAsEntry instanceof DsDateRange) edt = ((DsDateRange)periodAsEntry).getEndDate();
		//Find what the date looked like graceRange days ago 
		DsDate before = (DsDate)date.clone();
		// For example, a date of 10 March with a grace range of 5 gives 5 March. An event ending 4
		// March is then expired, while one ending 5 March is not, because equal dates fall through
		// to false.
		before.setDayOfMonth(before.getDayOfMonth() - graceRange, true);
		
		//Compare the event end date to this date; 255 marks an unspecified field
		if (edt.getYear()==255) return false;
		// Fields are compared from year down to day, so the first field that differs decides the
		// result.
		if (edt.getYear() < before.getYear()) return true;
		if (edt.getYear() > before.getYear()) return false;
		//years are the same at this point.
		if (edt.getMonthOfYear()==255) return false;
		if (edt.getMonthOfYear() < before.getMonthOfYear()) return true;
		if (edt.getMonthOfYear() > before.getMonthOfYear()) return false;
		//months same at this point
		if (edt.getDayOfMonth()==255) return false;
		if (edt.getDayOfMonth() < before.getDayOfMonth()) return true;
		if (edt.getDayOfMonth() > before.getDayOfMonth()) return false;
		//days same at this point
		return false;
	}

	public Object clone()
	{
		DsSpecialEvent s = new DsSpecialEvent();
		// Each part is cloned, so the copy shares no period or schedule object with this event.
		if (periodAsEntry != null) s.periodAsEntry = (DsCalendarEntry)periodAsEntry.clone();
		if (periodAsRef != null) s.periodAsRef = (DsUrl)periodAsRef.clone();
		s.id = id;
		s.daily = (DsDailySchedule)daily.clone();
		s.priority = priority;
		s.description = new String(description);
		return s;
	}
	
	public void copyFrom(Object o)
	{
		DsSpecialEvent s = (DsSpecialEvent)o;
		
		description = new String(s.description);
		id = s.id;
		if(s.periodAsEntry != null)
		{
			// A same-typed entry is updated in place to keep the existing object. Otherwise a
			// clone is stored so that the source's entry is never shared.
			if(periodAsEntry != null && s.periodAsEntry.getTypeCode() == periodAsEntry.getTypeCode()) periodAsEntry.copyFrom(s.periodAsEntry);
			else periodAsEntry = (DsCalendarEntry)s.periodAsEntry.clone();
		}
		else periodAsEntry = null;
		if(s.periodAsRef != null)
		{
			if(periodAsRef != null && s.periodAsRef.getTypeCode() == periodAsRef.getTypeCode()) periodAsRef.copyFrom(s.periodAsRef);
			else periodAsRef = (DsUrl)s.periodAsRef.clone();
		}
		else periodAsRef = null;
		// The schedule is copied into the existing object instead of being replaced.
		daily.copyFrom(s.daily);
		priority = s.priority;
	}
	
	public boolean equals(Object o)
	{
		if(!(o instanceof DsSpecialEvent)) return false;
		
		DsSpecialEvent s = (DsSpecialEvent)o;
		
		// The id takes part in equality, so two events with equal contents but different ids
		// differ.
		if(id != s.id) return false;
		if(!description.equals(s.description)) return false;
		
		if (periodAsEntry == null && s.periodAsEntry != null) return false;
		if (periodAsEntry != null && s.periodAsEntry == null) return false;
		if (periodAsEntry != null && !periodAsEntry.equals(s.periodAsEntry)) return false;
		
		if (periodAsRef == null && s.periodAsRef != null) return false;
		if (periodAsRef != null && s.periodAsRef == null) return false;
		if (periodAsRef != null && !periodAsRef.equals(s.periodAsRef)) return false;
		
		return (daily.equals(s.daily) && priority == s.priority);
	}

	public String toString(FacetValues fv)
	{
		// The output has the form "id: description period priority schedule", for example "3:
		// Holiday <period> 8 <schedule>".
		String s = new StringBuffer().append(id).append(": ").append(description).append(" ").toString();
		if(periodAsEntry != null) s = new StringBuffer().append(s).append(periodAsEntry.toString()).append(" ").toString();
		else s = new StringBuffer().append(s).append(periodAsRef.toString()).append(" ").toString();
		return new StringBuffer().append(s).append(priority).append(" ").append(daily.toString()).toString();
	}

	public void readExternal(ObjectInput di) throws IOException, ClassNotFoundException
	{
		id = di.readInt();
		// The type code written by writeExternal selects the class through DsTable. Code 64 is
		// stored as the URL reference, and any other code is stored as a calendar entry.
		int tc = di.readInt();
		
		Externalizable e = DsTable.newInstance(tc);
		
		e.readExternal(di);
		if(tc != 64) periodAsEntry = (DsCalendarEntry)e;
		else periodAsRef = (DsUrl)e;

		// A fresh schedule is built and then filled from the stream, which replaces any schedule
		// the event held before.
		daily = new DsDailySchedule();
		daily.readExternal(di);
		
		priority = di.readInt();
		
		description = di.readUTF();
	}
	
	public void writeExternal(ObjectOutput dos) throws IOException
	{
		// The write order (id, period type code, period, schedule, priority, description) must
		// match readExternal exactly.
		dos.writeInt(id);
		if(periodAsEntry != null) 
		{
			dos.writeInt(periodAsEntry.getTypeCode());
			periodAsEntry.writeExternal(dos);
		}
		else
		{
			dos.writeInt(periodAsRef.getTypeCode());
			periodAsRef.writeExternal(dos);
		}
		daily.writeExternal(dos);
		
		dos.writeInt(priority);
		
		dos.writeUTF(description);
	}

	public DataSpeciesInfo getInfo() { return info; }

	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException e)
		{
			// A missing class surfaces as an Error, which makes the static initializer fail.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
