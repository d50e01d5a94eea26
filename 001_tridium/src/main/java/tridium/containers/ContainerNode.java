/*
 * A plain container node with seven static properties at indices 4 to 10: description, icon, size,
 * background color, alarm page URL, alarm text and alert text. The static block registers them on
 * a NodeInfo built from Node's, and the typed getters read them back by index, while the alarm
 * accessors return indices rather than values. The node accepts any child and reports history
 * support. PollAlwaysContainer and PollOnDemandContainer reuse this layout and change only
 * defaults.
 */
package tridium.containers;

import tridium.foundation.IllegalChildException;
import tridium.foundation.dataspecies.DsColor;
import tridium.foundation.dataspecies.DsDimension;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeConst;
import tridium.foundation.node.NodeInfo;

public class ContainerNode
  extends Node
{
  ////////////////////////////////////////////////////////////////
  // Property Indices
  ////////////////////////////////////////////////////////////////

  public static final int FIRST_INDEX = 4;
  public static final int DESCRIPTION         = FIRST_INDEX + 0;
  public static final int ICON                = FIRST_INDEX + 1;
  public static final int SIZE                = FIRST_INDEX + 2;
  public static final int BACKGROUND_COLOR    = FIRST_INDEX + 3;
  public static final int ALARM_PAGE_URL      = FIRST_INDEX + 4;
  public static final int ALARM_TEXT          = FIRST_INDEX + 5;
  public static final int ALERT_TEXT          = FIRST_INDEX + 6;
  public static final int LAST_INDEX          = FIRST_INDEX + 6;

  ////////////////////////////////////////////////////////////////
  // NodeInfo
  ////////////////////////////////////////////////////////////////

  protected static final NodeInfo nodeInfo = new NodeInfo(Node.nodeInfo, LAST_INDEX);
  /**
   * Facets hold size to 10..1500 and each text property to at most 255, and the icon facet sets
   * resources allowed to 1.
   */
  static
  {
    nodeInfo.add(DESCRIPTION, "description", 9, 4, 132, new DsString("container"));
    nodeInfo.add(ICON,        "icon", 64, 7, 4, Node.genIconUrl("folder.gif")).addFacets().setResourcesAllowed(1);
    nodeInfo.add(SIZE,        "size", 34, 7, 4, NodeConst.DEFAULT_CONTAINER_SIZE ).addFacets().setMin(10.0F).setMax(1500.0F);
    nodeInfo.add(BACKGROUND_COLOR,"backgroundColor", 29, 7, 4, NodeConst.DEFAULT_CONTAINER_BACKGROUND);
    nodeInfo.add(ALARM_PAGE_URL,"alarmPageUrl", 64, 7, 4,   new DsUrl());
    nodeInfo.add(ALARM_TEXT,"alarmText", 9, 5, 4,   new DsString()).addFacets().setMax(255.0F);
    nodeInfo.add(ALERT_TEXT,"alertText", 9, 5, 4,   new DsString()).addFacets().setMax(255.0F);
  }

  ////////////////////////////////////////////////////////////////
  // Properties & Access
  ////////////////////////////////////////////////////////////////

  public String getType()                        { return "Container"; }
  public DsUrl  getIcon()                        { return (DsUrl)get(ICON); }
  public int    getDefaultView()                 { return 0; }
  public boolean isHistorySupported()            { return true; }
  /**
   * Adds bit 4 to whatever flags the superclass sets.
   */
  public int      getNodeSpecFlags()    { return super.getNodeSpecFlags() | 4; }

  public DsDimension getContainerSize()
  {
    return (DsDimension)get(SIZE);
  }


  public DsColor getContainerBackground()
  {
    return (DsColor)get(BACKGROUND_COLOR);
  }

  /**
   * Returns an index, not the URL value.
   */
  public int getAlarmPageUrlProperty()
  {
    return ALARM_PAGE_URL;
  }

  public int getAlarmTextProperty()
  {
    return ALARM_TEXT;
  }

  public int getAlertTextProperty()
  {
    return ALERT_TEXT;
  }

  public String getDescription()
  {
    // While the description still holds its default, the node name is returned instead, so an
    // untouched container is described by its name.
    if (isPropertyDefault(DESCRIPTION))
      return getName();
    else
      return getString(DESCRIPTION);
  }

  /**
   * Empty body: any child is accepted.
   */
  public void isChildLegal(Node child)
    throws IllegalChildException
  {
  }

  ////////////////////////////////////////////////////////////////
  // Misc
  ////////////////////////////////////////////////////////////////

  public NodeInfo getStaticInfo()  { return nodeInfo; }

}
