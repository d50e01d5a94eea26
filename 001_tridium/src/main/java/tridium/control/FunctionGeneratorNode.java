/*
 * Produces a test signal on each execution, either a sine wave or a back-and-forth ramp, and
 * publishes it as the present value and on two outputs. calculate reads its settings from the
 * node's slots. It then advances either a private phase counter (sine) or the stored present value
 * (ramp), and clamps the result to the minValue and maxValue slots. Finally it writes the same
 * number to presentValue, to the prioritized output at the chosen priority level, and to the
 * status output. Ramp mode keeps its direction in the rampDirection slot and reverses it at each
 * limit, so the value bounces between the two limits.
 */
package tridium.control;

import java.util.Vector;

import tridium.foundation.Enum;
import tridium.foundation.dataspecies.DsDecimalFormat;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsFloatPriority;
import tridium.foundation.dataspecies.DsFloatStatus;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.enum_.ControlPriorityEnum;
import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.node.ControlNode;
import tridium.foundation.node.NodeInfo;

public class FunctionGeneratorNode
  extends ControlNode
{
        //Node
        
        public String getType() { return "FunctionGenerator"; }
        public String getDisplayType() { return "Func"; }
        /**
         * The summary string shown for the node is taken from the present value slot.
         */
        public int getSummaryStringProperty() { return PRESENT_VALUE; }
        
        //Executable
        
        // initExecutable - not necessary to init any data items, the class level
        // defaults and NodeInfo defaults initialize everything

        protected void calculate()
        {
                // Get local variable access to our data items.
                
                float pv               = getFloat(PRESENT_VALUE);
                float minValue         = getFloat(MIN_VALUE);
                float maxValue         = getFloat(MAX_VALUE);
                float increment        = getFloat(INCREMENT);
                int   degreesPerCycle  = getInt(DEGREES_PER_CYCLE);
                float offset           = getFloat(OFFSET);
                int   rampDirection    = getInt(RAMP_DIRECTION);
                
                // rampDirection holds +1 or -1, so this turns increment into a signed step for the
                // ramp. The same sign is applied to the amplitude in sine mode, so if the slot was
                // left at -1 by a descending ramp, the wave comes out inverted.
                increment *= rampDirection;
                
                ModeEnum mode = (ModeEnum)getEnum(MODE);
                if (mode == SINUSOID)
                {
                        // increment acts as the amplitude and offset as the centre line. The sine
                        // uses the counter before it is advanced, so with the counter at 0 the
                        // first output equals offset. With the defaults (increment 1, offset 0)
                        // the wave spans -1 to 1, and the -10/10 limits never cut it.
                        pv = increment * (float)Math.sin(counter) + offset;
                        // Degrees are turned into radians before they are added. At the default of
                        // 1 degree per cycle the counter grows by about 0.01745, so one full wave
                        // takes 360 executions. The counter is wrapped at one full turn, so it
                        // stays small for as long as the node runs.
                        counter = (float)((counter + degreesPerCycle * Math.PI / 180) % (2 * Math.PI));
                        // Clamping flattens the peaks when amplitude plus offset passes a limit.
                        // For example, increment 5 and offset 8 would reach 13 and be held at 10.
                        if (pv > maxValue) 
                        {
                                pv = maxValue;
                        }
                        else if (pv < minValue)
                        {
                                pv = minValue;
                        }
                }
                else if (mode == RAMP)
                {
                        // The ramp builds on the present value read from its slot, so it continues
                        // from whatever value that slot last held.
                        pv += increment;
                        // Reaching or passing a limit clamps the value to it and negates the
                        // stored direction; the new sign is only read at the start of the next
                        // execution. Example with step 1 and max 10: 9.5 becomes 10.5, is held at
                        // 10 and the direction turns to -1, so the next run yields 9.
                        if (pv >= maxValue) 
                        { 
                                pv = maxValue; 
                                setInt(RAMP_DIRECTION, -rampDirection, getHandle());
                        }
                        else if (pv <= minValue) 
                        { 
                                pv = minValue; 
                                setInt(RAMP_DIRECTION, -rampDirection, getHandle());
                        }
                }
                
                // Write our new value back to the database.
                
                ControlPriorityEnum priority = (ControlPriorityEnum)getEnum(PRIORITY_FOR_WRITING);
                // The prioritized value is reused on every execution. Its level comes from
                // priorityForWriting (level 16 by default), and setLevelNull(false) marks that
                // level as holding a value.
                prioritizedValue.setLevel(priority);
                prioritizedValue.setFloat(pv);
                prioritizedValue.setLevelNull(false);
                
                // this.pv is the reusable slot holder, distinct from the local pv that shadows it
                // inside this method.
                this.pv.setFloat(pv);
                set(PRESENT_VALUE, this.pv, getHandle());
                
                // Write our new output values.
                
                statusOutput.setFloat(pv);
                DsFloatPriority p = (DsFloatPriority)get(PRIORITIZED_OUTPUT);
                writeOutput(PRIORITIZED_OUTPUT, prioritizedValue);
                writeOutput(STATUS_OUTPUT, statusOutput);
        }


        ////
        // The enum constants must exist before the NodeInfo defaults refer to them.
        private static Vector ordinalVector = new Vector();
        /**
         * Ordinals 0 and 1 identify the two modes, and sinusoid is also the default the mode slot
         * starts with.
         */
        public static final ModeEnum SINUSOID = new ModeEnum(0, "sinusoid");
        public static final ModeEnum RAMP = new ModeEnum(1, "ramp");
        public static final ModeEnum DEFAULT = SINUSOID;
        
        /**
         * Values the rampDirection slot holds: +1 counts up and -1 counts down.
         */
        public static final int RAMP_UP = 1;
        public static final int RAMP_DOWN = -1;


//        - - - - - - - - - - - - - - - - - - -
//       - - - - NodeInfo stuff - - - - -
//        - - - - - - - - - - - - - - - - - - -
        

        public NodeInfo getStaticInfo() { return nodeInfo; }
        public static final int FIRST_INDEX = 13; //first index past the i/o slots
        /**
         * Each slot index is FIRST_INDEX plus a fixed offset. A new slot needs the next offset,
         * with LAST_INDEX moved to it, because the NodeInfo below is built from LAST_INDEX.
         */
        public static final int PRESENT_VALUE      =  FIRST_INDEX +  0;
        public static final int PRIORITIZED_OUTPUT =  FIRST_INDEX +  1;
        public static final int STATUS_OUTPUT      =  FIRST_INDEX +  2;
        public static final int MIN_VALUE          =  FIRST_INDEX +  3;
        public static final int MAX_VALUE          =  FIRST_INDEX +  4;
        public static final int INCREMENT          =  FIRST_INDEX +  5;
        public static final int MODE               =  FIRST_INDEX +  6;
        public static final int OFFSET             =  FIRST_INDEX +  7;
        public static final int DEGREES_PER_CYCLE  =  FIRST_INDEX +  8;
        public static final int PRIORITY_FOR_WRITING =  FIRST_INDEX +  9;
        public static final int DECIMAL_FORMAT     =  FIRST_INDEX + 10;
        public static final int RAMP_DIRECTION     =  FIRST_INDEX + 11;
        public static final int UNITS              =  FIRST_INDEX + 12;
        public static final int LAST_INDEX         =  UNITS; //index of the last slot
        protected static final NodeInfo nodeInfo = new NodeInfo(ControlNode.nodeInfo, LAST_INDEX);
        static
        {
                // Each add registers a slot at its index with a name, an optional short name for
                // the outputs, numeric codes and a default value. Facets link value slots to the
                // decimalFormat and units slots by index, so those two slots govern how the values
                // are shown.
                nodeInfo.add(PRESENT_VALUE, "presentValue", 7, 0, 200, new DsFloat())
                        .addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(UNITS);
                nodeInfo.add(PRIORITIZED_OUTPUT, "prioritizedOutput", "pOut", 42, 8, 1224, new DsFloatPriority())
                        .addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(UNITS);
                nodeInfo.add(STATUS_OUTPUT, "statusOutput", "sOut", 44, 8, 1224, new DsFloatStatus())
                        .addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(UNITS);
                // Defaults give a -10 to 10 band, a step or amplitude of 1, and 1 degree per cycle
                // for the sine.
                nodeInfo.add(MIN_VALUE, "minValue", 7, 4, 4, new DsFloat(-10.0f))
                        .addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(UNITS);
                nodeInfo.add(MAX_VALUE, "maxValue", 7, 4, 4, new DsFloat(10.0f))
                        .addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(UNITS);
                nodeInfo.add(INCREMENT, "increment", 7, 4, 4, new DsFloat(1.0f))
                        .addFacets().setFormat(DECIMAL_FORMAT);
                nodeInfo.add(MODE, "mode", 19, 4, 4, new DsEnum(SINUSOID));
                nodeInfo.add(OFFSET, "offset", 7, 4, 4, new DsFloat())
                        .addFacets().setFormat(DECIMAL_FORMAT);
                nodeInfo.add(DEGREES_PER_CYCLE, "degreesPerCycle", 5, 4, 4, new DsInteger(1));
                nodeInfo.add(PRIORITY_FOR_WRITING, "priorityForWriting", 19, 4, 4, new DsEnum(ControlPriorityEnum.LEVEL_16));
                nodeInfo.add(DECIMAL_FORMAT, "decimalFormat", 33, 7, 8196, new DsDecimalFormat());
                // Starts at 1, counting up; calculate flips it between 1 and -1 at each ramp
                // limit.
                nodeInfo.add(RAMP_DIRECTION, "rampDirection", 5, 4, 9, new DsInteger(1));
                nodeInfo.add(UNITS, "units", 19, 4, 8196, new DsEnum(EngUnitsEnum.NO_UNITS));
        }
        
        
                //Enum

        public final static class ModeEnum
                extends Enum
        {
                public final int getTypeCode() { return 19; }  //Enum

                /**
                 * All mode constants share the outer class's static ordinalVector.
                 */
                protected final Vector getOrdinalVector() { return ordinalVector; }
                public final Enum getDefault() { return DEFAULT; }

                ////
                ModeEnum(int ordinal, String tag) { super(ordinal, tag); }

                private String abbrTag;
        }
        
        // Properties and methods
        private float counter = 0;
        /**
         * The output holders are created once per node and refilled on every calculate, instead of
         * being allocated on each run.
         */
        private DsFloatPriority prioritizedValue = new DsFloatPriority();
        private DsFloatStatus statusOutput = new DsFloatStatus();
        private DsFloat pv = new DsFloat();
        private int rampDirection = RAMP_UP;
}
