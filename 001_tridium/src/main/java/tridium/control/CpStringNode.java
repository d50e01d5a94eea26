package tridium.control;

import java.util.Vector;

import tridium.foundation.dataspecies.DsString;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.node.ControlNode;
import tridium.foundation.node.Link;
import tridium.foundation.node.LinkValidation;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeCommandArg;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.node.NodeProperty;

/**
 * CpStringNode pushes a string value to the properties linked to its
 * command link, either from a linked source or from a user command.
 */
public class CpStringNode
    extends ControlNode
{
////////////////////////////////////////////////////////////////
//Commands
////////////////////////////////////////////////////////////////
    public static final int CMD_ID_FIRST   = 51;
    /**
     * The only user command: FIRST, LAST and COMMAND are all 51, so the command range holds
     * exactly one id.
     */
    public static final int CMD_ID_COMMAND = 51;  // user command
    public static final int CMD_ID_LAST    = 51;

////////////////////////////////////////////////////////////////
//Properties
////////////////////////////////////////////////////////////////

    public static final int FIRST_INDEX = 13;

    public static final int CMD_LINK     = 13;
    public static final int VALUE        = 14;
    public static final int COMMAND_TEXT = 15;

    /**
     * NodeInfo is sized from LAST_INDEX, so it must equal the highest index added below (13 to 15
     * here).
     */
    public static final int LAST_INDEX = 15;

////////////////////////////////////////////////////////////////
//NodeInfo
////////////////////////////////////////////////////////////////
    protected static final NodeInfo nodeInfo = new NodeInfo(ControlNode.nodeInfo, LAST_INDEX);
    static
    {
        NodeProperty property;

        // Make the inherited input property unwritable.
        property = nodeInfo.property(10);
        property.setFlag(1);

        // command link
        nodeInfo.add(CMD_LINK, "cmdLink", "cmdLnk",
                     9, 0, 8389800, new DsString());

        // current value
        nodeInfo.add(VALUE, "value", "value", 9, 0, 200, new DsString(""));
            
        // command text
        nodeInfo.add(COMMAND_TEXT, "commandText", 9, 7, 524292, new DsString(""));

    }

////////////////////////////////////////////////////////////////
//Test
////////////////////////////////////////////////////////////////

    public boolean hasFlexInput()
    {   
        return true;
    }

    public String getDisplayType()
    {
        return "CpString";
    }

////////////////////////////////////////////////////////////////
//Overrides
////////////////////////////////////////////////////////////////

    public int getSummaryStringProperty()
    {
            return VALUE;
    }

    /**
     * Copies the value at the far end of the first CMD_LINK link into CMD_LINK and VALUE. Any
     * other links are ignored. With no links, nothing changes.
     */
    public void execute()
    {
        Link[] links = getLinksForProperty(CMD_LINK);

        if (links.length == 0)
            return;

        // Throws ClassCastException if the linked property does not hold a DsString. The clone
        // keeps this node's values from being the linked node's instance.
        DsString newValue = (DsString)
            ((DsString) links[0].getResolvedOther().get(links[0].getOtherProperty())).clone();

        set(CMD_LINK, newValue, getHandle());
        set(VALUE, (DsString) newValue.clone(), getHandle());
    }


    /**
     * A link from the command link property is only valid if the
     * target property is user writable.
     */
    public LinkValidation.Result isLinkValid(LinkValidation validation, NodeProperty destProperty,
                              Node linkedNode, NodeProperty sourceProperty )
    {
        // Only CMD_LINK links are checked, and only the writability of the other end
        // (sourceProperty). Every other link gets null back.
        if (destProperty.getIndex() == CMD_LINK && !sourceProperty.isUserWritable())
            return validation.new Result(0, "Target property is unwritable.");
        else
            return null;
    }

    /**
     * Add supported commands to the command list.
     */
    protected void getCommands(Vector list)
    {
        super.getCommands(list);     // need to call the base class
    
        // The command is offered only while COMMAND_TEXT is non-empty, and that text is its label.
        // The argument is preset to the current VALUE.
        String commandText = getString(COMMAND_TEXT);
        if (commandText.length() > 0)
        {
            addCmd(list, CMD_ID_COMMAND, commandText, 0, new NodeCommandArg(new DsString(getString(VALUE))));

        }
    }

    /**
     * Handle a user command.
     *
     * @param event the command to handle.
     * @return true if the command was handled.
     */
    public boolean doCommand(NodeCommandEvent event)
    {
        switch(event.getCommandId())
        {
            case CMD_ID_COMMAND :
            {
                // The same newValue instance is passed to every linked property and to VALUE. Only
                // CMD_LINK is given a clone.
                DsString newValue = (DsString) event.getArg();

                // Output the new value right to the links
                Link[] links = getLinksForProperty(CMD_LINK);
                // Unlike execute, which reads only the first link, this writes to every link on
                // CMD_LINK.
                for(int i=0; i<links.length; i++)
                    links[i].getResolvedOther().set(links[i].getOtherProperty(),
                                                    newValue, event.getWho());
              
                set(VALUE, newValue, event.getWho());
                set(CMD_LINK, (DsString) newValue.clone(), event.getWho());
                return true;
            }
            default :
                // Ids other than CMD_ID_COMMAND belong to the base class.
                return super.doCommand(event);
        }
    }

    /**
     * Return a reference to the static nodeInfo object for this class.
     *
     * @return a reference to the nodeInfo object.
     */
    public NodeInfo getStaticInfo() { return nodeInfo; }
}
