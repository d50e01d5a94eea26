/*
 * Logs a float input that carries status flags into a log buffer, and writes a value derived from
 * the buffered records to an output property. initExecutable creates three working DsFloatStatus
 * holders that buildRecord, isChangeOfValue and writeOutputs reuse, so it must run before any of
 * them. isChangeOfValue decides whether an input differs enough from the last accepted one.
 * buildRecord turns an input into a log record, holding either the raw value or, in delta mode,
 * the change since lastValue, and writeOutputs applies the selected output function over the
 * buffer. buildChartSeries and getBufferFacets expose the buffer and the input's facets.
 */
package tridium.apps;

import java.util.Enumeration;
import java.util.Vector;

import tridium.foundation.DataSpecies;
import tridium.foundation.Enum;
import tridium.foundation.FacetValues;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsDecimalFormat;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsFloatStatus;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.node.NodeInfo;
import tridium.log.LogControlNode;
import tridium.log.dataspecies.DsFloatLogRecord;
import tridium.log.dataspecies.DsLogRecord;
import tridium.web.cx.pub.data.FloatRecord;
import tridium.web.cx.pub.data.Series;

public class AnalogLogNode
    extends LogControlNode
{
///////////////////////////////////////////////////////////////////////////
// Enums
///////////////////////////////////////////////////////////////////////////

    private static Vector outputFunctionOrdVector = new Vector(4);
    /**
     * The output function choices, with ordinals 0 to 4. writeOutputs compares the outputFunction
     * property against these exact instances.
     */
    public static final OutputFunctionEnum
                                        CURRENT = new OutputFunctionEnum(0, "current");
    public static final OutputFunctionEnum
                                        MINIMUM = new OutputFunctionEnum(1, "minimum");
    public static final OutputFunctionEnum
                                        MAXIMUM = new OutputFunctionEnum(2, "maximum");
    public static final OutputFunctionEnum
                                        AVERAGE = new OutputFunctionEnum(3, "average");
    public static final OutputFunctionEnum
                                        SUM     = new OutputFunctionEnum(4, "sum");

///////////////////////////////////////////////////////////////////////////
// Indices
///////////////////////////////////////////////////////////////////////////

    public static final int    STATUS_INPUT        = 31;
    /**
     * Property indices continue after the base log control node's indices and run from 31 to 39.
     * LAST_INDEX sizes the NodeInfo below.
     */
    public static final int    STATUS_OUTPUT       = 32;
    public static final int    OUTPUT_FUNCTION     = 33;
    public static final int    CHANGE_TOLERANCE    = 34;
    public static final int    DECIMAL_FORMAT      = 35;
    public static final int    DELTA_LOGGING       = 36;
    public static final int    LAST_VALUE          = 37;
    public static final int    UNITS               = 38;
    public static final int    HOLE_VALUE          = 39;
    public static final int    FIRST_INDEX         = STATUS_INPUT;
    public static final int    LAST_INDEX          = HOLE_VALUE;

///////////////////////////////////////////////////////////////////////////
// NodeInfo
///////////////////////////////////////////////////////////////////////////

    protected static final NodeInfo  nodeInfo =
        new NodeInfo(LogControlNode.nodeInfo, LAST_INDEX);
    /**
     * Both status properties draw their format and engineering-units facets from the decimalFormat
     * and units properties.
     */
    static
    {
        nodeInfo.add(
            STATUS_INPUT, "statusInput", "sIn",
            44,
            8, 1194,
            new DsFloatStatus()).
                addFacets().
                    setFormat(DECIMAL_FORMAT).
                    setEngUnits(UNITS);

        nodeInfo.add(
            STATUS_OUTPUT, "statusOutput", "sOut",
            44,
            8, 202,
            new DsFloatStatus()).
                addFacets().
                    setFormat(DECIMAL_FORMAT).
                    setEngUnits(UNITS);

        nodeInfo.add(
            OUTPUT_FUNCTION, "outputFunction",
            19,
            4, 8196,
            new DsEnum(CURRENT));

        // changeTolerance defaults to 0.01 and carries a facet minimum of 1e-11. isChangeOfValue
        // uses it as the smallest difference that counts as a change.
        nodeInfo.add(
            CHANGE_TOLERANCE, "changeTolerance",
            7,
            4, 4,
            new DsFloat(0.01f)).
                addFacets().
                    setMin(1e-11f);

        nodeInfo.add(
            DECIMAL_FORMAT, "decimalFormat",
            33,
            7, 8196,
            new DsDecimalFormat());

        nodeInfo.add(
            DELTA_LOGGING, "deltaLogging",
            1,
            4, 4,
            new DsBoolean(false));

        nodeInfo.add(
            LAST_VALUE, "lastValue",
            7,
            8, 5,
            new DsFloat(0.0f));

        nodeInfo.add(
            UNITS, "units",
            19,
            4, 8196,
            new DsEnum(EngUnitsEnum.DEFAULT));

        nodeInfo.add(
            HOLE_VALUE, "holeValue",
            7,
            7, 517,
            new DsFloat(Float.NaN));

    }

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////

    private DsFloatStatus lastRecordValue;
    /**
     * lastCovValue is the last input that isChangeOfValue accepted, and sOut is the reusable
     * holder written to statusOutput. Both, like lastRecordValue above, are created in
     * initExecutable.
     */
    private DsFloatStatus lastCovValue;
    private DsFloatStatus sOut;

///////////////////////////////////////////////////////////////////////////
// Public
///////////////////////////////////////////////////////////////////////////

    public String getType()
    {
        return "AnalogLog";
    }

    protected Series buildChartSeries(String yAxis)
    {
        // Every buffered record is cast to DsFloatLogRecord and turned into a point of timestamp
        // and float. The series unit label is the abbreviated tag of the units property.
        DataSpecies[] records = getBuffer().getLogRecords();

        FloatRecord[] outputRecords = new FloatRecord[records.length];

        for (int i = 0; i < outputRecords.length; i++)
        {
            DsFloatLogRecord rec = (DsFloatLogRecord) records[i];
            outputRecords[i] = new FloatRecord(rec.getTimestampMillis(), rec.getFloat());
        }

        return new Series(yAxis, getEnum(UNITS).getAbbrTag(), outputRecords);
    }

    /**
     * Return the current FacetValues of the property
     * specified by getInputProperty().
     */
    public FacetValues getBufferFacets()
    {
        return getFacetValues(STATUS_INPUT);
    }

    public final int getInputProperty() { return STATUS_INPUT; }

///////////////////////////////////////////////////////////////////////////
// Executable
///////////////////////////////////////////////////////////////////////////

    public void initExecutable()
    {
        super.initExecutable();

        lastRecordValue    = new DsFloatStatus();
        lastCovValue       = new DsFloatStatus();
        sOut               = new DsFloatStatus();
    }

    /**
     * With delta logging off, the record carries the input value and status flags unchanged, and
     * lastValue follows the input. With it on, the record carries the change since lastValue: a
     * lastValue of 20.0 and an input of 23.5 give a record of 3.5, and lastValue becomes 23.5.
     * Both paths build the record from the shared lastRecordValue holder.
     */
    protected DsLogRecord buildRecord(DataSpecies value)
    {
        DsLogRecord result;

        if (!getBoolean(DELTA_LOGGING))
        {
            lastRecordValue.copyFrom(value);    // grab float and status flag base record
            setFloat(LAST_VALUE, ((DsFloatStatus) value).getFloat(), getHandle());
            result = new DsFloatLogRecord(lastRecordValue);
        }
        else
        {
            DsFloatStatus v = (DsFloatStatus) value;
            float last      = getFloat(LAST_VALUE);
            float delta     = v.getFloat() - last;

            setFloat(LAST_VALUE, v.getFloat(), getHandle());

                                                // set the new value
            lastRecordValue.setFloat(delta);
                                                // set the status flags
            lastRecordValue.setStatusFlags((DsStatusFlags) value);

            result = new DsFloatLogRecord(lastRecordValue);
        }
        return result;
    }

    /**
     * Compares against the last accepted value, not the previous input, and updates lastCovValue
     * only when it reports a change. With a tolerance of 0.01 and 5.00 last accepted, an input of
     * 5.006 is not a change, but a later 5.012 is, because slow drift builds up against 5.00. Any
     * difference in status flags counts as a change, whatever the float value.
     */
    protected boolean isChangeOfValue(DataSpecies value)
    {
        DsFloatStatus v = (DsFloatStatus) value;
        boolean disparity = Math.abs(lastCovValue.getFloat() - v.getFloat()) >= getFloat(CHANGE_TOLERANCE);
        boolean statDisparity = !lastCovValue.areStatusFlagsEqual(v);
        if (disparity || statDisparity)
        {
            lastCovValue.copyFrom(v);
            return true;
        }
        else
        {
            return false;
        }
    }

    protected void writeOutputs()
    {
        float result = 0;

        // The function is picked by identity comparison. In delta mode CURRENT yields the latest
        // delta, because lastRecordValue holds the delta there. An unrecognised enum prints a
        // message and leaves statusOutput unwritten.
        Enum ofEval = getEnum(OUTPUT_FUNCTION);
        if (ofEval == CURRENT)
        {
            result = lastRecordValue.getFloat();
        }
        else if (ofEval == MINIMUM)
        {
            result = computeMin();
        }
        else if (ofEval == MAXIMUM)
        {
            result = computeMax();
        }
        else if (ofEval == AVERAGE)
        {
            result = computeAverage();
        }
        else if (ofEval == SUM)
        {
            result = computeSum();
        }
        else
        {
            System.out.println("Invalid output function: " + ofEval);
            return;
        }

        // sOut is reused on every call, and only its float is set here before it is written out.
        sOut.setFloat(result);
        writeOutput(STATUS_OUTPUT, sOut);
    }

    /**
     * A null enumeration gives NaN, and an empty one gives Float.MAX_VALUE. One NaN record makes
     * the result NaN, because Math.min passes NaN through.
     */
    private final float computeMin()
    {
        Enumeration e = getBuffer().getRecords();

        if (e == null)
        {
            return Float.NaN;
        }

        float val = Float.MAX_VALUE;
        while (e.hasMoreElements())
            val = Math.min(((DsFloatLogRecord) e.nextElement()).getFloat(), val);
        return val;
    }

    /**
     * Works like computeMin, except that an empty buffer gives -Float.MAX_VALUE.
     */
    private final float computeMax()
    {
        Enumeration e = getBuffer().getRecords();

        if (e == null)
        {
            return Float.NaN;
        }

        float val = -Float.MAX_VALUE;
        while (e.hasMoreElements())
            val = Math.max(((DsFloatLogRecord) e.nextElement()).getFloat(), val);
        return val;
    }

    /**
     * An empty enumeration gives 0f/0, which is NaN, the same result as a null one. Summing many
     * floats can lose precision.
     */
    private final float computeAverage()
    {
        Enumeration e = getBuffer().getRecords();

        if (e == null)
        {
            return Float.NaN;
        }

        float total = 0;
        int   count = 0;
        while (e.hasMoreElements())
        {
            total += ((DsFloatLogRecord) e.nextElement()).getFloat();
            count++;
        }
        return total / count;
    }

    /**
     * An empty enumeration sums to 0, while a null one gives NaN.
     */
    private final float computeSum()
    {
        Enumeration e = getBuffer().getRecords();

        if (e == null)
        {
            return Float.NaN;
        }

        float total = 0;
        while (e.hasMoreElements())
        {
            total += ((DsFloatLogRecord) e.nextElement()).getFloat();
        }
        return total;
    }

///////////////////////////////////////////////////////////////////////////
// Inner Classes
///////////////////////////////////////////////////////////////////////////

    public static final class OutputFunctionEnum extends Enum
    {
        /**
         * The ordinal list is the shared outputFunctionOrdVector. Static fields initialize in
         * textual order, so it is already assigned when the five constants are built. getDefault
         * returns CURRENT, which is also the default given to the outputFunction property.
         */
        public final int getTypeCode() { return 24; }

        OutputFunctionEnum(int ordinal, String tag) { super(ordinal, tag); }
        protected final Vector getOrdinalVector() { return outputFunctionOrdVector; }
        public final Enum getDefault() { return CURRENT; }
    }

///////////////////////////////////////////////////////////////////////////
// Node Info
///////////////////////////////////////////////////////////////////////////

    public NodeInfo getStaticInfo() { return nodeInfo; }
}
