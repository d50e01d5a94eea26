/*
 * Copies an integer status input to a float status output on every execution. calculate reads the
 * input slot into a reusable holder, casts its value to float and writes the result to the output
 * slot. The input slot names defaultIntValue as its input default. The summary string shows the
 * formatted output.
 */
package tridium.control;

import tridium.foundation.dataspecies.DsDecimalFormat;
import tridium.foundation.dataspecies.DsFloatStatus;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsIntegerStatus;
import tridium.foundation.node.ControlNode;
import tridium.foundation.node.NodeInfo;

public class IntToFloatNode
  extends ControlNode
{

        //Node
        
        public String getType() { return "IntToFloat"; }
        public String getDisplayType() { return "ItoF"; }
        /**
         * The summary shows the last value written to the status output, formatted with the node's
         * decimalFormat slot, so it reflects the most recent execution.
         */
        public String getSummaryString()
        {
                DsFloatStatus val = (DsFloatStatus)get(STATUS_OUTPUT);
                DsDecimalFormat f = (DsDecimalFormat)get(DECIMAL_FORMAT);
                return f.format(val.getFloat());
        }

        //Executable

        // initExecutable - not necessary to init any data items, the class level
        // defaults and NodeInfo defaults initialize everything
        
        protected void calculate()
        {
                readInput(IntToFloatNode.STATUS_INPUT, statusInput);
                
                // Only the number is copied onto statusOutput. The int-to-float cast is exact up
                // to 2^24; beyond that it rounds, so 16777217 becomes 16777216.0.
                statusOutput.setFloat((float)statusInput.getInt());
                
                writeOutput(IntToFloatNode.STATUS_OUTPUT, statusOutput);
        }


//        - - - - - - - - - - - - - - - - - - -
//       - - - - NodeInfo stuff - - - - -
//        - - - - - - - - - - - - - - - - - - -
        
        public NodeInfo getStaticInfo() { return nodeInfo; }
        /**
         * Slot indices follow on from FIRST_INDEX in a fixed order, and LAST_INDEX must name the
         * final one because the NodeInfo is built from it.
         */
        public static final int FIRST_INDEX        = 13;    //first index past the i/o slots
        public static final int STATUS_INPUT       = FIRST_INDEX + 0;
        public static final int STATUS_OUTPUT      = FIRST_INDEX + 1;
        public static final int DEFAULT_INT_VALUE  = FIRST_INDEX + 2;
        public static final int DECIMAL_FORMAT     = FIRST_INDEX + 3;
        public static final int LAST_INDEX         = DECIMAL_FORMAT;        //index of the last slot
        protected static final NodeInfo nodeInfo = new NodeInfo(ControlNode.nodeInfo, LAST_INDEX);
        static
        {
                // setInputDefault ties this input to the defaultIntValue slot, which starts at the
                // DsInteger default. The output's display uses the decimalFormat slot.
                nodeInfo.add(STATUS_INPUT, "statusInput", "sIn", 50, 8,
                                        1192, new DsIntegerStatus())
                                        .addFacets().setInputDefault(DEFAULT_INT_VALUE);
                nodeInfo.add(STATUS_OUTPUT, "statusOutput", "sOut", 44, 8, 1224, new DsFloatStatus())
                                        .addFacets().setFormat(DECIMAL_FORMAT);
                nodeInfo.add(DEFAULT_INT_VALUE, "defaultIntValue", 5, 4, 8196, new DsInteger());
                nodeInfo.add(DECIMAL_FORMAT, "decimalFormat", 33, 7, 8196, new DsDecimalFormat());
        }
        
        /**
         * Both holders are reused on every calculate instead of being allocated per run.
         */
        private DsIntegerStatus statusInput = new DsIntegerStatus();
        private DsFloatStatus statusOutput = new DsFloatStatus();
}
