/*
 * Fires a trigger output once per configured period, timing itself with Nre.ticks() and checking
 * the schedule each time execute runs. The field nextTrigger holds the tick at which the next
 * pulse is due, and -1 means nothing is scheduled. In that state, the next execute schedules one
 * period ahead without firing. Each later overdue execute moves the schedule on by exactly one
 * period and writes the shared trigger to TRIGGER, and every scheduling step publishes a
 * wall-clock estimate in NEXT_TRIGGER_TIME. A triggerPeriod change on the master, or the reset
 * command, puts nextTrigger back to -1 so timing restarts from the current tick.
 */
package tridium.control;

import java.util.Vector;

import tridium.foundation.dataspecies.DsDuration;
import tridium.foundation.dataspecies.DsTimestamp;
import tridium.foundation.dataspecies.DsTrigger;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.node.ControlNode;
import tridium.foundation.node.ExecutableNode;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeInfo;
import tridium.nre.Nre;

public class PeriodicTriggerNode extends ControlNode {
    public String getType()
    {
        return "PeriodicTrigger";
    }
    
    /** return the display type string for this node */
    public String getDisplayType()
    {
        return "PeriodicTrigger";
    }
    
    /** get the summary string for this node */
    public String getSummaryString()
    {
        return null;
    }

    protected void initExecutable() {
    }

    public int[] getViews() {
        return Node.remove(Node.remove(super.getViews(), 0), 1);
    }

    public void execute() {
        long now = Nre.ticks();
        if (nextTrigger == -1)
        {
            long millis = ((DsDuration)get(TRIGGER_PERIOD)).getDurationInMillis();
            nextTrigger = now + millis;
            long triggerTime = System.currentTimeMillis() + millis;
            set(NEXT_TRIGGER_TIME, new DsTimestamp(triggerTime), getHandle());
        }
        // The comparison is strict, so a tick equal to nextTrigger waits for the next execute, and
        // each execute fires at most once. The new due tick is counted from the old due tick
        // rather than from now, so a late run does not push later pulses back. Example: a period
        // of 60000 ms, due at 1000 and seen at 1050, gives lag 50, next due 61000, and a displayed
        // time of wall clock plus 59950 ms.
        if (now > nextTrigger)
        {
            long millis = ((DsDuration)get(TRIGGER_PERIOD)).getDurationInMillis();
            // how late this trigger fires; subtracted from the next displayed time
            long lag = now - nextTrigger;
            nextTrigger += millis;
            long triggerTime = System.currentTimeMillis() + millis - lag;
            set(NEXT_TRIGGER_TIME, new DsTimestamp(triggerTime), getHandle());
            writeOutput(TRIGGER, ExecutableNode.SHARED_TRIGGER);
        }
    }

    protected void notifyPropertyChange(NodePropertyChangeEvent event) {
        // Only the master clears the schedule on a period change; on any other node the event is
        // ignored here.
        if (!isMaster()) return;
        
        if (event.getProperty() == TRIGGER_PERIOD)
        {
            nextTrigger = -1;
        }
    }

    public void getCommands(Vector cmds) 
    {
        super.getCommands(cmds);
        addCmd(cmds,CMD_ID_RESET, "reset");
    }
    
    public boolean doCommand(NodeCommandEvent e)
    {
        switch(e.getCommandId()) 
        {
            case CMD_ID_RESET: 
                nextTrigger = -1;
                return true;
        }
        return super.doCommand(e);
    }

    /**
     * Package-private; -1 is the unscheduled state tested at the top of execute.
     */
    long nextTrigger = -1;
    
///////// Static Info
    
    protected static final NodeInfo nodeInfo = new NodeInfo(ControlNode.nodeInfo, PeriodicTriggerNode.LAST_INDEX);

    public static final int CMD_ID_RESET      = 1000;
    
    public static final int TRIGGER_PERIOD    = 13;
    public static final int TRIGGER           = 14;
    public static final int NEXT_TRIGGER_TIME = 15;
    /**
     * Passed to the NodeInfo constructor above and already set when nodeInfo initializes, because
     * it is a compile-time constant; keep it equal to the highest index added in the static block.
     */
    public static final int LAST_INDEX        = NEXT_TRIGGER_TIME;
    public static final int FIRST_INDEX       = TRIGGER_PERIOD;

    static
    {
        nodeInfo.add(TRIGGER_PERIOD,     "triggerPeriod",   35, 4, 65540, new DsDuration(1,0,0));
        nodeInfo.add(TRIGGER,            "trigger",         63, 8, 64,    new DsTrigger());
        nodeInfo.add(NEXT_TRIGGER_TIME,  "nextTriggerTime", 62, 0, 10,    new DsTimestamp());
    }

    public NodeInfo getStaticInfo() 
    {
        return nodeInfo;
    }

}
