/*
 * Acts as an operator command point for a boolean value. A user command writes its value to every
 * property linked from cmdLink, and execute mirrors the first linked property back into cmdLink
 * and value. getCommands offers the command only when commandText is set and passes the current
 * value as its argument. doCommand pushes the value to every link and then stores it locally.
 * isLinkValid rejects cmdLink links to properties that users cannot write.
 */
package tridium.control;

import java.util.Vector;

import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.node.ControlNode;
import tridium.foundation.node.Link;
import tridium.foundation.node.LinkValidation;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeCommandArg;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.node.NodeProperty;
import tridium.foundation.tags.DsBooleanEnumTags;

public class CpBinaryNode
  extends ControlNode
{

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  public static final int CMD_ID_FIRST = 51;
  public static final int CMD_ID_COMMAND = CMD_ID_FIRST + 0;
  public static final int CMD_ID_LAST = CMD_ID_FIRST + 0;

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public static final int FIRST_INDEX = 13;
  /**
   * Indexes continue from 13: cmdLink 13, value 14, commandText 15, activeInactiveText 16.
   */
  public static final int CMD_LINK = FIRST_INDEX + 0;
  public static final int VALUE = FIRST_INDEX + 1;
  public static final int COMMAND_TEXT = FIRST_INDEX + 2;
  public static final int ACTIVE_INACTIVE_TEXT = FIRST_INDEX + 3;
  public static final int LAST_INDEX = FIRST_INDEX + 3;

////////////////////////////////////////////////////////////////
// NodeInfo
////////////////////////////////////////////////////////////////

  protected static final NodeInfo nodeInfo = new NodeInfo(ControlNode.nodeInfo, LAST_INDEX);

  static
  {
    nodeInfo.property(10).setFlag(1);
    nodeInfo.add(CMD_LINK, "cmdLink", "cmdLnk",
                 1,
                 0,
                 8389800,
                 new DsBoolean());

    nodeInfo.add(VALUE, "value", "value",
                 1,
                 0,
                 200,
                 new DsBoolean()).addFacets().setTags(ACTIVE_INACTIVE_TEXT);

    nodeInfo.add(COMMAND_TEXT, "commandText",
                 9,
                 7,
                 524292,
                 new DsString(""));

    // With no arguments, the tag object supplies the wording that value displays through setTags.
    nodeInfo.add(ACTIVE_INACTIVE_TEXT, "activeInactiveText",
                 70,
                 7,
                 8196,
                 new DsBooleanEnumTags());


  }

  public boolean hasFlexInput() { return true; }

  public String getDisplayType() { return "CpBinary"; }

  public int getSummaryStringProperty() { return VALUE; }

  public void execute()
  {
    // With no link on cmdLink, execute returns at once and leaves cmdLink and value unchanged.
    Link[] links = getLinksForProperty(CMD_LINK);
    if (links.length == 0)
    {
      return;
    }

    // Only the first link is read; the result is cast to DsBoolean, and each set gets its own
    // clone.
    DsBoolean v = (DsBoolean)links[0].getResolvedOther().get(links[0].getOtherProperty());
    set(CMD_LINK, (DsBoolean)v.clone(), getHandle());
    set(VALUE, (DsBoolean)v.clone(), getHandle());
  }

  public LinkValidation.Result isLinkValid(LinkValidation lv,
          NodeProperty nodeProperty, Node targetNode,
          NodeProperty targetNodeProperty)
  {
    // Only cmdLink is checked; any other property, or a writable target, yields null.
    if (nodeProperty.getIndex() == CMD_LINK)
    {
      if (!targetNodeProperty.isUserWritable())
      {
        return lv.new Result(0, "Target property is unwritable.");
      }
    }
    return null;
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////
  
  protected void getCommands(Vector cmds)
  {
    super.getCommands(cmds);
    // An empty commandText hides the command.
    String t = getString(COMMAND_TEXT);
    if (t.length() > 0)
    {
      // Unlike the numeric points, the argument carries only the current value, with no limits.
      addCmd(cmds, CMD_ID_COMMAND, t, 0, new NodeCommandArg(
              new DsBoolean(getBoolean(VALUE))));
    }
  }

  public boolean doCommand(NodeCommandEvent event)
  {
    switch (event.getCommandId())
    {
      case CMD_ID_COMMAND:
        // The value is taken as given, with no range to enforce.
        DsBoolean v = (DsBoolean) event.getArg();
        v.getBoolean();

        // Each linked target is written, with the command's originator as writer, before value and
        // cmdLink.
        Link[] links = getLinksForProperty(CMD_LINK);
        for(int i = 0; i < links.length; i++)
        {
          links[i].getResolvedOther().set(links[i].getOtherProperty(),
                                          v,event.getWho());
        }

        set(VALUE, v, event.getWho());
        set(CMD_LINK, (DsBoolean)v.clone(), event.getWho());
        return true;

      default:
        return super.doCommand(event);
    }
  }

  public NodeInfo getStaticInfo() { return nodeInfo; }

}
