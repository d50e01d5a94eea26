package tridium.apps.schedule.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.apps.schedule.ScheduleException;
import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.dataspecies.DsDate;

public class DsSpecialEventList extends DataSpecies
{
	private static final int INIT_LIST_SIZE = 12;
	private static final int MAX_LIST_SIZE = 365;
	
	protected static final DataSpeciesInfo info;
	
	static
	{
		info = new DataSpeciesInfo(DsSpecialEventList.dsSpecialEventListClass != null ? DsSpecialEventList.dsSpecialEventListClass : (DsSpecialEventList.dsSpecialEventListClass = loadClass("tridium.apps.schedule.dataspecies.DsSpecialEventList")));
		
		info.setProgramAccessible(false);
		info.add("seList", 80, 64);
	}
	
	//Gives the event an id above the highest one in use, or the lowest free id if that would overflow
	private final void assignId(DsSpecialEvent sEvent)
	{
		// Ids start at 2 because trip begins at 1 and the new id is trip+1, so an event given id 1
		// by other means is never collided with.
		int trip = 1;		
		if(seList != null) for(int x=0; x<seList.length; x++)
		{
			if(seList[x] != null  && seList[x].getId() > trip) trip = seList[x].getId();
		}
		// When the highest id is Integer.MAX_VALUE, trip+1 would overflow, so the lowest unused id
		// from 1 upward is searched for instead.
		if(trip < Integer.MAX_VALUE) sEvent.setId(trip+1);
		else
		{
			trip = 1;
			boolean tripFound = false;
			while(tripFound == false)
			{
				tripFound = true;
				// Restarts the scan after every hit until no event holds trip.
				for(int x=0; x<seList.length; x++)
				{
					if(seList[x] != null && seList[x].getId() == trip) 
					{
						tripFound = false;
						trip++;
						break;
					}
				}
			}
			sEvent.setId(trip);
		}
	}

	private static Class dsSpecialEventListClass;
	
	private DsSpecialEvent[] seList = null;
	
	public int getTypeCode() { return 81; }
		
	public int getEventCount() 
	{ 
		int count = 0;
		if(seList == null) return count;
		for(int x = 0; x < seList.length; x++)
			if(seList[x] != null)
				count++;
		return count;
	}

	//Return true if you find an existing event description
	public boolean exists(String description)
	{
		if(seList == null) return false;
		for(int x = 0; x<seList.length; x++)
			if(seList[x] != null)
				if ( seList[x].getDescription().equals(description) ) return true;
		return false;
	}
		
	public void addEvent(DsSpecialEvent sEvent) throws ScheduleException
	{
		if(seList == null) seList = new DsSpecialEvent[INIT_LIST_SIZE];
		
		int x = 0;
		
		//throw exception if we're adding a duplicate description
		if ( exists( sEvent.getDescription() )) throw new ScheduleException(1003);
		
		while(x < seList.length && seList[x] != null) x++;
		
		// Shows that a full list at MAX_LIST_SIZE is rejected. grow is called even when a free
		// slot exists, so the array gets larger on every add until it reaches 365.
		if(x == seList.length && seList.length == MAX_LIST_SIZE) throw new ScheduleException(1002);
		grow();
		assignId(sEvent);
		seList[x] = sEvent;
	}
	
	public void removeEvent(DsSpecialEvent sEvent)
	{
		if(seList == null) return;
		
		// Stops at the first null slot, as the list is kept packed from index 0.
		for(int x = 0; x < seList.length && seList[x] != null; x++)
		{
			if(seList[x] == sEvent) 
			{
				removeEvent(x);
				return;
			}
		}
	}
	
	public void removeEvent(int eventIndex)
	{
		if(seList == null || eventIndex >= seList.length) return;
		
		// Shifts later events left to close the gap, so indices above eventIndex change.
		for(int x = eventIndex; x < (seList.length - 1); x++) seList[x] = seList[x+1];
		seList[seList.length - 1] = null;
	}
	
	public void removeEventById(int id)
	{
		if (seList == null) return;
		
		for (int x = 0; x < seList.length; x++)
		{
			if (seList[x] != null && seList[x].getId() == id) { removeEvent(x); break; }
		}
	}
	
	public boolean removeEventByDescription(String description)
	{
		if (seList == null) return false;
		
		for(int x = 0; x < seList.length; x++)
		{
			if (seList[x] != null && seList[x].getDescription().equals(description)) { removeEvent(x); return true; }				
		}
		return false;
	}
	
	public void insertEvent(DsSpecialEvent sEvent, int eventIndex) throws ScheduleException
	{
		if(seList == null || seList.length == 0) 
		{
			seList = new DsSpecialEvent[INIT_LIST_SIZE];
			seList[0] = sEvent;
			assignId(sEvent);
			return;
		}
		
		// Grows only when the last slot is taken, so the shift below never drops an event.
		if(seList[seList.length-1] != null) 
		{
			if(seList.length == MAX_LIST_SIZE) throw new ScheduleException(1002);
			grow();
		}
		
		// Shifts right from eventIndex to open a slot; an eventIndex beyond the array throws
		// ArrayIndexOutOfBoundsException.
		if(eventIndex < (seList.length-1)) for(int x = (seList.length-2); x >= eventIndex; x--) seList[x+1] = seList[x];
	
		assignId(sEvent);
		seList[eventIndex] = sEvent;
	}
	
	public int getMaxSize() { return MAX_LIST_SIZE; }
		
	public DsSpecialEvent getEventById(int id)
	{
		if (seList == null) return null;
		
		for(int x = 0; x < seList.length; x++)
		{
			// Lookup stops at the first null, since it relies on the list being packed.
			if(seList[x] == null) return null;
			if(seList[x].getId() == id) return seList[x];
		}
		return null;
	}
	
	public DsSpecialEvent getEventByDescription(String description)
	{
		if (seList == null) return null;
		
		for(int x = 0; x < seList.length; x++)
		{
			if(seList[x] == null) return null;
			if(seList[x].getDescription().equals(description)) return seList[x];
		}
		return null;
	}
	
	
	public void setEventById(DsSpecialEvent event, int id)
	{
		//sets the id of the event to match the id you want to set
		event.setId(id);
		DsSpecialEvent toSet = getEventById(id);
		if (toSet != null) toSet.copyFrom(event);
	}
	
	public DsSpecialEvent getEvent(int eventIndex)
	{
		if(seList == null) return null;
		if(seList.length <= eventIndex) return null;
		return seList[eventIndex];
	}
	public DsSpecialEvent getEvent(DsDate date, DsDailyRef dRef)
	{
		if(seList == null) return null;

		DsSpecialEvent candidate = null; 
		for(int x = 0; x<seList.length; x++)
		{
			if(seList[x] != null && seList[x].isActive(date)) //event x is active on date
				if(candidate == null) 
				{	
					// dRef gets 31 and the slot index of the chosen event, or -1, -1 when none is
					// active.
					if (dRef != null) dRef.setValues(31, x);
					candidate = seList[x]; 
				}
				//just wanna use the candidate if it has a higher priority than the first one we found so seList[x].getPriority() is inversed here 
				else if (candidate.getPriority() > seList[x].getPriority()) 
				{
					if (dRef != null) dRef.setValues(31, x);
					candidate = seList[x];
				}
		}
		if (candidate == null && dRef != null) dRef.setValues(-1, -1);
		return candidate;
	}
	
	public DsSpecialEvent getEvent(DsSpecialEvent sEvent)
	{
		if ( sEvent == null) return null;
		if ( seList == null ) return null;
		
		for (int x = 0; x< seList.length; x++)
		{
			if (seList[x] == null) return null;
			if (seList[x].equals(sEvent)) return seList[x];
		}
		return null;
	} 
		
	//Deactivates all Special events in this list
	public void deactivate()
	{
		if(seList == null) return;
		
		for (int x = 0; x< seList.length; x++)
		{
			DsSpecialEvent s = seList[x];
			if(s == null) return;
			s.getDailySchedule().deactivate();
		}
	}
	
	private final void grow()
	{
		if(seList == null)
		{
			seList = new DsSpecialEvent[INIT_LIST_SIZE];
			return;
		}
		
		// Grows by INIT_LIST_SIZE, capped at MAX_LIST_SIZE: 12, 24, ... up to 365.
		DsSpecialEvent[] buff = new DsSpecialEvent[Math.min(MAX_LIST_SIZE, (seList.length + INIT_LIST_SIZE))];
		System.arraycopy(seList, 0, buff, 0, seList.length);
		seList = buff;
	}
		
	public DsSpecialEvent[] getSeList() 
	{ 
		return seList; 
	}
	
	public void setSeList(DsSpecialEvent[] seList) 
	{ 
		if(seList.length > MAX_LIST_SIZE) 
		{
			this.seList = new DsSpecialEvent[MAX_LIST_SIZE];
			System.arraycopy(seList, 0, this.seList, 0, MAX_LIST_SIZE);
		}
		else this.seList = seList;
		// Ids are reassigned to every event in order, each getting one above the current maximum.
		for(int x = 0; x < this.seList.length; x++) if(this.seList[x] != null) assignId(this.seList[x]);
	}
	/**
	 * Returns the next event in the list after specialEvent that is active on the
	 * given date, wrapping around the end of the list. If specialEvent is null or
	 * not active on date, the first active event is returned.
	 * @param date
	 * @param specialEvent
	 * @return the next active event, or null if no event is active on date
	 */
	public DsSpecialEvent getNextEvent(DsDate date, DsSpecialEvent specialEvent)
	{
		if(seList == null) return null;
		if(specialEvent != null && !specialEvent.isActive(date)) specialEvent = null; //specialEvent won't be active on date
		
		int x=0;
		//Find Some event in the list that is active
		DsSpecialEvent candidate = null; 
		while(x<seList.length)
		{
			if(seList[x] != null && seList[x].isActive(date)) //event x is active today
			{	
				candidate = seList[x];
				// With no current event, the first active one in list order is returned.
				if (specialEvent == null) return seList[x]; //Just return the first event found, that's ok we're good
				else
				{
					break;
				}
			}
			else x++;
		}
		if (candidate == null) //List is empty or no event in it is active on date
			return null;
		
		else //we found at least one active event and specialEvent is not null
		{
			//we need to find specialEvent
			//we know candidate != null at this point
			int startAtIndex = x; //start looking for specialEvent at index x, we know if we don't find it it's not in the list
			// Finds specialEvent by id, circling once from the first active index; if absent, x is
			// back at that index.
			do
			{
				candidate = seList[x];
				if (candidate!=null && candidate.getId() == specialEvent.getId()) break;
				else x = (x+1) % seList.length; //Going around the circle
				if (x == startAtIndex) break;
			} while (true);
			
			//x is the index of specialEvent, or the start index if it isn't in the list
			int startLookingAt = x;
			// Scans the rest of the circle for the next active event, which may be the starting
			// one itself.
			do
			{
				x = (x+1) % seList.length;
				if (seList[x]!=null && seList[x].isActive(date)) 
					return seList[x];
			} while (x!=startLookingAt);
			
			//no active event found after going around the list once
			return specialEvent;
		}
	}
	
	public Object clone()
	{
		DsSpecialEventList s = new DsSpecialEventList();
		
		if(seList == null) return s;
		
		s.seList = new DsSpecialEvent[seList.length];
		for(int x = 0; x<seList.length; x++) 
			if(seList[x] != null) 
				s.seList[x] = (DsSpecialEvent)seList[x].clone();
			else s.seList[x] = null;
			
		return s;
	}
	
	public synchronized void copyFrom(Object o)
	{
		DsSpecialEventList s = (DsSpecialEventList)o;
		
		if(s.seList == null) 
		{
			seList = null;
			return;
		}
		
		DsSpecialEvent[] buff = null;
		
		// The existing array and its events are reused when lengths match, so outside references
		// to those events see copied values.
		if(seList == null || seList.length != s.seList.length) buff = new DsSpecialEvent[s.seList.length];
		else buff = seList;
		for(int x = 0; x<s.seList.length; x++)
		{
			if(s.seList[x]==null) 
			{
				buff[x]=null;
				continue;
			}
			
			DsSpecialEvent finalEvent = null;
			
			if(buff[x]==null) finalEvent = null;
			else finalEvent = buff[x];
			
			if (finalEvent == null)	finalEvent = (DsSpecialEvent)s.seList[x].clone();
			else finalEvent.copyFrom(s.seList[x]);
			
			buff[x] = finalEvent;
		}
		seList = buff;
	}	
	public boolean equals(Object o)
	{
		if(!(o instanceof DsSpecialEventList)) return false;
		
		DsSpecialEventList s = (DsSpecialEventList)o;
		
		if(s.seList == null && seList == null) return true;
		if(s.seList == null && seList != null) return false;
		if(s.seList != null && seList == null) return false;
		if(s.seList.length != seList.length) return false;
		
		for(int x = 0; x<s.seList.length; x++)
		{
			if(s.seList[x] == null && seList[x] != null) return false;
			else if(s.seList[x] != null && seList[x] == null) return false;
			// An identical reference or two nulls skips equals, which avoids calling it on null.
			if(s.seList[x] != seList[x] && !s.seList[x].equals(seList[x])) return false;
		}
		
		return true;
	}
	
	public String toString(FacetValues fv)
	{
		if(seList == null) return "0\n";
		
		String s = new StringBuffer().append("").append(seList.length).append("\n").toString();
		// Prints the array length first, then the events up to the first empty slot.
		for(int x = 0; x < seList.length && seList[x] != null; x++) 
			s = new StringBuffer().append(s).append(seList[x].toString()).append("\n").toString();
		
		return s;
	}

	public void readExternal(ObjectInput di) throws IOException, ClassNotFoundException
	{
		int size = di.readInt();
		if(size < 0) throw new IOException("Invalid special event list size: " + size);
		// Capped at MAX_LIST_SIZE; extra events are still read to keep the stream in step, then
		// dropped.
		seList = new DsSpecialEvent[Math.min(size, MAX_LIST_SIZE)];
		
		boolean finished = di.readBoolean();
		int count = 0;
		// Each event is preceded by true and the list ends with false, matching writeExternal.
		while(finished == true)
		{
			DsSpecialEvent sEvent = new DsSpecialEvent();

			sEvent.readExternal(di);

			if (count < seList.length) seList[count++] = sEvent;
			finished = di.readBoolean();
		}
	}
	
	public void writeExternal(ObjectOutput dos) throws IOException
	{
		if(seList == null) 
		{
			// A null list is written as an empty list of size 12, so it reads back as a non-null
			// array.
			dos.writeInt(INIT_LIST_SIZE);
			dos.writeBoolean(false);
			return;
		}
		
		dos.writeInt(seList.length);
		for(int x = 0; x<seList.length; x++)
		{
			if(seList[x] != null)
			{
				dos.writeBoolean(true);
				seList[x].writeExternal(dos);
			}
		}
		dos.writeBoolean(false);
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
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
