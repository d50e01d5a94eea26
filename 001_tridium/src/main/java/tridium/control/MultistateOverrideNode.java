package tridium.control;

import tridium.api.NodeApi;
import tridium.foundation.DataSpecies;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsIntegerPriority;
import tridium.foundation.enum_.ControlPriorityEnum;
import tridium.foundation.node.NodeCommandArg;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.tags.DsIntegerEnumTags;

/**
 * <p>This node is an override node for multistate control.
 */
public class MultistateOverrideNode
    extends OverrideNode
{
    // ---- Property ids ----

    public static final int FIRST_INDEX = 18;

    public static final int OVERRIDE_VALUE = 18;

    public static final int PRIORITIZED_OUTPUT = 19;

    public static final int STATE_TEXT = 20;

    public static final int LAST_INDEX = 20;

// NodeInfo initialization
    protected static final NodeInfo nodeInfo = new NodeInfo(OverrideNode.nodeInfo, LAST_INDEX);
    static
    {
        nodeInfo.add(OVERRIDE_VALUE,                    "overrideValue",                5,  4, 4,    new DsInteger()).addFacets().setTags(STATE_TEXT);
        nodeInfo.add(PRIORITIZED_OUTPUT,                "prioritizedOutput",    "pOut", 48, 8, 1224, new DsIntegerPriority()).addFacets().setTags(STATE_TEXT);
        nodeInfo.add(STATE_TEXT,                        "stateText",                    71, 7, 8196, DsIntegerEnumTags.newOffOnFast());
    }
    /**
     * <p>Return the type name of this node:
     *
     * <ul>
     * <li> return "MultistateOverride"
     * </ul>
     */
    public String getType() { return "MultistateOverride"; }

    /**
     * <p>Return the display type name of this node:
     *
     * <ul>
     * <li> return "MOvrd"
     * </ul>
     */
    public String getDisplayType() { return "MOvrd"; }

    /**
     * <p>Return the display string property of this node:
     *
     * <ul>
     * <li> return PRIORITIZED_OUTPUT
     * </ul>
     */
    public int getSummaryStringProperty() { return PRIORITIZED_OUTPUT; }



    protected void initExecutable()
    {
        super.initExecutable();
        ip = new DsIntegerPriority();
        // Starts with a null level, so nothing is overridden until an override is issued.
        ip.setLevelNull(true);
        writeOutput(PRIORITIZED_OUTPUT, ip);
    }

   /**
    * <p> Return the override node java extension for a multistate override.
    */
    protected NodeApi createApi()
    {
        return new MultistateOverrideNodeApi(this);
    }

    protected NodeCommandArg getOverrideArg()
    {
        NodeCommandArg arg = new NodeCommandArg(get(OVERRIDE_VALUE));
        arg.setFacets(getFacetValues(OVERRIDE_VALUE));
        return arg;
    }


    protected void doOverrideCommand()
    {
        // Takes the level from priorityForWriting each time, so changing that property affects the
        // next override only.
        ip.setLevel(getEnum(PRIORITY_FOR_WRITING).getId());
        ip.setLevelNull(false);
        ip.setInt(getInt(OVERRIDE_VALUE));
        writeOutput(PRIORITIZED_OUTPUT, ip);
    }

    protected void doCancelOverride(ControlPriorityEnum priority)
    {
        // Releases the given level, which may differ from the current priorityForWriting if that
        // property changed during the override.
        ip.setLevel(priority.getId());
        ip.setLevelNull(true);
        writeOutput(PRIORITIZED_OUTPUT, ip);
    }

    private DsIntegerPriority ip;

    public void doSetOverrideValue(DataSpecies overrideValue, int who)
    {
        set(OVERRIDE_VALUE, (DsInteger)overrideValue, who);
    }

    /**
     * <p>Return this node's NodeInfo instance.
     */
    public NodeInfo getStaticInfo() { return nodeInfo; }
}
