/*
 * Offers up to four user-defined commands, each firing a trigger on its own output. getCommands
 * lists a command only for slots whose label text is non-empty, captioned with that text and
 * numbered from 51. doCommand maps a chosen id back to the matching trigger and pushes a new one.
 * Slot i uses offset i in both the command ids and the property indexes, so the two methods stay
 * matched only while those runs keep their order.
 */
package tridium.control;

import java.util.Vector;

import tridium.foundation.dataspecies.DsString;
import tridium.foundation.dataspecies.DsTrigger;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.node.ExecutableNode;
import tridium.foundation.node.NodeInfo;

public class CommandNode
  extends ExecutableNode
{

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  public static final int CMD_ID_FIRST              = 51;
  /**
   * Ids run 51 to 54, one per trigger, and CMD_ID_LAST equals the last of them.
   */
  public static final int CMD_ID_A                  = CMD_ID_FIRST + 0;
  public static final int CMD_ID_B                  = CMD_ID_FIRST + 1;
  public static final int CMD_ID_C                  = CMD_ID_FIRST + 2;
  public static final int CMD_ID_D                  = CMD_ID_FIRST + 3;
  public static final int CMD_ID_LAST               = CMD_ID_FIRST + 3;

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public static final int FIRST_INDEX               = 4;
  /**
   * Indexes continue from 4: triggers take 4 to 7 and their labels 8 to 11, so each label sits
   * four slots after its trigger.
   */
  public static final int OUTPUT_TRIGGER_A          = FIRST_INDEX + 0;
  public static final int OUTPUT_TRIGGER_B          = FIRST_INDEX + 1;
  public static final int OUTPUT_TRIGGER_C          = FIRST_INDEX + 2;
  public static final int OUTPUT_TRIGGER_D          = FIRST_INDEX + 3;
  public static final int OUTPUT_TRIGGER_TEXT_A     = FIRST_INDEX + 4;
  public static final int OUTPUT_TRIGGER_TEXT_B     = FIRST_INDEX + 5;
  public static final int OUTPUT_TRIGGER_TEXT_C     = FIRST_INDEX + 6;
  public static final int OUTPUT_TRIGGER_TEXT_D     = FIRST_INDEX + 7;
  public static final int LAST_INDEX                = FIRST_INDEX + 7;

////////////////////////////////////////////////////////////////
// NodeInfo
////////////////////////////////////////////////////////////////

  protected static final NodeInfo nodeInfo = new NodeInfo(ExecutableNode.nodeInfo, LAST_INDEX);

  /**
   * Labels default to empty strings, so no command is offered until a label is set.
   */
  static
  {
    nodeInfo.add(OUTPUT_TRIGGER_A, "outputTriggerA", "outA", 63, 8, 64, new DsTrigger());
    nodeInfo.add(OUTPUT_TRIGGER_B, "outputTriggerB", "outB", 63, 8, 64, new DsTrigger());
    nodeInfo.add(OUTPUT_TRIGGER_C, "outputTriggerC", "outC", 63, 8, 64, new DsTrigger());
    nodeInfo.add(OUTPUT_TRIGGER_D, "outputTriggerD", "outD", 63, 8, 64, new DsTrigger());
    nodeInfo.add(OUTPUT_TRIGGER_TEXT_A, "outputTriggerTextA", 9, 7, 524292, new DsString(""));
    nodeInfo.add(OUTPUT_TRIGGER_TEXT_B, "outputTriggerTextB", 9, 7, 524292, new DsString(""));
    nodeInfo.add(OUTPUT_TRIGGER_TEXT_C, "outputTriggerTextC", 9, 7, 524292, new DsString(""));
    nodeInfo.add(OUTPUT_TRIGGER_TEXT_D, "outputTriggerTextD", 9, 7, 524292, new DsString(""));
  }

  public String getType() { return "Command"; }
  public String getDisplayType() { return "Cmd"; }

  public String getSummaryString() { return null; }

// Command stuff

  protected void getCommands(Vector commands)
  {
    // The parent's commands are added first, so these follow them in the list.
    super.getCommands(commands);
    for (int i = 0; i < 4; i++)
    {
      // OUTPUT_TRIGGER_TEXT_A + i walks the labels; for i = 2 it reads index 10, the C label, and
      // adds id 53 when that label is non-empty.
      String t = getString(OUTPUT_TRIGGER_TEXT_A + i);
      if (t.length() > 0)
      {
        addCmd(commands, CMD_ID_FIRST+i, t);
      }
    }
  }

  public boolean doCommand(NodeCommandEvent event)
  {
    // Ids outside 51 to 54 go to the parent, whose answer is returned.
    switch (event.getCommandId())
    {
      case CMD_ID_A:
        // Each case pushes a newly built trigger and returns true to report the command handled.
        pushTrigger(OUTPUT_TRIGGER_A, new DsTrigger());
        return true;
      case CMD_ID_B:
        pushTrigger(OUTPUT_TRIGGER_B, new DsTrigger());
        return true;
      case CMD_ID_C:
        pushTrigger(OUTPUT_TRIGGER_C, new DsTrigger());
        return true;
      case CMD_ID_D:
        pushTrigger(OUTPUT_TRIGGER_D, new DsTrigger());
        return true;
      default:
        return super.doCommand(event);
    }
  }

  public NodeInfo getStaticInfo() { return nodeInfo; }
}
