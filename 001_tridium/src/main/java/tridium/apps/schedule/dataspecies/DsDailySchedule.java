/*
 * Keeps a fixed-capacity array of DsBooleanTimeValue events in ascending time order, with empty
 * slots only at the tail. addEvent finds the sorted position and either fills the first empty slot
 * or shifts later entries right through insertEvent; deleteEvent shifts entries left to close the
 * gap. Lookups, enumeration, clone, toString and writeExternal all stop at the first null, so they
 * rely on that packing. readExternal rebuilds the list through addEvent, so loaded events are
 * re-sorted and checked for duplicate times and capacity.
 */
package tridium.apps.schedule.dataspecies;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import tridium.apps.schedule.ScheduleException;
import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.dataspecies.DsTime;

public class DsDailySchedule extends DataSpecies
{
    /**
     * Leaves eventList null; readExternal or setEventList must assign an array before the other
     * methods are used.
     */
    public DsDailySchedule()
    {
    }

    public int getTypeCode()
    {
        return 78;
    }

    /**
     * numEvents is the capacity; every slot starts null.
     */
    public DsDailySchedule(int numEvents)
    {
        eventList = new DsBooleanTimeValue[numEvents];
    }

    public static DsDailySchedule def()
    {
        return new DsDailySchedule(DEFAULT_LIST_SIZE);
    }

    /**
     * Returns the live internal array, so writes through it change this schedule and can break the
     * ordering.
     */
    public DsBooleanTimeValue[] getEventList()
    {
        return eventList;
    }

    /**
     * An array of exactly DEFAULT_LIST_SIZE is adopted without copying and so stays shared with
     * the caller; shorter arrays are copied into a new 10-slot array, and longer ones make
     * System.arraycopy throw. The contents are neither sorted nor checked.
     */
    public void setEventList(DsBooleanTimeValue events[])
    {
        if (events.length != DEFAULT_LIST_SIZE)
        {
            eventList = new DsBooleanTimeValue[DEFAULT_LIST_SIZE];
            System.arraycopy(events, 0, eventList, 0, events.length);
        }
        else
        {
            eventList = events;
        }
    }

    // The list is kept sorted by time, with unused slots left null at the end.
    public void addEvent(DsBooleanTimeValue event)
        throws ScheduleException
    {
        // Example: slots hold 08:00 and 12:00. Adding 10:00 moves past 08:00, stops before 12:00
        // and is inserted at index 1. Adding 14:00 reaches the null at index 2 and is stored
        // there. Adding 12:00 again throws code 1000. The loop ends with i equal to the length
        // only when every slot is filled and the event is later than all of them, which throws
        // 1001.
        DsTime etime = event.getTime();
        int i = 0;
        do
        {
            if (i >= eventList.length || eventList[i] == null)
                break;
            if (etime.isAfter(eventList[i].getTime()))
            {
                i++;
                continue;
            }
            if (etime.isBefore(eventList[i].getTime()))
            {
                insertEvent(event, i);
                return;
            }
            if (etime.isEquivalent(eventList[i].getTime()))
                throw new ScheduleException(1000, etime);
        } while (true);
        if (i == eventList.length)
            throw new ScheduleException(1001);
        else
            eventList[i] = event;
    }

    protected void insertEvent(DsBooleanTimeValue event, int offset)
        throws ScheduleException
    {
        // Checking the last slot first ensures the right shift below never pushes an occupied slot
        // off the end.
        if (eventList[eventList.length - 1] != null)
            throw new ScheduleException(1001);
        if (offset < eventList.length - 1)
        {
            // Moves entries from the back so none is overwritten before it has moved. Example:
            // capacity 10 and offset 1 move slots 1..8 to 2..9.
            for (int i = eventList.length - 2; i >= offset; i--)
                eventList[i + 1] = eventList[i];

        }
        eventList[offset] = event;
    }

    /**
     * Shifts later entries left and clears the last slot, which keeps nulls at the tail. Returns
     * whatever was at offset, null if that slot was empty; an offset outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public DsBooleanTimeValue deleteEvent(int offset)
    {
        DsBooleanTimeValue event = eventList[offset];
        for (int i = offset; i < eventList.length - 1; i++)
            eventList[i] = eventList[i + 1];

        eventList[eventList.length - 1] = null;
        return event;
    }

    /**
     * Matches by identity or by equals, meaning the same time and value; the search stops at the
     * first null and returns null when nothing matches.
     */
    public DsBooleanTimeValue deleteEvent(DsBooleanTimeValue event)
    {
        for (int i = 0; i < eventList.length; i++)
        {
            DsBooleanTimeValue elem = eventList[i];
            if (elem == null)
                break;
            if (elem == event || elem.equals(event))
                return deleteEvent(i);
        }

        return null;
    }

    public DsBooleanTimeValue getEvent(int offset)
    {
        return eventList[offset];
    }

    public DsBooleanTimeValue getFirstEvent()
    {
        // Null when the schedule is empty.
        return eventList[0];
    }

    public DsBooleanTimeValue getLastEvent()
    {
        int lastIndex;
        // The loop stops at index 0, so an empty schedule returns eventList[0], which is null.
        for (lastIndex = eventList.length - 1; lastIndex > 0 && eventList[lastIndex] == null; lastIndex--);
        return eventList[lastIndex];
    }

    /**
     * Returns the last event whose time is not after the given time, so an equal time counts.
     * Example: with 08:00 and 12:00, time 12:00 gives the 12:00 event, 10:00 gives 08:00 and 07:00
     * gives null.
     */
    public DsBooleanTimeValue getPreviousEvent(DsTime time)
    {
        DsBooleanTimeValue prevEvent = null;
        int i = 0;
        do
        {
            if (i >= eventList.length)
                break;
            DsBooleanTimeValue event = eventList[i++];
            if (event == null || event.getTime().isAfter(time))
                break;
            prevEvent = event;
        } while (true);
        return prevEvent;
    }

    /**
     * Scans backward, keeping each event strictly after the time and stopping at the first one
     * strictly before it, so the result is the earliest later event. Events at an equal time
     * neither match nor stop the scan. Example: with 08:00, 12:00 and 18:00, time 12:00 gives
     * 18:00; time 19:00 gives null.
     */
    public DsBooleanTimeValue getNextEvent(DsTime time)
    {
        DsBooleanTimeValue nextEvent = null;
        for (int i = eventList.length - 1; i >= 0; i--)
        {
            DsBooleanTimeValue event = eventList[i];
            if (event == null)
                continue;
            if (event.getTime().isAfter(time))
                nextEvent = event;
            else
            if (event.getTime().isBefore(time))
                break;
        }

        return nextEvent;
    }

    /**
     * The enumeration reads the live array, so changes made while iterating are visible to it.
     */
    public Enumeration getEvents()
    {
        return (Enumeration)new EventEnumeration();
    }

    /**
     * Marks events at or after dt as ready and earlier ones as not ready. Example: dt 12:00 clears
     * ready on 08:00 and sets it on 12:00 and 18:00.
     */
    public void activate(DsTime dt)
    {
        for (int i = 0; i < eventList.length; i++)
            if (eventList[i] != null)
                eventList[i].setReady(!eventList[i].getTime().isBefore(dt));

    }

    public void activate()
    {
        for (int i = 0; i < eventList.length; i++)
            if (eventList[i] != null)
                eventList[i].setReady(true);

    }

    public void deactivate()
    {
        for (int i = 0; i < eventList.length; i++)
            if (eventList[i] != null)
                eventList[i].setReady(false);

    }

    /**
     * Keeps the same capacity and deep-copies each event up to the first null.
     */
    public Object clone()
    {
        DsDailySchedule copy = new DsDailySchedule();
        copy.eventList = new DsBooleanTimeValue[eventList.length];
        for (int i = 0; i < eventList.length && eventList[i] != null; i++)
            copy.eventList[i] = (DsBooleanTimeValue)eventList[i].clone();

        return copy;
    }

    /**
     * Reuses this schedule's existing event objects by copying into them in place and clones only
     * where no object exists at that index; a new array is allocated only when the capacities
     * differ. The result takes the source's capacity, and the source's null slots become null here
     * as well.
     */
    public void copyFrom(Object what)
    {
        if (this == what)
            return;
        DsBooleanTimeValue newList[] = eventList;
        DsDailySchedule sched = (DsDailySchedule)what;
        if (eventList.length != sched.eventList.length)
            newList = new DsBooleanTimeValue[sched.eventList.length];
        for (int i = 0; i < sched.eventList.length; i++)
            if (sched.eventList[i] == null)
            {
                newList[i] = null;
            }
            else
            {
                DsBooleanTimeValue newVal = null;
                if (i < eventList.length)
                    newVal = eventList[i];
                if (newVal == null)
                    newVal = (DsBooleanTimeValue)sched.eventList[i].clone();
                else
                    newVal.copyFrom(sched.eventList[i]);
                newList[i] = newVal;
            }

        eventList = newList;
    }

    /**
     * Compares slot by slot with equal capacity required, so schedules holding the same events at
     * capacities 10 and 12 are unequal.
     */
    public boolean equals(Object what)
    {
        if (!(what instanceof DsDailySchedule))
            return false;
        DsDailySchedule tmp = (DsDailySchedule)what;
        if (tmp.eventList.length != eventList.length)
            return false;
        for (int i = 0; i < eventList.length; i++)
        {
            if (eventList[i] == null)
            {
                if (tmp.eventList[i] != null)
                    return false;
                continue;
            }
            if (tmp.eventList[i] == null)
                return false;
            if (!eventList[i].equals(tmp.eventList[i]))
                return false;
        }

        return true;
    }

    public String toString(FacetValues context)
    {
        // The output starts with the capacity and a space, then each event's toString() separated
        // by single spaces; an empty schedule gives only "10 " at default size.
        String result = new String((new StringBuffer("")).append(eventList.length).append(" ").toString());
        if (eventList[0] == null)
            return result;
        for (int i = 0; i < eventList.length && eventList[i] != null; i++)
        {
            result = i <= 0 ? (new StringBuffer(String.valueOf(result))).append(eventList[i].toString()).toString() : (new StringBuffer(String.valueOf(result))).append(" ").append(eventList[i].toString()).toString();
        }

        return result;
    }

    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        // Stream layout is capacity, then the count of stored events, then each event in turn; a
        // negative capacity is rejected, and a count of zero or less reads no events.
        int listLength = in.readInt();
        if (listLength < 0)
            throw new InvalidObjectException("Invalid event list length: " + listLength);
        eventList = new DsBooleanTimeValue[listLength];
        int fullLength = in.readInt();
        for (int i = 0; i < fullLength; i++)
        {
            DsBooleanTimeValue be = new DsBooleanTimeValue();
            be.readExternal(in);
            try
            {
                // Re-adding through addEvent restores time order; a duplicate time or more events
                // than the capacity turns into IllegalStateException.
                addEvent(be);
            }
            catch (ScheduleException ex)
            {
                throw new IllegalStateException();
            }
        }

    }

    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        out.writeInt(eventList.length);
        // Counts the leading non-null events; with the tail-null packing this is the number of
        // stored events.
        int i = 0;
        do
        {
            if (i >= eventList.length)
                break;
            if (eventList[i] == null)
                break;
            i++;
        } while (true);
        out.writeInt(i);
        for (int j = 0; j < i; j++)
            eventList[j].writeExternal(out);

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

    private DsBooleanTimeValue eventList[];
    public static final int DEFAULT_LIST_SIZE = 10;
    private static Class dsDailyScheduleClass;
    protected static final DataSpeciesInfo info = new DataSpeciesInfo(dsDailyScheduleClass != null ? dsDailyScheduleClass : (dsDailyScheduleClass = loadClass("tridium.apps.schedule.dataspecies.DsDailySchedule")));

	static
	{
		info.setProgramAccessible(false);
		// Element type code 82 is the one DsBooleanTimeValue.getTypeCode returns.
		info.add("eventList", 82, 64);
	}

    /**
     * Inner class over the outer schedule's eventList; it ends at the first null slot or at the
     * end of the array, whichever comes first.
     */
    public class EventEnumeration
        implements Enumeration
    {

        public boolean hasMoreElements()
        {
            return index < eventList.length && eventList[index] != null;
        }

        public Object nextElement()
        {
            if (!hasMoreElements())
                throw new NoSuchElementException();
            else
                return eventList[index++];
        }

        private int index;

        public EventEnumeration()
        {
            index = 0;
        }
    }

}
