/*
 * Combines two boolean status inputs with a selectable function (AND, OR, XOR or A-and-not-B). The
 * result is published as the present value, a prioritized output and a status output. execute
 * reads the inputs unless the node is out of service, then computes the result and derives
 * reliability from the inputs' fault state. Next it builds the status flags from out-of-service
 * and that reliability, and maps the result through trueCommand or falseCommand onto the
 * prioritized output. It then writes the slots and outputs. The holders are created in
 * initExecutable and reused, so values read earlier carry over between executions.
 */
package tridium.control;

import java.util.Vector;

import tridium.foundation.Enum;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsBooleanPriority;
import tridium.foundation.dataspecies.DsBooleanStatus;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.enum_.BooleanCmdEnum;
import tridium.foundation.enum_.ControlPriorityEnum;
import tridium.foundation.enum_.ReliabilityEnum;
import tridium.foundation.node.ControlNode;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.tags.DsBooleanEnumTags;

public class LogicNode
  extends ControlNode
{

        //Node
        
        public String getType()
        {
                return "Logic";
        }

        public String getDisplayType()
        {
                // The display type is the selected function's tag, for example A_AND_B, so it
                // follows the function slot.
                return getEnum(FUNCTION).getTag();
        }
        
        /**
         * To display the current output status in the control library, 
         * we should return as the summary string the value of the 
         * present value property
         */
        public int getSummaryStringProperty()
        {
                // The summary string shown for the node is taken from the present value slot.
                return PRESENT_VALUE;
        }

        //Executable
        
        protected void initExecutable()
        {
                // The parent is initialised first. execute dereferences every holder created here,
                // so this must run before the first execute.
                super.initExecutable();
                
                statusInputA = new DsBooleanStatus();
                statusInputB = new DsBooleanStatus();
                presentValue = new DsBoolean();
                prioritizedOutput = new DsBooleanPriority();
                statusOutput = new DsBooleanStatus();
                statusFlags = new DsStatusFlags();
                reliability = ReliabilityEnum.NO_FAULT_DETECTED;
                dsReliability = new DsEnum(reliability);
        }
        
        /**
         * Overrides execute itself rather than calculate(), so the whole read, compute and write
         * cycle happens here. The private calculate below is a separate two-argument helper.
         */
        public void execute()
        {
                boolean oosState = getBoolean(OUT_OF_SERVICE);
                
                // While out of service the inputs are not read. The result is then computed from
                // the values read on the last in-service run, or from false in the fresh holders
                // if there was none.
                if(!oosState)
                {
            		//read the input values
	                readInput(STATUS_INPUT_A, statusInputA);
	                readInput(STATUS_INPUT_B, statusInputB);
                }
                
                // calculate the present value based on logic function
        		presentValue.value = calculate(statusInputA.getBoolean(), statusInputB.getBoolean());
		        ControlPriorityEnum priority = (ControlPriorityEnum)getEnum(PRIORITY_FOR_WRITING);
				
                //Set the reliability property according to the reliability of the inputs.
		        if(!oosState)
		        {
			        // Reliability is only re-derived while in service and otherwise keeps its last
			        // value. A fault on either input gives UNRELIABLE_OTHER.
			        if(statusInputA.isFault() || statusInputB.isFault())
			        	reliability = ReliabilityEnum.UNRELIABLE_OTHER;
			        else
			        	reliability = ReliabilityEnum.NO_FAULT_DETECTED;
		        }
		        
	            //Update the in fault flag according to the reliability property.
		        statusFlags = getStatusFlagsCopy();
		        // Works on a copy of the node's status flags, so only the out-of-service and fault
		        // bits change. The fault bit depends on reliability, which is settled above, so
		        // that step must come first. The flags go back into slot 1, the status flags slot.
		        statusFlags.setOutOfService(getBoolean(OUT_OF_SERVICE));
		        statusFlags.setFault(reliability.isFault());
		        set(1, statusFlags, getHandle()); // status flags slot
		        
		        // Write the value of the prioritized output
		        prioritizedOutput.setLevel(priority);
                // The level comes from priorityForWriting and is marked non-null up front. A
                // command that is neither TRUE nor FALSE marks it null again.
                prioritizedOutput.setLevelNull(false);
		        // trueCommand and falseCommand map the logic result onto the command. For example,
		        // with trueCommand set to FALSE, a true result drives the output false.
		        if(presentValue.value)
		        {
		        	BooleanCmdEnum cmdEnum = (BooleanCmdEnum)getEnum(TRUE_COMMAND);
		        	if(cmdEnum == BooleanCmdEnum.TRUE)
		        		prioritizedOutput.setBoolean(true);
		        	else if(cmdEnum == BooleanCmdEnum.FALSE)
		        		prioritizedOutput.setBoolean(false);
		        	else
		        		prioritizedOutput.setLevelNull(true);
		        }
		        else
		        {
		        	BooleanCmdEnum cmdEnum = (BooleanCmdEnum)getEnum(FALSE_COMMAND);
		        	if(cmdEnum == BooleanCmdEnum.FALSE)
		        		prioritizedOutput.setBoolean(false);
		        	else if(cmdEnum == BooleanCmdEnum.TRUE)
		        		prioritizedOutput.setBoolean(true);
		        	else
		        		prioritizedOutput.setLevelNull(true);
		        }
		        
		        // write the value to the status output
		        statusOutput.setBoolean(presentValue.getBoolean());
		        // The status output carries the present value together with the same flags written
		        // to slot 1.
		        statusOutput.setStatusFlags(statusFlags);

                // update our present value and reliability
                set(PRESENT_VALUE,presentValue,getHandle());
                // dsReliability is a reused holder, refreshed with the current reliability before
                // the slot is written.
                dsReliability.setEnum(reliability);
                set(RELIABILITY, dsReliability, getHandle());
                
                // write our outputs
                writeOutput(PRIORTIZED_OUTPUT, prioritizedOutput);
                writeOutput(STATUS_OUTPUT, statusOutput);

        }

        // Do logic based on the function selected
        private final boolean calculate(boolean a, boolean b)
        {
                // Starts false, so a function value matching none of the four constants yields
                // false.
                boolean result = false;
                
                FunctionEnum function =  (FunctionEnum)getEnum(FUNCTION);
                // Worked cases: AND of true and false is false, OR of the same is true, and XOR of
                // true and true is false. NOT, tagged A_NOT_B, is true only when a is true and b
                // is false.
                if(function == AND)
                        result = (a && b);
                else if(function == OR)
                        result = (a || b);
                else if(function == XOR)
                        result = (a ^ b);
                else if(function == NOT)
                       result = (a && !b);
                
                return result;
        }

        ////
        // The enum constants must exist before the NodeInfo defaults refer to them.
        private static Vector ordinalVector = new Vector();
        /**
         * Ordinals 0 to 3 identify the functions, and their tags double as the display type; AND
         * is the default for the function slot.
         */
        public static final FunctionEnum AND = new FunctionEnum(0, "A_AND_B");
        public static final FunctionEnum OR = new FunctionEnum(1, "A_OR_B");
        public static final FunctionEnum XOR = new FunctionEnum(2, "A_XOR_B");
        public static final FunctionEnum NOT = new FunctionEnum(3, "A_NOT_B");
        public static final FunctionEnum DEFAULT = AND;
        
//        - - - - - - - - - - - - - - - - - - -
//       - - - - NodeInfo stuff - - - - -
//        - - - - - - - - - - - - - - - - - - -

        public NodeInfo getStaticInfo() { return nodeInfo; }
        public static final int FIRST_INDEX = 13;    //first index past the i/o slots
        
        /**
         * Slot indices follow on from FIRST_INDEX in a fixed order, and LAST_INDEX must name the
         * final one because the NodeInfo is built from it.
         */
        public static final int STATUS_INPUT_A      = FIRST_INDEX + 0;
        public static final int STATUS_INPUT_B      = FIRST_INDEX + 1;
        public static final int PRESENT_VALUE       = FIRST_INDEX + 2;
        public static final int PRIORTIZED_OUTPUT   = FIRST_INDEX + 3;
        public static final int STATUS_OUTPUT       = FIRST_INDEX + 4;
        public static final int DEFAULT_INPUT_A     = FIRST_INDEX + 5;
        public static final int DEFAULT_INPUT_B     = FIRST_INDEX + 6;
        public static final int FUNCTION            = FIRST_INDEX + 7;
        public static final int PRIORITY_FOR_WRITING = FIRST_INDEX + 8;
        public static final int ACTIVE_INACTIVE_TEXT = FIRST_INDEX + 9;
        public static final int RELIABILITY         = FIRST_INDEX + 10;
        public static final int OUT_OF_SERVICE      = FIRST_INDEX + 11;
        public static final int TRUE_COMMAND = FIRST_INDEX + 12;
        public static final int FALSE_COMMAND = FIRST_INDEX + 13;
        public static final int LAST_INDEX = FALSE_COMMAND; //index of the last slot
        protected static final NodeInfo nodeInfo = new NodeInfo(ControlNode.nodeInfo, LAST_INDEX);
        static
        {
                // Each input names its default slot through setInputDefault. The present value and
                // both outputs take their true/false text from the activeInactiveText slot.
                nodeInfo.add(STATUS_INPUT_A, "statusInputA", "sInA", 26, 8,
                                        1192, new DsBooleanStatus())
                                        .addFacets().setInputDefault(DEFAULT_INPUT_A);
                nodeInfo.add(STATUS_INPUT_B, "statusInputB", "sInB", 26, 8,
                                        1192, new DsBooleanStatus())
                                        .addFacets().setInputDefault(DEFAULT_INPUT_B);
                nodeInfo.add(PRESENT_VALUE, "presentValue",  1, 0, 200, new DsBoolean())
                	        .addFacets().setTags(ACTIVE_INACTIVE_TEXT);
                nodeInfo.add(PRIORTIZED_OUTPUT, "prioritizedOutput", "pOut", 24, 8, 1224, new DsBooleanPriority())
        	            .addFacets().setTags(ACTIVE_INACTIVE_TEXT);
                nodeInfo.add(STATUS_OUTPUT, "statusOutput", "sOut", 26, 8, 1224, new DsBooleanStatus())
	                    .addFacets().setTags(ACTIVE_INACTIVE_TEXT);
                nodeInfo.add(DEFAULT_INPUT_A, "defaultA", 1, 4, 8196, new DsBoolean());
                nodeInfo.add(DEFAULT_INPUT_B, "defaultB", 1, 4, 8196, new DsBoolean());
                nodeInfo.add(FUNCTION, "function", 19, 4, 8196, new DsEnum(DEFAULT)).addFacets(1);
                nodeInfo.add(PRIORITY_FOR_WRITING, "priorityForWriting", 19, 4, 4, new DsEnum(ControlPriorityEnum.LEVEL_16));
                nodeInfo.add(ACTIVE_INACTIVE_TEXT, "activeInactiveText", 70, 7, 8196, new DsBooleanEnumTags("true", "false"));
                // outOfService starts false and reliability starts at NO_FAULT_DETECTED, matching
                // the value initExecutable assigns.
                nodeInfo.add(OUT_OF_SERVICE, "outOfService", 1, 0, 132, new DsBoolean());
                nodeInfo.add(RELIABILITY, "reliability", 19, 0, 136, new DsEnum(ReliabilityEnum.NO_FAULT_DETECTED));
                // With trueCommand TRUE and falseCommand FALSE as defaults, the prioritized output
                // follows the logic result directly.
                nodeInfo.add(TRUE_COMMAND, "trueCommand", 19, 4, 4, new DsEnum(BooleanCmdEnum.TRUE));
                nodeInfo.add(FALSE_COMMAND, "falseCommand", 19, 4, 4, new DsEnum(BooleanCmdEnum.FALSE));
        }

        //Enum

        public final static class FunctionEnum
                extends Enum
        {
                public final int getTypeCode() { return 20; }  //Enum

                /**
                 * All function constants share the outer class's static ordinalVector.
                 */
                protected final Vector getOrdinalVector() { return ordinalVector; }
                public final Enum getDefault() { return DEFAULT; }

                ////
                FunctionEnum(int ordinal, String tag) { super(ordinal, tag); }

                private String abbrTag;
        }

         
        // other members
        private DsBooleanStatus statusInputA;
        /**
         * Holders are assigned in initExecutable and reused on every execute. The reliability
         * field carries its last value across out-of-service runs.
         */
        private DsBooleanStatus statusInputB;
        private DsBoolean presentValue;
        private DsBooleanPriority prioritizedOutput;
        private DsBooleanStatus statusOutput;
        private DsStatusFlags statusFlags;
        private ReliabilityEnum reliability;
        private DsEnum dsReliability;  
}
