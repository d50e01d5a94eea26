/*
 * Backs a fan visual that shows on or off from one bound boolean, with foreground, background and
 * center colors and a direction. syncData copies the center color and direction into a GxFanData
 * object and then calls syncBoundProperty. That method stores the bound boolean and refreshes the
 * colors. notifyPropertyChange sends foreground and background changes to syncBoundProperty, and
 * center color and direction changes to the full syncData.
 */
package tridium.gx;

import tridium.foundation.dataspecies.DsBooleanFlexBinding;
import tridium.foundation.dataspecies.DsColor;
import tridium.foundation.dataspecies.DsDimension;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.node.NodeInfo;
import tridium.gx.data.GxFanData;
import tridium.gx.enum_.GxDirectionEnum;

public class GxFan 
  extends GxSingleBinding
{

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////  

  public static final int FIRST_INDEX             = 19;
  public static final int FOREGROUND_COLOR  = FIRST_INDEX;
  public static final int BACKGROUND_COLOR  = FIRST_INDEX+1;
  public static final int CENTER_COLOR        = FIRST_INDEX+2;
  public static final int DIRECTION      = FIRST_INDEX+3;
  public static final int LAST_INDEX             = DIRECTION;

////////////////////////////////////////////////////////////////
// NodeInfo
////////////////////////////////////////////////////////////////  

  protected static final NodeInfo nodeInfo =
             new NodeInfo(GxSingleBinding.nodeInfo, LAST_INDEX);

  /**
   * Slot 7 is retyped to a boolean flex binding, matching the getBoundBoolean read. The fan
   * defaults to 110 by 80 and to the EAST direction.
   */
  static
  {
    nodeInfo.property(4).setDefaultValue(new DsDimension(110, 80));
    nodeInfo.property(16).setFlag(513);
    nodeInfo.property(7).setType(99).setDefaultValue(new DsBooleanFlexBinding());
    nodeInfo.add(FOREGROUND_COLOR,     "foregroundColor",     29, 4, 65540,
                 new DsColor(0));
    nodeInfo.add(BACKGROUND_COLOR,     "backgroundColor",     29, 4, 65540,
                 new DsColor(0x808080));
    nodeInfo.add(CENTER_COLOR,     "centerColor",     29, 4, 65540,
                 new DsColor(190, 190, 190));
    nodeInfo.add(DIRECTION, "direction", 19, 4, 65540,
                 new DsEnum(GxDirectionEnum.EAST));
   }

////////////////////////////////////////////////////////////////
// DataVisual
////////////////////////////////////////////////////////////////

  public void syncData()
  {
    // The inherited fields are copied first, then center and direction, then the bound state, so
    // one call leaves the data current.
    super.syncData();

    GxFanData data = (GxFanData)this.data;

    // Fan
		data.center = getColorRgb(CENTER_COLOR);
		data.direction = (getEnum(DIRECTION)).id;

    // BoundGraphic
    syncBoundProperty();
  }
  
  protected void syncBoundProperty()
  {
    ((GxFanData)data).active = getBoundBoolean(false);

    // Colors are refreshed here so that a foreground or background change, which runs only this
    // method, reaches the data.
    syncDataColors();
  }
  
  protected void notifyPropertyChange(NodePropertyChangeEvent event)
  {
    int id = event.getProperty();
    event.getNewValue();

    GxFanData data = (GxFanData)this.data;
    // Foreground and background dispatch 1 after the bound-side refresh. Center color and
    // direction redo the full sync and dispatch 0. Other ids go to the superclass.
    switch(id)
    {
      case FOREGROUND_COLOR:
      case BACKGROUND_COLOR:
        syncBoundProperty();
        dispatchDataChange(1);
        break;
  
			case CENTER_COLOR:
			case DIRECTION:
        syncData();
        dispatchDataChange(0);
        break;
        
      default:
        super.notifyPropertyChange(event);
    }
  }
  
////////////////////////////////////////////////////////////////
// DataVisual
////////////////////////////////////////////////////////////////

/** 
 * Method: getForegroundColor
 * @return int
 */
  protected int getForegroundColor() { return getColorRgb(FOREGROUND_COLOR); }

/** 
 * Method: getBackgroundColor
 * @return int
 */
  protected int getBackgroundColor() { return getColorRgb(BACKGROUND_COLOR); }

////////////////////////////////////////////////////////////////
// NodeVisual
////////////////////////////////////////////////////////////////

/**
 * Method: getStaticInfo
 * @return NodeInfo
 */
public NodeInfo getStaticInfo() { return nodeInfo; }

  /**
   * Creates the GxFanData object that each cast of this.data here expects.
   */
  public GxFan() { super(new GxFanData()); }

}
