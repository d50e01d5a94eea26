/*
 * Acts as an operator command point for a float value. A user command writes a clamped value to
 * every property linked from cmdLink, and execute mirrors the first linked property back into
 * cmdLink and value. getCommands offers the command only when commandText is set and passes the
 * current value, min and max as its argument. doCommand clamps the value, pushes it to every link
 * and then stores it locally. isLinkValid rejects cmdLink links to properties that users cannot
 * write.
 */
package tridium.control;

import java.util.Vector;

import tridium.foundation.dataspecies.DsDecimalFormat;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.node.ControlNode;
import tridium.foundation.node.Link;
import tridium.foundation.node.LinkValidation;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeCommandArg;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.node.NodeProperty;

public class CpAnalogNode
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
   * Indexes continue from 13: cmdLink 13, value 14, commandText 15, maxValue 16, minValue 17,
   * decimalFormat 18.
   */
  public static final int CMD_LINK = FIRST_INDEX + 0;
  public static final int VALUE = FIRST_INDEX + 1;
  public static final int COMMAND_TEXT = FIRST_INDEX + 2;
  public static final int MAX_VALUE = FIRST_INDEX + 3;
  public static final int MIN_VALUE = FIRST_INDEX + 4;
  public static final int DECIMAL_FORMAT = FIRST_INDEX + 5;
  public static final int LAST_INDEX = FIRST_INDEX + 5;

////////////////////////////////////////////////////////////////
// NodeInfo
////////////////////////////////////////////////////////////////

  protected static final NodeInfo nodeInfo = new NodeInfo(ControlNode.nodeInfo, LAST_INDEX);

  static
  {
    nodeInfo.property(10).setFlag(1);
    nodeInfo.add(CMD_LINK, "cmdLink", "cmdLnk",
                 7,
                 0,
                 8389800,
                 new DsFloat());

    nodeInfo.add(VALUE, "value", "value",
                 7,
                 0,
                 200,
                 new DsFloat()).addFacets().setFormat(DECIMAL_FORMAT);

    nodeInfo.add(COMMAND_TEXT, "commandText",
                 9,
                 7,
                 524292,
                 new DsString(""));

    nodeInfo.add(MAX_VALUE, "maxValue",
                 7,
                 4,
                 8196,
                 new DsFloat());

    nodeInfo.add(MIN_VALUE, "minValue",
                 7,
                 4,
                 8196,
                 new DsFloat());

    nodeInfo.add(DECIMAL_FORMAT, "decimalFormat",
                 33,
                 7,
                 8196,
                 new DsDecimalFormat());
  }

  public boolean hasFlexInput() { return true; }

  public String getDisplayType() { return "CpAnalog"; }

  public int getSummaryStringProperty() { return VALUE; }

  public void execute()
  {
    // With no link on cmdLink, execute returns at once and leaves cmdLink and value unchanged.
    Link[] links = getLinksForProperty(CMD_LINK);
    if (links.length == 0)
    {
      return;
    }

    // Only the first link is read, even when several exist; the result is cast to DsFloat, and
    // each of the two sets gets its own clone.
    DsFloat v = (DsFloat)links[0].getResolvedOther().get(links[0].getOtherProperty());
    set(CMD_LINK, (DsFloat)v.clone(), getHandle());
    set(VALUE, (DsFloat)v.clone(), getHandle());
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
      // The argument carries the current value, min and max in that order, read when the list is
      // built.
      addCmd(cmds, CMD_ID_COMMAND, t, 0, new NodeCommandArg(
              new DsFloat(getFloat(VALUE)),
              new DsFloat(getFloat(MIN_VALUE)),
              new DsFloat(getFloat(MAX_VALUE))));
    }
  }

  public boolean doCommand(NodeCommandEvent event)
  {
    switch (event.getCommandId())
    {
      case CMD_ID_COMMAND:
        // The argument object itself is clamped and then written to the links and to value.
        DsFloat v = (DsFloat) event.getArg();
        float min = getFloat(MIN_VALUE);
        float max = getFloat(MAX_VALUE);
        float f = v.getFloat();
        // Clamping applies only when min < max: with min 0 and max 100, an input of 150 becomes
        // 100, while with min 100 and max 0 it passes through as 150.
        if (min < max)
        { //if min is equal to max, then ignore
          if (f < min)
          {
            v.setFloat(min);
          }
          else if (f > max)
          {
            v.setFloat(max);
          }
        }

        // Each linked target is written, with the command's originator as writer, before the local
        // properties.
        Link[] links = getLinksForProperty(CMD_LINK);
        for(int i = 0; i < links.length; i++)
        {
          links[i].getResolvedOther().set(links[i].getOtherProperty(),
                                          v,event.getWho());
        }

        set(VALUE, v, event.getWho());
        set(CMD_LINK, (DsFloat)v.clone(), event.getWho());
        return true;

      default:
        return super.doCommand(event);
    }
  }

  public NodeInfo getStaticInfo() { return nodeInfo; }
}
