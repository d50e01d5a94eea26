package tridium.control;

import java.util.Vector;

import tridium.foundation.dataspecies.DsCalendarEntry;
import tridium.foundation.dataspecies.DsConcreteCalendarEntry;
import tridium.foundation.dataspecies.DsDate;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.dataspecies.DsTime;
import tridium.foundation.dataspecies.DsTrigger;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.node.ControlNode;
import tridium.foundation.node.ExecutableNode;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeInfo;

/**
 * DateTimeTriggerNode
 * <p>
 * Fires a trigger once on each included calendar day at the configured time.
 */
public class DateTimeTriggerNode
	extends ControlNode
{
////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////
	public static final int CMD_ID_CLEAR = 1000;

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////
	public static final int FIRST_INDEX = 13;

	/**
	 * Indices run 13 to 16, each one after the previous. LAST_INDEX must stay equal to the last of
	 * them.
	 */
	public static final int TRIGGER_DAY = FIRST_INDEX;
	public static final int TRIGGER_TIME = TRIGGER_DAY + 1;
	
	public static final int TIME_TRIGGER = TRIGGER_TIME + 1;
	
	public static final int LAST_TRIGGER = TIME_TRIGGER + 1;
	
	public static final int LAST_INDEX = LAST_TRIGGER;

////////////////////////////////////////////////////////////////
// NodeInfo
////////////////////////////////////////////////////////////////
	protected static final NodeInfo nodeInfo = new NodeInfo(ControlNode.nodeInfo, LAST_INDEX);
	/**
	 * These defaults are evaluated once, when the class loads. The day entry and lastTrigger start
	 * at the previous day, and the time starts at the load time.
	 */
	static
	{
		// TRIGGER_DAY is the calendar entry of days on which to trigger.
		nodeInfo.add(TRIGGER_DAY, "triggerDay", 28, 4, 4,
    				new DsConcreteCalendarEntry(DsDate.currentDate().getPrevDay()));

		// TRIGGER_TIME is the time of day at which to trigger.
		nodeInfo.add(TRIGGER_TIME, "triggerTime", 60, 4, 4, DsTime.currentTime());

		// TIME_TRIGGER is the trigger output.
		nodeInfo.add(TIME_TRIGGER, "timeTrigger", 63, 8, 64,
			new DsTrigger());
		
		// LAST_TRIGGER is the date of the most recent trigger.
		nodeInfo.add(LAST_TRIGGER, "lastTrigger", 30, 8, 6,
			DsDate.currentDate().getPrevDay());
	}
	
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

	private DsDateTime now;
	/**
	 * The date execute last saw. A mismatch with now marks a day rollover.
	 */
	private DsDate today;
	
	// set at startup when a trigger day was passed since the last trigger;
	// the trigger is then fired once on the next execute
	private boolean initTrigger = false;

////////////////////////////////////////////////////////////////
// Node Type
////////////////////////////////////////////////////////////////


	public String getType()
	{
		return "DateTimeTrigger";
	}

////////////////////////////////////////////////////////////////
// Node Display
////////////////////////////////////////////////////////////////

	public String getDisplayType()
	{
		return "DateTimeTrigger";
	}

	/**
	 * Returns property to show on summary view.
	 */
	public int getSummaryStringProperty()
	{
		return LAST_TRIGGER;
	}

////////////////////////////////////////////////////////////////
// Node Lifecycle 
////////////////////////////////////////////////////////////////
	/**
	 * Set up the current date and check for trigger days missed since the last trigger.
	 */
	protected void initExecutable()
	{
		// now is created only here and updated in place by readInputs, so this must run before
		// execute.
		now = DsDateTime.currentDateTime();
		// Cloned so today keeps the older date while now moves forward.
		today = (DsDate) now.getDate().clone();

		DsDate lastTrigger = (DsDate) get(LAST_TRIGGER);
			
		// Only make sense to have a initTrigger if the last trigger is anything but unspecified-
		if (lastTrigger.allUnspecified()) 
			return;
			
		// Only make sense to have a initTrigger if the last trigger was before today.
		if (!now.getDate().isAfter(lastTrigger))
			return;
			
		// Now, we find out if the triggerDay includes one of the days from lastTrigger to today
		DsCalendarEntry triggerDay = (DsCalendarEntry) get(TRIGGER_DAY);
		// Scans the days strictly between lastTrigger and today. Today itself is left to
		// checkTrigger. Example: lastTrigger Monday, today Thursday, so Tuesday and Wednesday are
		// checked. The loop ends because today was shown to be after lastTrigger.
		DsDate date = lastTrigger.getNextDay();
		while(!now.getDate().equals(date))
		{
			if (triggerDay.includes(date))
			{
				// found one, need initTrigger
				initTrigger = true;
				break;
			}
			date = date.getNextDay();
		}
	}

    public int[] getViews()
    {
        return Node.remove(Node.remove(super.getViews(), 0), 1);
    }

/////////////////////////////////////////////////////////////////////////
//  Triggering
/////////////////////////////////////////////////////////////////////////
	public void readInputs()
	{
		// Only now changes here. today is advanced by execute after its rollover check.
		now.setToCurrentDateTime();
	}
	
	/**
	 * Logic for Execution
	 */
	public void execute()
	{
		readInputs();
		DsCalendarEntry triggerDay = (DsCalendarEntry) get(TRIGGER_DAY);
	
		// Check if the day has rolled over
		if (!today.equals(now.getDate()))
		{
			// check for trigger at midnight
			if (triggerDay.includes(today) && !today.equals((DsDate) get(LAST_TRIGGER)))
			{
				// Day has rolled over and is in our range and we haven't already triggered it today
				set(LAST_TRIGGER, today, getHandle());
				// Catches a trigger day that passed midnight before its time was reached, and
				// fires for the day just ended.
				writeOutput(TIME_TRIGGER, ExecutableNode.SHARED_TRIGGER);
			}
			
			// Must follow the rollover check, which needs the old date.
			today.copyFrom(now.getDate());
		}
		
		// Fires at most once per day, because LAST_TRIGGER is set to today.
		if (checkTrigger(triggerDay))
		{
			// remember the trigger date, so we don't repeat today
			set(LAST_TRIGGER, now.getDate(), getHandle());
			writeOutput(TIME_TRIGGER, ExecutableNode.SHARED_TRIGGER);
		}
		else if (initTrigger)
		{
			// The startup catch-up fires once, and only on a pass where the regular trigger did
			// not. LAST_TRIGGER is left unchanged.
			writeOutput(TIME_TRIGGER, ExecutableNode.SHARED_TRIGGER);
			initTrigger = false;
		}
	}

	protected boolean checkTrigger(DsCalendarEntry triggerDay)
	{
	    // Check if the trigger day is one of those specified
	    if (!triggerDay.includes(now.getDate()))
	    	return false;
	    	
	    // Check if it's time, and the day hasn't already been triggered
		DsTime triggerTime = (DsTime) get(TRIGGER_TIME);
		// isBefore lets a time exactly equal to TRIGGER_TIME fire.
		if (now.getTime().isBefore(triggerTime))
			return false;
		if (now.getDate().equals((DsDate) get(LAST_TRIGGER)))
			return false;
		
		return true;    
	}
////////////////////////////////////////////////////////////////
// Commands 
////////////////////////////////////////////////////////////////
	public void getCommands(Vector list)
	{
		super.getCommands(list);
		addCmd(list, CMD_ID_CLEAR, "clear");
	}

	public boolean doCommand(NodeCommandEvent event)
	{
		switch(event.getCommandId())
		{
			case CMD_ID_CLEAR :
			{
				// Mark it like it's at least a day ago
				set(LAST_TRIGGER, DsDate.currentDate().getPrevDay(), getHandle());
				return true;
			}
			default : return super.doCommand(event);
		}
	}

	/**
	 * Return a reference to the static nodeInfo object for this class.
	 *
	 * @return a reference to the nodeInfo object.
	 */
	public NodeInfo getStaticInfo() { return nodeInfo; }

}
