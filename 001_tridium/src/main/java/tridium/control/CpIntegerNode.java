/*
 * Acts as an operator command point for an integer value. A user command writes a clamped value to
 * every property linked from cmdLink, and execute mirrors the first linked property back into
 * cmdLink and value. getCommands offers the command only when commandText is set and passes the
 * current value, min and max as its argument. doCommand clamps the value, pushes it to every link
 * and then stores it locally. isLinkValid rejects cmdLink links to properties that users cannot
 * write.
 */
package tridium.control;

import java.util.Vector;

import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.node.ControlNode;
import tridium.foundation.node.Link;
import tridium.foundation.node.LinkValidation;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeCommandArg;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.node.NodeProperty;

public class CpIntegerNode 
  extends ControlNode
{

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////
  public static final int CMD_ID_FIRST   = 51;
  public static final int CMD_ID_COMMAND = CMD_ID_FIRST + 0;
  public static final int CMD_ID_LAST    = CMD_ID_FIRST + 0;

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public static final int FIRST_INDEX    = 13;
  /**
   * Indexes continue from 13: cmdLink 13, value 14, commandText 15, maxValue 16, minValue 17.
   */
  public static final int CMD_LINK       = FIRST_INDEX + 0;
  public static final int VALUE          = FIRST_INDEX + 1;
  public static final int COMMAND_TEXT   = FIRST_INDEX + 2;
  public static final int MAX_VALUE      = FIRST_INDEX + 3;
  public static final int MIN_VALUE      = FIRST_INDEX + 4;
  public static final int LAST_INDEX     = FIRST_INDEX + 4;

////////////////////////////////////////////////////////////////
// NodeInfo
////////////////////////////////////////////////////////////////

  protected static final NodeInfo nodeInfo = new NodeInfo(ControlNode.nodeInfo, LAST_INDEX);
  
  static
  {
    nodeInfo.property(10).setFlag(1);
    
    nodeInfo.add(CMD_LINK, "cmdLink", "cmdLnk",
                 5,
                 0,
                 8389800,
                 new DsInteger());

    nodeInfo.add(VALUE, "value", "value",
                 5,
                 0,
                 200,
                 new DsInteger());
    
    nodeInfo.add(COMMAND_TEXT, "commandText", 
                 9, 
                 7, 
                 524292, 
                 new DsString(""));
   
    nodeInfo.add(MAX_VALUE, "maxValue", 
                 5, 
                 4, 
                 8196, 
                 new DsInteger());
    
    nodeInfo.add(MIN_VALUE, "minValue", 
                 5,
                 4,
                 8196,
                 new DsInteger());  
  }

  public boolean hasFlexInput() { return true; }

  public String getDisplayType() { return "CpInteger"; }
  
  public int getSummaryStringProperty() { return VALUE; }

  public void execute()
  {
    // With no link on cmdLink, execute returns at once and leaves cmdLink and value unchanged.
    Link[] links = getLinksForProperty(CMD_LINK);
    if (links.length == 0) 
    {  
       return; 
    }
    
    // Only the first link is read; the result is cast to DsInteger, and each set gets its own
    // clone.
    DsInteger v = (DsInteger)links[0].getResolvedOther().get(links[0].getOtherProperty());
    set(CMD_LINK, (DsInteger)v.clone(), getHandle());
    set(VALUE, (DsInteger)v.clone(), getHandle());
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
       // The argument carries the current value, min and max in that order.
       addCmd(cmds, CMD_ID_COMMAND, t, 0, new NodeCommandArg(
               new DsInteger(getInt(VALUE)),
               new DsInteger(getInt(MIN_VALUE)),
               new DsInteger(getInt(MAX_VALUE))));
     }
  }

  public boolean doCommand(NodeCommandEvent event)
  {
    switch(event.getCommandId())
    {
      case CMD_ID_COMMAND:
        // The argument object itself is clamped and then written to the links and to value.
        DsInteger v = (DsInteger)event.getArg();
        int min = getInt(MIN_VALUE);
        int max = getInt(MAX_VALUE);
        int i = v.getInt();
        // Clamping applies only when min < max: with min -10 and max 10, an input of -25 becomes
        // -10, while with min and max both 0 it passes through as -25.
        if (min < max)
        {   //if min is equal to max, then ignore
          if (i < min)
            v.setInt(min);
          else if (i > max)
            v.setInt(max);
        }
        
        // Each linked target is written, with the command's originator as writer, before value and
        // cmdLink.
        Link[] links = getLinksForProperty(CMD_LINK);
        for(int k = 0; k < links.length; k++)
        {
          links[k].getResolvedOther().set(links[k].getOtherProperty(),
                                          v,event.getWho());

        }
        
        set(VALUE, v, event.getWho());
        set(CMD_LINK, (DsInteger)v.clone(), event.getWho());
        return true;
        
      default:
        return super.doCommand(event);
    }
  }

  public NodeInfo getStaticInfo() { return nodeInfo; }
  
}
