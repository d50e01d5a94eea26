/*
 * Searches a subtree of nodes for one named property and overwrites its value with text parsed
 * into the property's own data type. The settings are stored as persistent properties. The
 * searchAndReplace command reaches runScript through doCommand, and runScript copies the settings
 * into a SelectionCriteria and hands the root node to checkNode. When recursion is on, checkNode
 * walks the children depth first, then applies the object-type and node-name wildcard filters, the
 * writability check and the exact-text value filter before it writes. Atomic values go through
 * writeDataSpecies and parseAtomic, complex values are changed one named element at a time through
 * writeElement and parseElement, and progress and failures are printed to standard output.
 */
package tridium.apps;

import java.util.Vector;

import tridium.foundation.Alert;
import tridium.foundation.DataSpecies;
import tridium.foundation.DsConst;
import tridium.foundation.DsElement;
import tridium.foundation.Enum;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsByte;
import tridium.foundation.dataspecies.DsByteArray;
import tridium.foundation.dataspecies.DsDate;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsIntegerArray;
import tridium.foundation.dataspecies.DsLong;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.dataspecies.DsStringArray;
import tridium.foundation.dataspecies.DsTime;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.node.NodeProperty;
import tridium.foundation.node.Swid;
import tridium.foundation.util.TextUtil;

/**
 * AdminToolNode is useful for searching and replacing persistent
 * property data.
 */
public class AdminToolNode
    extends Node
    implements DsConst
{

    /**
     * Property indices continue past the base Node's own indices. FIRST_INDEX and LAST_INDEX
     * bracket them, and LAST_INDEX sizes the NodeInfo below.
     */
    public static final int  ROOT_NODE      = 4;
    public static final int  PROPERTY_NAME  = 5;
    public static final int  ELEMENT_NAME   = 6;
    public static final int  NEW_VALUE      = 7;
    public static final int  RECURSE_CHILDREN = 8;
    public static final int  OBJECT_TYPE_FILTER = 9;
    public static final int  NODE_NAME_FILTER = 10;
    public static final int  PROPERTY_VALUE_FILTER = 11;
    public static final int  FIRST_INDEX    = ROOT_NODE;
    public static final int  LAST_INDEX     = PROPERTY_VALUE_FILTER;

    /**
     * Command id for searchAndReplace. CMD_ID_FIRST and CMD_ID_LAST bracket the single command, so
     * adding a command means moving CMD_ID_LAST.
     */
    public static final int  CMD_ID_FIRST   = 51;
    public static final int  CMD_ID_SEARCH_AND_REPLACE = CMD_ID_FIRST;
    public static final int  CMD_ID_LAST    = CMD_ID_SEARCH_AND_REPLACE;

    /**
     * Pattern text shared by wildcardFilter and checkNode. On its own it matches everything, and
     * at either end of a filter it marks a prefix, suffix or contains match.
     */
    public static final String WILDCARD     = "*";

//////////////////////////////////////////////////////////////////////////
//  Node Info
//////////////////////////////////////////////////////////////////////////

    protected static final NodeInfo  nodeInfo = new NodeInfo(Node.nodeInfo, LAST_INDEX);
    /**
     * Registers each setting with its name and default species. The three filters default to
     * WILDCARD, so a filter left unset lets every node through.
     */
    static
    {
        // rootNode holds a DsUrl whose swid locates the node where runScript starts the walk.
        nodeInfo.add(
            ROOT_NODE, "rootNode", 64, 4, 4,
            new DsUrl());
        nodeInfo.add(
            PROPERTY_NAME, "propertyName", 9, 4, 4,
            new DsString());
        nodeInfo.add(
            ELEMENT_NAME, "elementName", 9, 4, 4,
            new DsString());
        nodeInfo.add(
            NEW_VALUE, "newValue", 9, 4, 4,
            new DsString());
        // When false, checkNode handles only the root node and never looks at its children.
        nodeInfo.add(
            RECURSE_CHILDREN, "recurseChildren", 1, 4, 4,
            new DsBoolean());
        nodeInfo.add(
            OBJECT_TYPE_FILTER, "objectTypeFilter", 9, 4, 4,
            new DsString(WILDCARD));
        nodeInfo.add(
            NODE_NAME_FILTER, "nodeNameFilter", 9, 4, 4,
            new DsString(WILDCARD));
        nodeInfo.add(
            PROPERTY_VALUE_FILTER, "propertyValueFilter", 9, 4, 4,
            new DsString(WILDCARD));
    }

    /**
     * Read-only copy of the settings, made by runScript at the start of a run. checkNode passes
     * the same instance down the whole recursion, so every node is tested against the same values.
     */
    public class SelectionCriteria
    {

        private String  propertyName;
        private String  elementName;
        private String  newValue;

        private String  objectTypeFilter;
        private String  nodeNameFilter;
        private String  propertyValueFilter;
        /**
         * When true, checkNode descends into the children before it tests the current node.
         */
        private boolean recurseChildren;

        public String getPropertyName()
        {
            return propertyName;
        }

        public String getElementName()
        {
            return elementName;
        }

        public String getNewValue()
        {
            return newValue;
        }

        public String getObjectTypeFilter()
        {
            return objectTypeFilter;
        }

        public String getNodeNameFilter()
        {
            return nodeNameFilter;
        }

        public String getPropertyValueFilter()
        {
            return propertyValueFilter;
        }

        public boolean isRecurseChildren()
        {
            return recurseChildren;
        }

        /**
         * Stores the values as given, with no checks. The caller passes the strings read from this
         * node's properties.
         */
        public SelectionCriteria(String propertyName,
                                 String elementName,
                                 String newValue,
                                 String objectTypeFilter,
                                 String nodeNameFilter,
                                 String propertyValueFilter,
                                 boolean recurseChildren)
        {
            this.propertyName = propertyName;
            this.elementName  = elementName;
            this.newValue = newValue;

            this.objectTypeFilter = objectTypeFilter;
            this.nodeNameFilter = nodeNameFilter;
            this.propertyValueFilter = propertyValueFilter;
            this.recurseChildren = recurseChildren;
        }
    }

    /**
     * Returns the type.
     */
    public String getType()
    {
        return "AdminTool";
    }

    public String getDisplayType()
    {
        return "AdminTool";
    }

    /**
     * Reads every setting once, resolves the root through the session's prism lookup and starts
     * checkNode. Any exception in the walk ends the run and prints its stack trace, including
     * IllegalArgumentException from the parse methods. Nodes already handled keep their new
     * values, because each node is written as soon as its own checks finish.
     */
    private final void runScript(int who)
    {
        DsUrl rootNode = (DsUrl) get(ROOT_NODE);
        SelectionCriteria selectionCriteria = new SelectionCriteria(getString(PROPERTY_NAME),
                                                                    getString(ELEMENT_NAME),
                                                                    getString(NEW_VALUE),
                                                                    getString(OBJECT_TYPE_FILTER),
                                                                    getString(NODE_NAME_FILTER),
                                                                    getString(PROPERTY_VALUE_FILTER),
                                                                    getBoolean(RECURSE_CHILDREN));
        try
        {
            // A Swid is built from the URL's swid so that it can be printed and passed to lookup.
            Swid swid = new Swid(rootNode.getSwid());
            System.out.println("Root swid is: " + swid);
            checkNode(session().prism().lookup(swid), selectionCriteria);
            System.out.println("Script complete!");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Applies the criteria to one node and, when recursion is on, to its whole subtree. Each
     * failed test returns before the write. A node is changed only when it passes the object type,
     * node name, property presence, writability and value filter tests and the new text parses.
     */
    private final void checkNode(Node node, SelectionCriteria selectionCriteria)
    {
        System.out.println("Checking: " + node);

        // Children are visited first, whether or not this node passes its own filters. A parent
        // rejected by name still has its matching descendants updated. The walk is post-order, and
        // its stack depth grows with the depth of the tree.
        if ((selectionCriteria.isRecurseChildren()) &&
            (node.getNumberOfChildren() != 0))
        {
            int[] childHandles = node.getChildrenHandles();
            for (int i = 0; i < childHandles.length; i++)
            {
                checkNode(session().prism().lookup(childHandles[i]), selectionCriteria);
            }
        }

        // The type filter tests the string at property index 0 of the node, and the name filter
        // below tests getName().
        if (!filterObjectType(node, selectionCriteria))
        {
            return;
        }

        if (!filterNodeName(node, selectionCriteria))
        {
            return;
        }

        // The property is found by name on each node. A node without a property of that name is
        // skipped silently.
        NodeProperty property = node.property(selectionCriteria.getPropertyName());

        if (property == null)
        {
            return;
        }

        if (!property.isUserWritable())
        {
            return;
        }

        // The value is cloned so that parsing edits a copy. The stored value changes only through
        // the set call at the end, after every check has passed.
        DataSpecies ds = (DataSpecies) node.get(property.getIndex()).clone();

        // Primitives and the three date/time species are replaced whole. Every other species is
        // edited one named element at a time.
        if (isAtomic(ds.getTypeCode(), ds.isPrimitive()))
        {
            String propertyValueFilter = selectionCriteria.getPropertyValueFilter();

            // Only an exact WILDCARD skips the value test. Any other value filter is compared as
            // whole text, not through wildcardFilter, so a filter of '*5*' matches only a value
            // whose formatted text is literally '*5*'.
            if (!propertyValueFilter.equals(WILDCARD))
            {
                // The comparison uses the text from writeDataSpecies, so the filter must match
                // that format rather than the raw value. Numbers are written in radix 10, and
                // strings are written in their XML-formatted form.
                if (!(writeDataSpecies(ds).equals(propertyValueFilter)))
                {
                    return;
                }
            }

            parseAtomic(ds, selectionCriteria.getNewValue());
        }
        else
        {
            // A complex value that has no element of this name leaves the node untouched.
            DsElement element = ds.element(selectionCriteria.getElementName());

            if (element == null)
            {
                return;
            }
            else
            {
                String propertyValueFilter = selectionCriteria.getPropertyValueFilter();

                if (!propertyValueFilter.equals(WILDCARD))
                {
                    if (!(writeElement(ds, element).equals(propertyValueFilter)))
                    {
                        return;
                    }
                }

                // The element is looked up again by the same name, and parseElement sets it by
                // index on the cloned value.
                parseElement(ds, ds.element(selectionCriteria.getElementName()),
                             selectionCriteria.getNewValue());
            }
        }

        // Writes the edited clone back at the property's index. This is the only point where the
        // node itself changes.
        node.set(property.getIndex(), ds, -1);
    }

    /**
     * Passes when the string at index 0 of the node matches objectTypeFilter under
     * wildcardFilter's rules.
     */
    private final boolean filterObjectType(Node node, SelectionCriteria selectionCriteria)
    {
        return (wildcardFilter(node.getString(0), selectionCriteria.getObjectTypeFilter()));
    }

    private final boolean filterNodeName(Node node, SelectionCriteria selectionCriteria)
    {
        return (wildcardFilter(node.getName(), selectionCriteria.getNodeNameFilter()));
    }

    /**
     * Matches target against a pattern that may hold WILDCARD only at its ends. For example,
     * '*Temp*' is cut to 'Temp' and matches 'RoomTemp1' by containment, '*Temp' matches by suffix,
     * 'Temp*' by prefix, and plain 'Temp' only by equality. A WILDCARD in the middle, as in
     * 'Ro*m', has no special meaning, so that pattern matches only the identical text.
     */
    private final boolean wildcardFilter(String target, String wildcard)
    {
        if (wildcard.equals(WILDCARD))
        {
            return true;
        }
        else if (target.equals(wildcard))
        {
            return true;
        }
        else if ((wildcard.startsWith(WILDCARD)) &&
                 (wildcard.endsWith(WILDCARD)))
        {
            // Drops one leading and one trailing WILDCARD. For '**' this leaves the empty string,
            // which indexOf finds at 0, so '**' matches every target.
            String substring =
                wildcard.substring(WILDCARD.length());
            substring = substring.substring(0, substring.length() - WILDCARD.length());

            if (target.indexOf(substring) != -1)
            {
                return true;
            }
        }
        else if (wildcard.startsWith(WILDCARD))
        {
            if (target.endsWith(wildcard.substring(WILDCARD.length())))
            {
                return true;
            }
        }
        else if (wildcard.endsWith(WILDCARD))
        {
            if (target.startsWith(wildcard.substring(0, wildcard.length() - WILDCARD.length())))
            {
                return true;
            }
        }
        // Reached when a prefix, suffix or contains test fails, or when a pattern with no wildcard
        // at either end differs from the target.
        return false;
    }

    /**
     * Chooses between the whole-value path and the element path in checkNode. DATE, TIME and
     * DATE_TIME count as atomic even though they are not primitive.
     */
    private static final boolean isAtomic(int type, boolean isPrimitive)
    {
        return (isPrimitive ||
                (type == DATE) ||
                (type == TIME) ||
                (type == DATE_TIME));
    }

    /**
     * Convert the passed string to an atomic DataSpecies value.
     */
    private final void parseAtomic(DataSpecies ds, String s) throws IllegalArgumentException
    {
        /*
         * Switch on type code and store the parsed value
         * into the given "ds" DataSpecies.
         */
        switch (ds.getTypeCode())
        {
            // Changes ds in place according to its type code. BYTE, INTEGER and LONG always parse
            // in radix 10, unlike parseElement, which uses each element's radix. Parse failures
            // from TextUtil reach runScript, and an unlisted type code throws
            // IllegalArgumentException.
            case BOOLEAN: {
                boolean b = TextUtil.parseBoolean(s);
                ((DsBoolean)ds).value = b;
                break;
            }
            case BYTE: {
                byte b = TextUtil.parseByte(s, 10);
                    ((DsByte)ds).value = b;
                break;
            }
            case INTEGER: {
                int i = TextUtil.parseInt(s, 10);
                ((DsInteger)ds).value = i;
                break;
            }
            case LONG: {
                long l = TextUtil.parseLong(s, 10);
                ((DsLong)ds).value = l;
                break;
            }
            case FLOAT: {
                float f = TextUtil.parseFloat(s);
                ((DsFloat)ds).value = f;
                break;
            }
            case STRING: {
                ((DsString)ds).value = new String(s);
                break;
            }
            case BYTE_ARRAY: {
                byte[] bv = TextUtil.parseByteArray(s);
                ((DsByteArray)ds).value = bv;
                break;
            }
            case INTEGER_ARRAY: {
                int[] iv = TextUtil.parseIntArray(s);
                ((DsIntegerArray)ds).value = iv;
                break;
            }
            case STRING_ARRAY: {
                String[] sv = TextUtil.parseStringArray(s);
                ((DsStringArray)ds).value = sv;
                break;
            }
            // Enum species are set from the tag text, not from an ordinal.
            case ENUM:
                ((DsEnum)ds).setEnumTag(s);
                break;

            // The date and time cases copy the parsed value into ds, so the clone that checkNode
            // writes back stays the same object.
            case DATE: {
                DsDate d = TextUtil.parseDate(s);
                ds.copyFrom(d);
                break;
            }
            case TIME: {
                DsTime t = TextUtil.parseTime(s);
                ds.copyFrom(t);
                break;
            }
            case DATE_TIME: {
                DsDateTime ts = TextUtil.parseDateTime(s);
                ds.copyFrom(ts);
                break;
            }
            default:
                throw new IllegalArgumentException("DataSpecies of type " +
                                                   ds.getTypeCode() +
                                                   "are not supported");
        }
    }

    /**
     * Convert the passed string to an DsElement value in a complex DataSpecies.
     */
    private final void parseElement(DataSpecies ds, DsElement element, String s)
        throws IllegalArgumentException
    {
        // Sets one element of ds by its index. Integer elements parse with the element's own
        // radix, so an element with radix 16 expects text such as 'ff' for 255.
        int index = element.getIndex();
        int radix = element.getRadix();

        switch (element.getTypeCode())
        {
            case BOOLEAN:
                ds.setBoolean(index, TextUtil.parseBoolean(s));
                break;

            case CHAR:
                ds.setChar(index, TextUtil.parseChar(s));
                break;

            case BYTE:
                ds.setByte(index, TextUtil.parseByte(s, radix));
                break;

            case SHORT:
                ds.setShort(index, TextUtil.parseShort(s, radix));
                break;

            case INTEGER:
                ds.setInt(index, TextUtil.parseInt(s, radix));
                break;

            case LONG:
                ds.setLong(index, TextUtil.parseLong(s, radix));
                break;

            case FLOAT:
                ds.setFloat(index, TextUtil.parseFloat(s));
                break;

            case DOUBLE:
                ds.setDouble(index, TextUtil.parseDouble(s));
                break;

            case DATE:
                ds.set(index, TextUtil.parseDate(s));
                break;

            case TIME:
                ds.set(index, TextUtil.parseTime(s));
                break;

            case DATE_TIME:
                ds.set(index, TextUtil.parseDateTime(s));
                break;

            case STRING:
                ds.set(index, s);
                break;

            // The new enum is resolved with valueOfTag on the element's current value. The tag
            // must therefore belong to the enum type the element already holds.
            case ENUM: {
                Enum sourceEnum = ds.getEnum(index);
                Enum e = sourceEnum.valueOfTag(s);
                ds.setEnum(index, e);
                break;
            }
            case BYTE_ARRAY: {
                byte[] bv = TextUtil.parseByteArray(s);
                ds.set(index, bv);
                break;
            }
            case INTEGER_ARRAY: {
                int[] iv = TextUtil.parseIntArray(s);
                ds.set(index, iv);
                break;
            }
            case STRING_ARRAY: {
                String[] sv = TextUtil.parseStringArray(s);
                ds.set(index, sv);
                break;
            }
            default:
                throw new IllegalArgumentException("Elements of type " +
                                                   element.getTypeCode() +
                                                   "are not supported");

        }
    }

    /**
     * Writes an atomic data species to a string
     */
    public String writeDataSpecies(DataSpecies ds)
    {
        // Produces the text that checkNode compares with propertyValueFilter. It covers the same
        // types as parseAtomic, uses radix 10 for bytes and longs, and throws
        // IllegalArgumentException for any unlisted type code.
        String result = null;

        switch (ds.getTypeCode())
        {
            case BOOLEAN:
                {
                    DsBoolean z = (DsBoolean)ds;
                    result = TextUtil.formatBoolean(z.value);
                    break;
                }
            case BYTE:
                {
                    DsByte b = (DsByte)ds;
                    result = TextUtil.formatByte(b.value, 10);
                    break;
                }
            case INTEGER:
                {
                    DsInteger i = (DsInteger)ds;
                    result = TextUtil.formatInt(i.value);
                    break;
                }
            case LONG:
                {
                    DsLong l = (DsLong)ds;
                    result = TextUtil.formatLong(l.value, 10);
                    break;
                }
            case FLOAT:
                {
                    DsFloat f = (DsFloat)ds;
                    result = TextUtil.formatFloat(f.value);
                    break;
                }
            case STRING:
                {
                    DsString s = (DsString)ds;
                    result = TextUtil.formatStringForXml(s.value);
                    break;
                }
            case BYTE_ARRAY:
                {
                    DsByteArray bv = (DsByteArray)ds;
                    result = TextUtil.formatByteArray(bv.value);
                    break;
                }
            case INTEGER_ARRAY:
                {
                    DsIntegerArray iv = (DsIntegerArray)ds;
                    result = TextUtil.formatIntArray(iv.value);
                    break;
                }
            case STRING_ARRAY:
                {
                    DsStringArray sv = (DsStringArray)ds;
                    result = TextUtil.formatStringArrayForXml(sv.value);
                    break;
                }
            case ENUM:
                {
                    DsEnum e = (DsEnum)ds;
                    result = TextUtil.formatEnum(e.getEnum());
                    break;
                }
            case DATE:
                result = TextUtil.formatDate((DsDate)ds);
                break;
            case TIME:
                result = TextUtil.formatTime((DsTime)ds);
                break;
            case DATE_TIME:
                result = TextUtil.formatDateTime((DsDateTime)ds);
                break;
            default:
                throw new IllegalArgumentException("DataSpecies of type " +
                                                   ds.getTypeCode() +
                                                   "are not supported");
        }

        return result;
    }

    /**
     * Writes a DsElement value of a complex DataSpecies to a string.
     */
    public String writeElement(DataSpecies ds, DsElement element) throws IllegalArgumentException
    {
        // Reads one element by index and formats it with the element's radix. If the read throws,
        // an alert is raised against ds and null is returned, and a null element value also gives
        // null. The cast in each case must match the boxed type that get returns for that type
        // code.
        String result = null;
        int radix = element.getRadix();
        Object value;

        try
        {
            value = ds.get(element.getIndex());
        }
        catch (Exception e)
        {
            Sys.alert(new Alert(4,
                                ds,
                                "Could not write element: " + element,
                                e));
            return null;
        }

        if (value == null)
        {
            return null;
        }

        switch (element.getTypeCode())
        {
            case BOOLEAN:
                result = TextUtil.formatBoolean(((Boolean)value).booleanValue());
                break;

            case CHAR:
                result = TextUtil.formatChar(((Character)value).charValue());
                break;

            case BYTE:
                result = TextUtil.formatByte(((Byte)value).byteValue(), radix);
                break;

            case SHORT:
                result = TextUtil.formatShort(((Short)value).shortValue(), radix);
                break;

            case INTEGER:
                result = TextUtil.formatInt(((Integer)value).intValue(), radix);
                break;

            case LONG:
                result = TextUtil.formatLong(((Long)value).longValue(), radix);
                break;

            case FLOAT:
                result = TextUtil.formatFloat(((Float)value).floatValue());
                break;

            case DOUBLE:
                result = TextUtil.formatDouble(((Double)value).doubleValue());
                break;

            case STRING:
                result = TextUtil.formatStringForXml((String)value);
                break;

            case BYTE_ARRAY:
                result = TextUtil.formatByteArray((byte[])value);
                break;

            case INTEGER_ARRAY:
                result = TextUtil.formatIntArray((int[])value);
                break;

            case STRING_ARRAY:
                result = TextUtil.formatStringArrayForXml((String[])value);
                break;

            case ENUM:
                result = TextUtil.formatEnum((Enum)value);
                break;

            case DATE:
                result = TextUtil.formatDate((DsDate)value);
                break;

            case TIME:
                result = TextUtil.formatTime((DsTime)value);
                break;

            case DATE_TIME:
                result = TextUtil.formatDateTime((DsDateTime)value);
                break;

            default:
                throw new IllegalArgumentException("Elements of type " +
                                                   element.getTypeCode() +
                                                   "are not supported");
        }

        return result;
    }

//////////////////////////////////////////////////////////////////////////
//  Commands
//////////////////////////////////////////////////////////////////////////

    protected void getCommands(Vector cmds)
    {
        // Keeps the base node's commands and adds searchAndReplace after them.
        super.getCommands(cmds);
        addCmd(cmds, CMD_ID_SEARCH_AND_REPLACE, "searchAndReplace", 1);
    }

    /**
     * Handles only the searchAndReplace id, running the whole script on the calling thread before
     * it returns true. Every other id goes to the base node.
     */
    protected boolean doCommand(NodeCommandEvent e)
    {
        switch (e.getCommandId())
        {
            case CMD_ID_SEARCH_AND_REPLACE:
                runScript(e.getWho());
                return true;
        }

        return super.doCommand(e);
    }

//////////////////////////////////////////////////////////////////////////
//  Node Info
//////////////////////////////////////////////////////////////////////////

    public NodeInfo getStaticInfo() { return nodeInfo; }
}
