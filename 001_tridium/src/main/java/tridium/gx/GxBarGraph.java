/*
 * Backs a bar graph visual bound to one float value. It declares eight properties on top of the
 * inherited set, copies them into a GxBarGraphData object, and keeps that object current as
 * properties change. syncData does the full copy and then calls syncBoundProperty, which refreshes
 * only the bound value, its text and the colors. notifyPropertyChange picks one of those two paths
 * for each property and then dispatches a data change. The data object is created once in the
 * constructor and cast back from the inherited data field in each method, so it must stay a
 * GxBarGraphData.
 */
package tridium.gx;

import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsColor;
import tridium.foundation.dataspecies.DsDimension;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsFloatFlexBinding;
import tridium.foundation.dataspecies.DsFont;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.node.NodeInfo;
import tridium.gx.data.GxBarGraphData;
import tridium.gx.enum_.GxOrientationEnum;

public class GxBarGraph 
  extends GxSingleBinding
{

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////  

  public static final int FIRST_INDEX       = 19;
  public static final int FOREGROUND_COLOR  = FIRST_INDEX;
  public static final int BACKGROUND_COLOR  = FIRST_INDEX+1;
  public static final int LABELS_COLOR      = FIRST_INDEX+2;
  public static final int FONT            = FIRST_INDEX+3;
  public static final int ORIENTATION     = FIRST_INDEX+4;
  public static final int MIN_VALUE       = FIRST_INDEX+5;
  public static final int MAX_VALUE       = FIRST_INDEX+6;
  public static final int SHOW_LABELS     = FIRST_INDEX+7;
  public static final int LAST_INDEX        = SHOW_LABELS;

  ////////////////////////////////////////////////////////////////
  // NodeInfo
  ////////////////////////////////////////////////////////////////  

  protected static final NodeInfo nodeInfo = new NodeInfo(GxSingleBinding.nodeInfo, LAST_INDEX);

  /**
   * Runs once at class load. It first overrides defaults of inherited slots, then registers this
   * class's properties with their defaults: a range of 0 to 100 with labels shown.
   */
  static
  {
    nodeInfo.property(4).setDefaultValue(new DsDimension(100, 120));
    // Slot 7 is retyped to take a float flex binding, which matches the getBoundFloat read in
    // syncBoundProperty.
    nodeInfo.property(7).setType(100).setDefaultValue(new DsFloatFlexBinding());
    nodeInfo.add(FOREGROUND_COLOR,     "foregroundColor",     29, 4, 65540,
                 new DsColor(0xff00));
    nodeInfo.add(BACKGROUND_COLOR,     "backgroundColor",     29, 4, 65540,
                 new DsColor(0x808080));
    nodeInfo.add(LABELS_COLOR,     "labelsColor",     29, 4, 65540,
                 new DsColor(0));
    nodeInfo.add(FONT,     "font",     46,   4, 65540,  new DsFont());
    nodeInfo.add(ORIENTATION,     "orientation",     19,   4, 65540,  
                 new DsEnum(GxOrientationEnum.AUTO));
    nodeInfo.add(MIN_VALUE,     "minValue",     7,   4, 65540,  new DsFloat(0.0f));
    nodeInfo.add(MAX_VALUE,     "maxValue",     7,   4, 65540,  new DsFloat(100.0f));
    nodeInfo.add(SHOW_LABELS,     "showLabels",     1,   4, 65540,  new DsBoolean(true));
  }

  ////////////////////////////////////////////////////////////////
  // DataVisual
  ////////////////////////////////////////////////////////////////

  public void syncData()
  {
    // The inherited fields are copied first, then this class's fields, then the bound value, so a
    // single call leaves the whole data object current.
    super.syncData();

    GxBarGraphData data = (GxBarGraphData)this.data;

    // GxBarGraph
    data.labelColor = getColorRgb(LABELS_COLOR);
    data.font = getFontString(FONT);
    data.orientation = (getEnum(ORIENTATION)).id;
    data.min = getFloat(MIN_VALUE);
    data.max = getFloat(MAX_VALUE);
    data.showLabels = getBoolean(SHOW_LABELS);
    
    // BoundGraphic
    syncBoundProperty();
  }

  protected void syncBoundProperty()
  {
    GxBarGraphData data = (GxBarGraphData)this.data;

    // 0f is passed as the fallback for the bound value, where GxDamper passes NaN instead.
    data.cur         = getBoundFloat(0f);
    data.curText     = getBoundText();

    // syncColors
    syncDataColors();
    
  }



  protected void notifyPropertyChange(NodePropertyChangeEvent event)
  {
    int id = event.getProperty();
    event.getNewValue();

    GxBarGraphData data = (GxBarGraphData)this.data;
    // The two colors only re-run syncDataColors and dispatch 1. Every other property of this class
    // re-runs the full syncData and dispatches 0. Anything else, including inherited properties,
    // goes to the superclass.
    switch(id)
    {
    case FOREGROUND_COLOR:
    case BACKGROUND_COLOR:

      syncDataColors();
      dispatchDataChange(1);
      break;

    case LABELS_COLOR:
    case FONT:
    case ORIENTATION:
    case MIN_VALUE:
    case MAX_VALUE:
    case SHOW_LABELS:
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
 * @return rgb
 */
  protected int getForegroundColor() { return getColorRgb(FOREGROUND_COLOR); }

/** 
 * Method: getBackgroundColor
 * @return rgb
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
   * Supplies the GxBarGraphData instance that every method here casts this.data to. Passing any
   * other type would make those casts fail.
   */
  public GxBarGraph() { super(new GxBarGraphData()); }

}
