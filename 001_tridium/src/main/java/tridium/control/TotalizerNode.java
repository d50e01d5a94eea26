package tridium.control;

import java.util.Vector;

import tridium.foundation.dataspecies.DsDecimalFormat;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsExecutionParameters;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsFloatStatus;
import tridium.foundation.dataspecies.DsTimestamp;
import tridium.foundation.dataspecies.DsTrigger;
import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.node.ControlNode;
import tridium.foundation.node.ExecutableNode;
import tridium.foundation.node.NodeConst;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.node.TriggerData;
import tridium.nre.Nre;

/*
 * Control.Totalizer is a ControlNode which totals
 * the PV input flow.
 */
public class TotalizerNode extends ControlNode
{
    // Private
    private static Vector ordinalVector = new Vector();

// Interval Enumerator class
    public static final class IntervalEnum						extends tridium.foundation.Enum
		{
        private String abbrTag;

        public final int getTypeCode()
            { return 21; }

        protected final Vector getOrdinalVector()
            { return TotalizerNode.ordinalVector; }

        public final tridium.foundation.Enum getDefault()
            { return TotalizerNode.DEFAULT; }

		  IntervalEnum(int i, String s)
		      { super(i, s); }
		}

// Interval enumerators
	public static final IntervalEnum HOURLY				    = new IntervalEnum(0, "hourly");
	public static final IntervalEnum MINUTELY           = new IntervalEnum(1, "minutely");
	public static final IntervalEnum DEFAULT            = MINUTELY;

// Property Ordinals
	public static final int FIRST_INDEX = 13;
	public static final int STATUS_INPUT                = 13;
	public static final int DEFAULT_INPUT               = 14;
	public static final int STATUS_OUTPUT			    = 15;
	public static final int PRESENT_VALUE			    = 16;
	public static final int UNITS                       = 17;
	public static final int TOTALIZATION_INTERVAL       = 18;
	public static final int PERSISTENT_VALUE		    = 19;
	public  static final int DECIMAL_FORMAT             = 20;
	public static final int RESET_TOTAL_TRIGGER         = 21;
	public static final int UPDATE_OUTPUT_TRIGGER       = 22;
	public static final int START_TIME                  = 23;

// Info definition
	public static final int LAST_INDEX                  = START_TIME;
	protected static final NodeInfo nodeInfo            = new NodeInfo(ControlNode.nodeInfo, LAST_INDEX);

// Class Static Initializer
	static
	{
		// Property 5 holds the execution parameters, and notifyPropertyChange later switches its
		// frequency when the interval changes.
		nodeInfo.property(5).setDefaultValue(new DsExecutionParameters(NodeConst.EXECUTE_NORMAL, NodeConst.EXECUTE_INPUT));
		
		nodeInfo.add(
			STATUS_INPUT, "statusInput", "sIn",
			44, 8, 1192,
			new DsFloatStatus())
			.addFacets().setFormat(DECIMAL_FORMAT).
				setInputDefault(DEFAULT_INPUT);

		nodeInfo.add(
			STATUS_OUTPUT, "statusTotal", "sTot",
			44, 8, 1224,
			new DsFloatStatus())
			.addFacets().setFormat(DECIMAL_FORMAT).
				setEngUnits(UNITS);

		nodeInfo.add(
			PRESENT_VALUE, "presentValue", 7, 0, 136,
			new DsFloat())
			.addFacets().setFormat(DECIMAL_FORMAT).
				setEngUnits(UNITS);

		nodeInfo.add(
			DEFAULT_INPUT, "defaultInput", 7, 4, 8196,
			new DsFloat())
			.addFacets().setFormat(DECIMAL_FORMAT);

		nodeInfo.add(
			UNITS, "units", 19, 4, 8196,
			new DsEnum(EngUnitsEnum.NO_UNITS));

		nodeInfo.add(
			TOTALIZATION_INTERVAL, "totalizationInterval", 19, 4, 65540,
			new DsEnum(MINUTELY));

		nodeInfo.add(
			PERSISTENT_VALUE, "persistentValue", 7, 0, 5,
			new DsFloat());

		nodeInfo.add(
			DECIMAL_FORMAT, "decimalFormat", 33, 7, 8196,
			new DsDecimalFormat());

		nodeInfo.add(
			RESET_TOTAL_TRIGGER, "resetTotalTrigger", 63, 8, 32,
			new DsTrigger());

		nodeInfo.add(
			UPDATE_OUTPUT_TRIGGER, "updateOutputTrigger", 63, 8, 64,
			new DsTrigger());

		nodeInfo.add(
			START_TIME, "startTime", 62, 4, 6,
			new DsTimestamp());
}

// Instance fields
	private DsFloatStatus statusInput;
	private DsFloatStatus statusOutput;
	private DsFloat presentValue;
	private long lastTotalizationTime;
	private long lastPersistTime;
	private long lastExecuteTime;
	private double subTotal;
	private boolean resetTotalFlag;

/**
* Return the node type
*/
public String getType() { return "Totalizer"; }
public String getDisplayType() { return "Total"; }
public int getSummaryStringProperty() { return PRESENT_VALUE; }

/**
* Notify that a settable property has changed.
*/
protected void notifyPropertyChange(NodePropertyChangeEvent event)
{
   // Only applicable on the master
   if (!isMaster()) return;

   switch (event.getProperty())
   {
       // If the Totalization Interval has changed, update execution parameters and reset the total
       case TOTALIZATION_INTERVAL:
           DsEnum newValue = (DsEnum)event.getNewValue();
           
           // Create new execution parameters from existing ones
           DsExecutionParameters execParams = new DsExecutionParameters((DsExecutionParameters)(get(5)));
           
           // The previous execution parameters are copied rather than changed in place, so only
           // the frequency differs from what property 5 held before.
           if ((IntervalEnum)newValue.getEnum() == MINUTELY) 
           {
               execParams.setFrequency(NodeConst.EXECUTE_NORMAL);
           } 
           else
           { 
               execParams.setFrequency(NodeConst.EXECUTE_FIXED_MINUTELY);
           }
           // Changing the interval also resets the total below, because a subtotal gathered at one
           // interval length would be averaged with the other length.
           set (5, execParams, event.getWho());
           
           resetTotal(event.getWho());
           break;

       default:
           break;
   }
}

/**
* Inits before executing:
*	- initialize instance fields, including reusables
*	- initial calculation of output
*/
protected void initExecutable()
{
	super.initExecutable();

	// Init instance fields, including reusable objects
	presentValue = new DsFloat();
	statusInput = new DsFloatStatus();
	statusOutput = new DsFloatStatus();

	// All three timers start from the same tick, so the first execute integrates only from this
	// point.
	long nowTicks = Nre.ticks();
	lastTotalizationTime = nowTicks;
	lastPersistTime = nowTicks;
	lastExecuteTime = nowTicks;

	// Init outputs
	statusOutput.setFloat(getFloat(PERSISTENT_VALUE));
	set(PRESENT_VALUE, get(PERSISTENT_VALUE), getHandle());
	writeOutput(STATUS_OUTPUT, statusOutput);
}

/**
* Control.Totalizer execute is called at intervals to:
*	- calculate outputs
*/
public void execute()
{
	// Reset Totalizer
	if (resetTotalFlag)
	{
	   // The reset itself only sets a flag, and the timers and subtotal are cleared here on the
	   // next execute, so the reading taken before that execute is discarded.
	   long nowTicks = Nre.ticks();
	   lastTotalizationTime = nowTicks;
	   lastPersistTime = nowTicks;
	   lastExecuteTime = nowTicks;
	   subTotal = 0.0;
	   resetTotalFlag = false;
	   writeOutput(UPDATE_OUTPUT_TRIGGER, ExecutableNode.SHARED_TRIGGER);
	}
	
   // Read current input
	readInput(STATUS_INPUT, statusInput);
	
   // Get totalizer interval
   long totalizationInterval;
	// Only MINUTELY selects the one-minute interval. Any other value, including HOURLY, uses one
	// hour.
	if ((IntervalEnum)getEnum(TOTALIZATION_INTERVAL) 
		== MINUTELY)
	{
      totalizationInterval = 60*1000;
	}
	else
	{
       totalizationInterval = 60*60*1000;
	}
        
    // Accumulate current reading * elapsed time
	float input = statusInput.getFloat();
	long nowTicks = Nre.ticks();
	// Integrates input over the ticks since the last execute. For example, an input of 2.0 held
	// for 500 ticks adds 1000.0 to the subtotal.
	double capacity = input * (nowTicks - lastExecuteTime);
	subTotal += capacity;
	
	// Is it time to update the output?
	if (nowTicks - lastTotalizationTime > totalizationInterval)
	{
   	    // Update output value with averaged subtotal
   	    float output = statusOutput.getFloat();
   	    // Dividing by the interval length turns the integral into one interval's worth of flow.
   	    // For example, an input of 3.0 held for a 60000 tick minute gives 180000.0 / 60000 = 3.0
   	    // added to the total.
   	    output += (float)(subTotal / totalizationInterval);

   	    // Set the output values
   	    statusOutput.setFloat(output);
   	    presentValue.setFloat(output);
    	    
   	    // Update output values
   	    set(PRESENT_VALUE, presentValue, getHandle());
	    writeOutput(STATUS_OUTPUT, statusOutput);
	    
	    // Update totalization info
	    writeOutput(UPDATE_OUTPUT_TRIGGER, ExecutableNode.SHARED_TRIGGER);
	    // The next interval is measured from this execute, not from the exact boundary, so any
	    // overrun past the interval is not carried forward.
	    lastTotalizationTime = nowTicks;
	    subTotal = 0.0;
	}
	
   // Is it time to persist the output value?
   if (nowTicks - lastPersistTime > 60*1000)
   {
        // Take a snapshot of the present value
   	    setFloat(PERSISTENT_VALUE, statusOutput.getFloat(), getHandle());
   	    
        // Update state
        lastPersistTime = nowTicks;
   }
   
   // Update execution time
   lastExecuteTime = nowTicks;
}

/**
* Reset the Totalizer
*/
private final void resetTotal(int who)
{
	// The persisted value is cleared as well, otherwise the next initExecutable would restore the
	// old total.
	setFloat(PERSISTENT_VALUE, 0.0F, who);
	setFloat(PRESENT_VALUE, 0.0F, who);
	set(START_TIME, new DsTimestamp(System.currentTimeMillis()), who);
	// This flag makes the next execute restart the timing and drop the subtotal, so no flow
	// collected before the reset reaches the new total.
	resetTotalFlag = true;
	statusOutput.setFloat(0.0F);
    writeOutput(STATUS_OUTPUT, statusOutput);
}

/**
* Get commands
*/
protected void getCommands(Vector commandVector)
   {
   super.getCommands(commandVector);
// Reset Totalizer
   addCmd(commandVector, 17, "resetTotal", 41);
   }

/**
* Command is fired.
*/
protected boolean doCommand(NodeCommandEvent event)
   {
   boolean ret = true;
   switch (event.getCommandId())
      {
      case 17:
      // Reset Totalizer
			resetTotal(event.getWho());
         break;
      default:
         ret = super.doCommand(event);
      }
   return (ret);
   }

/**
* doHandleTrigger is called to deliver an input (or output) Trigger
*/
public void doHandleTrigger(TriggerData triggerData)
{
	switch (triggerData.getTargetProperty())
	{
		case RESET_TOTAL_TRIGGER:
        // Call reset total for the source of the Trigger Data
			resetTotal(triggerData.getSourceNode().getHandle());
			break;
		default:
			// Pass this off to the ControlNode
			super.doHandleTrigger(triggerData);
			break;
	}
}

/**
* Return the node information.
*/
public NodeInfo getStaticInfo() { return (nodeInfo); }
}
