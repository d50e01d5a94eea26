/*
 * A final node that holds a station's services: it may sit only under a Station, only once per
 * station, and accepts only Service children. It has a single description property and shares one
 * static icon. It replaces views 0, 1 and 3 with view 12, which is also its default. It adds a
 * Restart Station command that doCommand routes to the station.
 */
package tridium.containers;

import java.util.Vector;

import tridium.foundation.IllegalChildException;
import tridium.foundation.Service;
import tridium.foundation.Station;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeCommand;
import tridium.foundation.node.NodeInfo;

public final class ServiceContainer
  extends Node
{
  ////////////////////////////////////////////////////////////////
  // Property Indices
  ////////////////////////////////////////////////////////////////

  private static DsUrl icon = genIconUrl("folder.gif");

  public static final int FIRST_INDEX = 4;
  public static final int DESCRIPTION        = FIRST_INDEX + 0;
  public static final int LAST_INDEX         = FIRST_INDEX + 0;

  ////////////////////////////////////////////////////////////////
  // NodeInfo
  ////////////////////////////////////////////////////////////////

  protected static final NodeInfo nodeInfo = new NodeInfo(Node.nodeInfo, LAST_INDEX);
  static
  {
    nodeInfo.add(DESCRIPTION,"description",9,4,
                 4,
                 new DsString("Station Services"));
  }

  ////////////////////////////////////////////////////////////////
  // Properties & Access
  ////////////////////////////////////////////////////////////////

  public final DsUrl getIcon()  { return icon; }

  public final int[] getViews()
  {
    // Strips views 0, 1 and 3 from the superclass list and combines view 12 with the rest.
    int[] baseViews = Node.remove(
                      Node.remove(
                      Node.remove(
                      super.getViews()
                      ,0)
                      ,1)
                      ,3);
    return Node.append(new int[] { 12 }, baseViews);
  }

  public final int  getDefaultView()                 { return 12; }

  public final int getNodeSpecFlags()
  {
    return super.getNodeSpecFlags() | 4;
  }

  public final void isParentLegal(Node parent)
    throws IllegalChildException
  {
    // The superclass checks run first; then the parent must be a Station and must not already hold
    // a ServiceContainer.
    super.isParentLegal(parent);

    if (!(parent instanceof Station))
      throw new IllegalChildException("Only allowed as child of a station");

    // only one ServiceContainer allowed
    Node[] cur = parent.getChildrenNodes();
    for(int i=0; i<cur.length; ++i)
      if (cur[i] instanceof ServiceContainer)
        throw new IllegalChildException("Only one service container allowed.");
  }

  public final void isChildLegal(Node child)
    throws IllegalChildException
  {
    if (!(child instanceof Service))
      throw new IllegalChildException();
  }

  ////////////////////////////////////////////////////////////////
  // Commands
  ////////////////////////////////////////////////////////////////

  protected final void getCommands(Vector cmds)
  {
    // Command 7 is listed ahead of the superclass commands.
    cmds.addElement(new NodeCommand(7, "Restart Station", 9));
    super.getCommands(cmds);
  }

  protected final boolean doCommand(NodeCommandEvent ce)
  {
    switch(ce.getCommandId())
    {
      // Command 7 restarts the station through the session's prism and reports the command as
      // handled; any other id goes to the superclass.
      case 7:
        session().prism().getStation().restartStation();
        return true;
    }

    return super.doCommand(ce);
  }

  public final NodeInfo getStaticInfo()  { return nodeInfo; }
}
