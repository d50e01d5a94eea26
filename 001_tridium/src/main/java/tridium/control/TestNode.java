/*
 * Exercises the control-node framework with one property of each plain, status, priority and
 * trigger species for float, boolean and integer values. Each execute reads the nine value inputs
 * into held fields, applies floatAdd, intAdd and booleanNot, and stamps the six status booleans
 * onto the status variants. It then sets the chosen priority level on the priority variants and
 * writes all nine values to the matching outputs. Commands print a line or fire typed triggers on
 * the trigger outputs, while triggers arriving on the trigger inputs are printed. Trapping a
 * property change commits it and starts a thread that posts a timed series of status-line
 * messages, and the static block registers every property, including a sample DxSet.
 */
package tridium.control;

import java.util.Vector;

import tridium.datax.DxObject;
import tridium.datax.DxSet;
import tridium.datax.DxSetMetaData;
import tridium.datax.DxSetRow;
import tridium.datax.types.DxBoolean;
import tridium.datax.types.DxFloat;
import tridium.datax.types.DxInteger;
import tridium.datax.types.DxNull;
import tridium.datax.types.DxStatusFlags;
import tridium.datax.types.DxString;
import tridium.datax.types.DxTimestamp;
import tridium.foundation.FacetValues;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsBooleanPriority;
import tridium.foundation.dataspecies.DsBooleanPriorityArray;
import tridium.foundation.dataspecies.DsBooleanStatus;
import tridium.foundation.dataspecies.DsBooleanTrigger;
import tridium.foundation.dataspecies.DsColor;
import tridium.foundation.dataspecies.DsDate;
import tridium.foundation.dataspecies.DsDecimalFormat;
import tridium.foundation.dataspecies.DsDxSet;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsFloatPriority;
import tridium.foundation.dataspecies.DsFloatPriorityArray;
import tridium.foundation.dataspecies.DsFloatStatus;
import tridium.foundation.dataspecies.DsFloatTrigger;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsIntegerPriority;
import tridium.foundation.dataspecies.DsIntegerPriorityArray;
import tridium.foundation.dataspecies.DsIntegerStatus;
import tridium.foundation.dataspecies.DsIntegerTrigger;
import tridium.foundation.dataspecies.DsSlaveSync;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.dataspecies.DsTest;
import tridium.foundation.dataspecies.DsTrigger;
import tridium.foundation.enum_.ControlPriorityEnum;
import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.event.StatusLineEvent;
import tridium.foundation.node.ControlNode;
import tridium.foundation.node.NodeCommandArg;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.node.TriggerData;
import tridium.foundation.tags.DsBooleanEnumTags;

public class TestNode extends ControlNode {
    public DsColor getWorkspaceGlyphBackground() {
        return new DsColor(255, 255, 255);
    }

    public int[] getViews() {
        return new int[] { 2, 3 };
    }

    public int getDefaultView() {
        return 2;
    }

    /** get the summary string for this node */
    public String getSummaryString() {
        return "test only";
    }

    /**
     * Each readInput call targets a held field that persists between runs; that field is then
     * adjusted and written to the matching output. Example: with f at 5 after reading and floatAdd
     * at its default 10, floatOut receives 15.
     */
    public void execute() {
        readInput(FLOAT_IN, f);
        readInput(SFLOAT_IN, fs);
        readInput(PFLOAT_IN, fp);
        readInput(BOOLEAN_IN, b);
        readInput(SBOOLEAN_IN, bs);
        readInput(PBOOLEAN_IN, bp);
        readInput(INT_IN, i);
        readInput(SINT_IN, is);
        readInput(PINT_IN, ip);

        // All settings are read before any held value changes; getPriority(PRIORITY).id supplies
        // the level number applied to the three priority variants further down.
        boolean bNull = getBoolean(PRIORITY_NULL);
        int priority = getPriority(PRIORITY).id;
        float fAdd = getFloat(FLOAT_ADD);
        boolean bNot = getBoolean(BOOLEAN_NOT);
        int iAdd = getInt(INT_ADD);
        boolean statusInAlarm = getBoolean(STATUS_ALARM);
        boolean statusFault = getBoolean(STATUS_FAULT);
        boolean statusOverride = getBoolean(STATUS_OVERRIDE);
        boolean statusOos = getBoolean(STATUS_OUT_OF_SERVICE);
        boolean statusUnack = getBoolean(STATUS_UNACK);
        boolean statusDown = getBoolean(STATUS_DOWN);

        cycles.value++;

        // The plain, status and priority floats get the same increment, so if they start equal
        // they stay equal; the integer additions below work the same way.
        f.setFloat(f.getFloat() + fAdd);
        fs.setFloat(fs.getFloat() + fAdd);
        fp.setFloat(fp.getFloat() + fAdd);

        // With booleanNot set, each boolean flips on every run, so an output wired back to its own
        // input toggles once per execute; otherwise each value is written back unchanged.
        if (bNot) {
            b.setBoolean(!b.getBoolean());
            bs.setBoolean(!bs.getBoolean());
            bp.setBoolean(!bp.getBoolean());
        } else {
            b.setBoolean(b.getBoolean());
            bs.setBoolean(bs.getBoolean());
            bp.setBoolean(bp.getBoolean());
        }

        // Integer addition wraps on overflow by Java rules, so intIn at Integer.MAX_VALUE with
        // intAdd 10 comes out as a large negative number.
        i.setInt(i.getInt() + iAdd);
        is.setInt(is.getInt() + iAdd);
        ip.setInt(ip.getInt() + iAdd);

        // The one status object is rebuilt from the six status properties on every run, so a flag
        // cleared in the settings clears on the next execute. The object is stored in inherited
        // property 1 and handed to the three status variants.
        status.setInAlarm(statusInAlarm);
        status.setFault(statusFault);
        status.setOverridden(statusOverride);
        status.setOutOfService(statusOos);
        status.setUnackedAlarm(statusUnack);
        status.setDown(statusDown);
        set(1, status, getHandle());

        fs.setStatusFlags(status);
        bs.setStatusFlags(status);
        is.setStatusFlags(status);

        // The same null flag and level go to all three priority variants, so after a run they
        // agree with one another.
        fp.setLevelNull(bNull);
        fp.setLevel(priority);

        bp.setLevelNull(bNull);
        bp.setLevel(priority);

        ip.setLevelNull(bNull);
        ip.setLevel(priority);

        writeOutput(FLOAT_OUT, f);
        writeOutput(SFLOAT_OUT, fs);
        writeOutput(PFLOAT_OUT, fp);

        writeOutput(BOOLEAN_OUT, b);
        writeOutput(SBOOLEAN_OUT, bs);
        writeOutput(PBOOLEAN_OUT, bp);

        writeOutput(INT_OUT, i);
        writeOutput(SINT_OUT, is);
        writeOutput(PINT_OUT, ip);
    }

    /**
     * Prints the event, commits it, then starts a fresh StatusLineThread. Each trap gets its own
     * thread, so traps closer together than one series interleave their messages for this node.
     */
    protected void trapPropertyChange(NodePropertyChangeEvent event) {
        System.out.println("\nTRAP: " + event);
        commitPropertyChange(event);
        new StatusLineThread(this).start(); 
    }
    
    public boolean supportsStatusLine()
    {
        return true;
    }
    
    /**
     * Static nested thread that holds its TestNode through an explicit field. It sleeps two
     * seconds before each of eight messages, the eighth being "quicky a", then sends seven more
     * quicky messages back to back, a closing message, and finally a StatusLineEvent carrying only
     * the handle. Any exception, including an interrupt during a sleep, is printed and the rest of
     * the series is skipped.
     */
    static class StatusLineThread extends Thread
    {
        public void run()
        {
            try
            {
                // Read once before the first sleep, so every event in the series carries the same
                // handle.
                int handle = outer.getHandle();
                Thread.sleep(2000); outer.dispatch(new StatusLineEvent(handle, "one"));
                Thread.sleep(2000); outer.dispatch(new StatusLineEvent(handle, "two"));
                Thread.sleep(2000); outer.dispatch(new StatusLineEvent(handle, "three"));
                Thread.sleep(2000); outer.dispatch(new StatusLineEvent(handle, "four"));
                Thread.sleep(2000); outer.dispatch(new StatusLineEvent(handle, 3, "warning five"));
                Thread.sleep(2000); outer.dispatch(new StatusLineEvent(handle, "six"));
                Thread.sleep(2000); outer.dispatch(new StatusLineEvent(handle, 4, "error seven"));
                Thread.sleep(2000); outer.dispatch(new StatusLineEvent(handle, "quicky a"));
                                    outer.dispatch(new StatusLineEvent(handle, "quicky b"));
                                    outer.dispatch(new StatusLineEvent(handle, "quicky c"));
                                    outer.dispatch(new StatusLineEvent(handle, "quicky d"));
                                    outer.dispatch(new StatusLineEvent(handle, "quicky e"));
                                    outer.dispatch(new StatusLineEvent(handle, "quicky f"));
                                    outer.dispatch(new StatusLineEvent(handle, "quicky g"));
                                    outer.dispatch(new StatusLineEvent(handle, "quicky h"));
                                    outer.dispatch(new StatusLineEvent(handle, 2, "Finished trap succssfully!!!"));
                                    outer.dispatch(new StatusLineEvent(handle));
            }
            catch(Exception e) { e.printStackTrace(); } 
        }
                
        StatusLineThread(TestNode outer)
        {
            super("TestNode.StatusLineThread");
            this.outer = outer;
        }
        
        private final TestNode outer;
    }

    /**
     * Command ids 77 to 84 must match the cases in doCommand. For ids 80 to 84, the species of the
     * argument decides the cast that doCommand applies, and the fireBoolean argument gets
     * open/close tags through its facets. The local FacetValues named f hides the DsFloat field f
     * inside this method.
     */
    protected void getCommands(Vector cmds) {
        super.getCommands(cmds);
        addCmd(cmds, 77, "on");
        addCmd(cmds, 78, "off");
        addCmd(cmds, 79, "clear", 40);

        addCmd(cmds, 80, "setFloat", 0, new NodeCommandArg(new DsFloat(75f)));

        addCmd(cmds, 81, "fireGeneric", 0);
        addCmd(cmds, 82, "fireFloat", 0, new NodeCommandArg(new DsFloat()));
        NodeCommandArg arg = new NodeCommandArg(new DsBoolean());
        FacetValues f = new FacetValues();
        f.setTags(new DsBooleanEnumTags("open","close"));
        arg.setFacets(f);
        addCmd(cmds, 83, "fireBoolean", 0, arg);
        addCmd(cmds, 84, "fireInteger", 0, new NodeCommandArg(new DsInteger()));
    }

    /**
     * Cases 77 to 80 only print, and 81 writes a new DsTrigger to tOut. Cases 82 to 84 unpack the
     * argument and fire it as a typed trigger on the matching output; for example, fireFloat with
     * 75.5 writes DsFloatTrigger(75.5) to tFloatOut. An argument of another species makes the cast
     * throw ClassCastException, and unknown ids go to the superclass.
     */
    public boolean doCommand(NodeCommandEvent e) {
        switch (e.getCommandId()) {
        case 77:
            System.out.println("On");
            return true;
        case 78:
            System.out.println("Off");
            return true;
        case 79:
            System.out.println("Clear!!!");
            return true;
        case 80: {
            System.out.println("SetFloat" + e.getArg());
            return true;
        }
        case 81:
            writeOutput(T_OUT, new DsTrigger());
            return true;
        case 82: {
            float v = ((DsFloat) e.getArg()).value;
            System.out.println("fire float trigger: " + v);
            writeOutput(TFLOAT_OUT, new DsFloatTrigger(v));
            return true;
        }
        case 83: {
            boolean v = ((DsBoolean) e.getArg()).value;
            System.out.println("fire boolean trigger: " + v);
            writeOutput(TBOOLEAN_OUT, new DsBooleanTrigger(v));
            return true;
        }
        case 84: {
            int v = ((DsInteger) e.getArg()).value;
            System.out.println("fire int trigger: " + v);
            writeOutput(TINT_OUT, new DsIntegerTrigger(v));
            return true;
        }
        }
        return super.doCommand(e);
    }

    /**
     * Routes by the property the trigger arrived on. The four trigger inputs print their value and
     * this node, and each cast assumes the trigger species registered for that input. Triggers on
     * any other property go to the superclass.
     */
    public void doHandleTrigger(TriggerData td) {
        switch (td.getTargetProperty()) {
        case T_IN:
            System.out.println("Generic Trigger: " + this);
            break;

        case TFLOAT_IN: {
            String v = "" + ((DsFloatTrigger) td.getTrigger()).getValue();
            System.out.println("Float Trigger: " + v + " -> " + this);
            break;
        }

        case TBOOLEAN_IN: {
            String v = "" + ((DsBooleanTrigger) td.getTrigger()).isValue();
            System.out.println("Boolean Trigger: " + v + " -> " + this);
            break;
        }

        case TINT_IN: {
            String v = "" + ((DsIntegerTrigger) td.getTrigger()).getValue();
            System.out.println("Integer Trigger: " + v + " -> " + this);
            break;
        }

        default:
            super.doHandleTrigger(td);
        }
    }

    public String[] getSuperCategories() {
        return SUPER_CATEGORIES;
    }

    /**
     * Builds one seven-column row in the order of the headers in the static block: the string, the
     * number, whether the number is odd, the number as a float, the caller's data, status flags
     * and the current time. The test number % 2 != 0 also marks negative odd numbers, since -3 % 2
     * is -1; for 3 the row holds true and 3.0.
     */
    private static final void addRow(Vector v, String str, int number, DxObject data, int status) {
        v.addElement(new DxSetRow(new DxObject[] { new DxString(str), new DxInteger(number),
            new DxBoolean(((number % 2) != 0)), new DxFloat(number), data, new DxStatusFlags(status),
            new DxTimestamp(System.currentTimeMillis()) }));
    }

    private DsInteger cycles = new DsInteger();

    /**
     * Held values that persist across execute runs; each run reads into, adjusts and writes out
     * these same objects.
     */
    private DsFloat f = new DsFloat();
    private DsFloatStatus fs = new DsFloatStatus();
    private DsFloatPriority fp = new DsFloatPriority();

    private DsBoolean b = new DsBoolean();
    private DsBooleanStatus bs = new DsBooleanStatus();
    private DsBooleanPriority bp = new DsBooleanPriority();

    private DsInteger i = new DsInteger();
    private DsIntegerStatus is = new DsIntegerStatus();
    private DsIntegerPriority ip = new DsIntegerPriority();

    /**
     * Rebuilt from the six status settings on every execute, then passed to property 1 and to the
     * three status variants.
     */
    private DsStatusFlags status = new DsStatusFlags();

    ///////// Static Info

    protected static final NodeInfo nodeInfo = new NodeInfo(ControlNode.nodeInfo, TestNode.LAST_INDEX);

    /**
     * The high half of each category constant matches the position of its name in
     * SUPER_CATEGORIES; for example, FLOAT_CATEGORY 0x20000 pairs with index 2, "Floats".
     */
    public static final int BOOLEAN_CATEGORY = 0x10000;
    public static final int FLOAT_CATEGORY = 0x20000;
    public static final int INTEGER_CATEGORY = 0x30000;
    public static final int EMPTY_1 = 0x40000;
    public static final int EMPTY_2 = 0x50000;

    public static final String SUPER_CATEGORIES[] = { "General", "Booleans", "Floats", "Integers", "Empty 1",
        "Empty 2" };

    /**
     * Property indexes form one block of offsets from T_IN, and offsets 0 through 45 are each used
     * exactly once. The block runs from inputs to outputs, then settings, the trigger output, the
     * sync pair and the data set.
     */
    public static final int T_IN = 13;
    public static final int FLOAT_IN = T_IN + 1;
    public static final int SFLOAT_IN = T_IN + 2;
    public static final int PFLOAT_IN = T_IN + 3;
    public static final int TFLOAT_IN = T_IN + 4;
    public static final int BOOLEAN_IN = T_IN + 5;
    public static final int SBOOLEAN_IN = T_IN + 6;
    public static final int PBOOLEAN_IN = T_IN + 7;
    public static final int TBOOLEAN_IN = T_IN + 8;
    public static final int INT_IN = T_IN + 9;
    public static final int SINT_IN = T_IN + 10;
    public static final int PINT_IN = T_IN + 11;
    public static final int TINT_IN = T_IN + 12;

    public static final int FLOAT_OUT = T_IN + 13;
    public static final int SFLOAT_OUT = T_IN + 14;
    public static final int PFLOAT_OUT = T_IN + 15;
    public static final int TFLOAT_OUT = T_IN + 16;
    public static final int BOOLEAN_OUT = T_IN + 17;
    public static final int SBOOLEAN_OUT = T_IN + 18;
    public static final int PBOOLEAN_OUT = T_IN + 19;
    public static final int TBOOLEAN_OUT = T_IN + 20;
    public static final int INT_OUT = T_IN + 21;
    public static final int SINT_OUT = T_IN + 22;
    public static final int PINT_OUT = T_IN + 23;
    public static final int TINT_OUT = T_IN + 24;

    public static final int PRIORITY = T_IN + 25;
    public static final int PRIORITY_NULL = T_IN + 26;
    public static final int FLOAT_ADD = T_IN + 27;
    public static final int FLOAT_DEFAULT = T_IN + 28;
    public static final int BOOLEAN_NOT = T_IN + 29;
    public static final int BOOLEAN_DEFAULT = T_IN + 30;
    public static final int INT_ADD = T_IN + 31;
    public static final int INT_DEFAULT = T_IN + 32;
    public static final int STATUS_ALARM = T_IN + 33;
    public static final int STATUS_FAULT = T_IN + 34;
    public static final int STATUS_OVERRIDE = T_IN + 35;
    public static final int STATUS_OUT_OF_SERVICE = T_IN + 36;
    public static final int STATUS_UNACK = T_IN + 37;
    public static final int STATUS_DOWN = T_IN + 38;
    public static final int DECIMAL_FORMAT = T_IN + 39;
    public static final int TRAPPABLE = T_IN + 40;
    public static final int TEST = T_IN + 41;
    public static final int T_OUT = T_IN + 42;

    public static final int MASTER_OUT = T_IN + 43;
    public static final int SLAVE_IN = T_IN + 44;
    public static final int DX = T_IN + 45;

    /**
     * Equals the index of DX and is passed to the NodeInfo constructor above; as a compile-time
     * constant it is already set when nodeInfo initializes. Keep it equal to the highest index
     * added below.
     */
    public static final int LAST_INDEX = T_IN + 45;
    public static final int FIRST_INDEX = T_IN;

    static {
        // Each call names its index explicitly, so registration order need not follow index order:
        // T_OUT is added second, and FLOAT_DEFAULT before FLOAT_ADD.
        nodeInfo.add(T_IN, "tIn", 63, 0, 32, new DsTrigger());
        nodeInfo.add(T_OUT, "tOut", 63, 0, 64, new DsTrigger());

        // Each value input names its type's default property through setInputDefault, and the
        // float inputs also name DECIMAL_FORMAT through setFormat. All float ports therefore refer
        // to one format property, and the inputs of each type refer to one shared default.
        nodeInfo.add(FLOAT_IN, "floatIn", 7, FLOAT_CATEGORY,
            16777258, new DsFloat())
            .addFacets().setInputDefault(FLOAT_DEFAULT)
            .setFormat(DECIMAL_FORMAT);
        nodeInfo.add(SFLOAT_IN, "sFloatIn", 44, FLOAT_CATEGORY,
            42, new DsFloatStatus())
            .addFacets().setInputDefault(FLOAT_DEFAULT)
            .setFormat(DECIMAL_FORMAT);
        nodeInfo.add(PFLOAT_IN, "pFloatIn", 43, FLOAT_CATEGORY + 2,
            42, new DsFloatPriorityArray())
            .addFacets().setInputDefault(FLOAT_DEFAULT)
            .setFormat(DECIMAL_FORMAT);
        nodeInfo.add(TFLOAT_IN, "tFloatIn", 45, FLOAT_CATEGORY,
            42, new DsFloatTrigger())
            .addFacets().setFormat(DECIMAL_FORMAT);

        nodeInfo.add(BOOLEAN_IN, "booleanIn", 1, BOOLEAN_CATEGORY,
            42, new DsBoolean())
            .addFacets().setInputDefault(BOOLEAN_DEFAULT);
        nodeInfo.add(SBOOLEAN_IN, "sBooleanIn", 26, BOOLEAN_CATEGORY,
            42, new DsBooleanStatus())
            .addFacets().setInputDefault(BOOLEAN_DEFAULT);
        nodeInfo.add(PBOOLEAN_IN, "pBooleanIn", 25, BOOLEAN_CATEGORY + 2,
            42, new DsBooleanPriorityArray())
            .addFacets().setInputDefault(BOOLEAN_DEFAULT);
        nodeInfo.add(TBOOLEAN_IN, "tBooleanIn", 27, BOOLEAN_CATEGORY,
            42, new DsBooleanTrigger());

        nodeInfo.add(INT_IN, "intIn", 5, INTEGER_CATEGORY,
            262186, new DsInteger())
            .addFacets().setInputDefault(INT_DEFAULT);
        nodeInfo.add(SINT_IN, "sIntIn", 50, INTEGER_CATEGORY,
            262186, new DsIntegerStatus())
            .addFacets().setInputDefault(INT_DEFAULT);
        nodeInfo.add(PINT_IN, "pIntIn", 49, INTEGER_CATEGORY + 2,
            262186, new DsIntegerPriorityArray())
            .addFacets().setInputDefault(INT_DEFAULT);
        nodeInfo.add(TINT_IN, "tIntIn", 51, INTEGER_CATEGORY,
            42, new DsIntegerTrigger());

        // Float outputs refer to the same DECIMAL_FORMAT property; the boolean and integer outputs
        // are registered without facets.
        nodeInfo.add(FLOAT_OUT, "floatOut", 7, FLOAT_CATEGORY,
            74, new DsFloat())
            .addFacets().setFormat(DECIMAL_FORMAT);
        nodeInfo.add(SFLOAT_OUT, "sFloatOut", 44, FLOAT_CATEGORY,
            74, new DsFloatStatus())
            .addFacets().setFormat(DECIMAL_FORMAT);
        nodeInfo.add(PFLOAT_OUT, "pFloatOut", 42, FLOAT_CATEGORY,
            74, new DsFloatPriority())
            .addFacets().setFormat(DECIMAL_FORMAT);
        nodeInfo.add(TFLOAT_OUT, "tFloatOut", 45, FLOAT_CATEGORY,
            74, new DsFloatTrigger())
            .addFacets().setFormat(DECIMAL_FORMAT);

        nodeInfo.add(BOOLEAN_OUT, "booleanOut", 1, BOOLEAN_CATEGORY,
            74, new DsBoolean());
        nodeInfo.add(SBOOLEAN_OUT, "sBooleanOut", 26, BOOLEAN_CATEGORY,
            74, new DsBooleanStatus());
        nodeInfo.add(PBOOLEAN_OUT, "pBooleanOut", 24, BOOLEAN_CATEGORY,
            74, new DsBooleanPriority());
        nodeInfo.add(TBOOLEAN_OUT, "tBooleanOut", 27, BOOLEAN_CATEGORY,
            74, new DsBooleanTrigger());

        nodeInfo.add(INT_OUT, "intOut", 5, INTEGER_CATEGORY,
            262218, new DsInteger());
        nodeInfo.add(SINT_OUT, "sIntOut", 50, INTEGER_CATEGORY,
            262218, new DsIntegerStatus());
        nodeInfo.add(PINT_OUT, "pIntOut", 48, INTEGER_CATEGORY,
            262218, new DsIntegerPriority());
        nodeInfo.add(TINT_OUT, "tIntOut", 51, INTEGER_CATEGORY,
            74, new DsIntegerTrigger());

        // Settings that execute reads each run; floatAdd and intAdd default to 10, so every run
        // adds 10 until they are changed.
        nodeInfo.add(PRIORITY, "priority", 19, 4, 4194308, new DsEnum(ControlPriorityEnum.DEFAULT));
        nodeInfo.add(PRIORITY_NULL, "nullPriority", 1, 4, 4194308, new DsBoolean(false));
        nodeInfo.add(FLOAT_DEFAULT, "floatDefault", 7, 4, 4202500, new DsFloat(0f));
        nodeInfo.add(FLOAT_ADD, "floatAdd", 7, 4, 4202500, new DsFloat(10f));
        nodeInfo.add(BOOLEAN_DEFAULT, "booleanDefault", 1, 4, 4202500, new DsBoolean());
        nodeInfo.add(BOOLEAN_NOT, "booleanNot", 1, 4, 4194308, new DsBoolean());
        nodeInfo.add(INT_DEFAULT, "intDefault", 5, 4, 4202500, new DsInteger(0));
        nodeInfo.add(INT_ADD, "intAdd", 5, 4, 5242884, new DsInteger(10));

        // The six flags that execute copies into the status object each run; all start false.
        nodeInfo.add(STATUS_ALARM, "statusAlarm", 1, 5, 4194308, new DsBoolean(false));
        nodeInfo.add(STATUS_FAULT, "statusFault", 1, 5, 4194308, new DsBoolean(false));
        nodeInfo.add(STATUS_OVERRIDE, "statusOverride", 1, 5, 4194308, new DsBoolean(false));
        nodeInfo.add(STATUS_OUT_OF_SERVICE, "statusOutOfServer", 1, 5, 4194308, new DsBoolean(false));
        nodeInfo.add(STATUS_UNACK, "statusUnack", 1, 5, 4194308, new DsBoolean(false));
        nodeInfo.add(STATUS_DOWN, "statusDown", 1, 5, 4194308, new DsBoolean(false));

        nodeInfo.add(DECIMAL_FORMAT, "decimalFormat", 33, 7, 8196, new DsDecimalFormat());

        nodeInfo.add(TRAPPABLE, "trappable", 30, 4, 32768, new DsDate())
            .addFacets(2).setFixedEngUnits(EngUnitsEnum.PERCENT);
        nodeInfo.add(TEST, "test", 98, 4, 8, new DsTest());

        nodeInfo.add(MASTER_OUT, "masterOut", 58, 8, 64, new DsSlaveSync());
        nodeInfo.add(SLAVE_IN, "slaveIn", 58, 8, 32, new DsSlaveSync());

        // Sample DxSet used as the default of the dx property. The headers follow the column order
        // that addRow builds, and column 1 ("int") gets an attribute. Four rows are added, the
        // fourth with a null string and DxNull data, and two set-level attributes follow.
        int[] types = { 9, 5, 4, 7, 1, 11, 10 };
        String[] headers = { "str", "int", "odd", "real", "var", "status", "time" } ;
        DxSetMetaData setInfo = new DxSetMetaData(types, headers);
        setInfo.putColumnAttribute(1, "intAttr", new DxString("int attr value"));
        Vector v = new Vector();
        addRow(v, "one", 1, new DxString("hello world"), 1);
        addRow(v, "two", 2, new DxInteger(3), 0);
        addRow(v, "three", 3, new DxBoolean(), 2);
        addRow(v, null, 4, new DxNull(), 0);
        DxSet set = new DxSet(setInfo, v);
        set.putAttribute("attr0", new DxInteger(7));
        set.putAttribute("attr1", new DxString("cool"));

        nodeInfo.add(DX, "dx", 110, 8, 4, new DsDxSet(set));
    }

    public NodeInfo getStaticInfo() {
        return nodeInfo;
    }

}
