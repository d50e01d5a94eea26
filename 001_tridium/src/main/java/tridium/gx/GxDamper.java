/*
 * Backs a damper visual whose blade position follows one bound float. computeBladeFactor maps that
 * value onto 0 to 1 between the closeValue and openValue properties. The result goes into a
 * GxDamperData object along with orientation and colors. syncData sets the orientation and then
 * calls syncBoundProperty. notifyPropertyChange re-runs syncBoundProperty for the colors and the
 * open/close limits, writes orientation straight from the event, and hands other properties to the
 * superclass.
 */
package tridium.gx;

import tridium.foundation.DataSpecies;
import tridium.foundation.dataspecies.DsColor;
import tridium.foundation.dataspecies.DsDimension;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsFloatFlexBinding;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.node.NodeInfo;
import tridium.gx.data.GxDamperData;
import tridium.gx.enum_.GxOrientationEnum;

public class GxDamper 
  extends GxSingleBinding
{

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////  

  public static final int FIRST_INDEX             = 19;
  public static final int FOREGROUND_COLOR  = FIRST_INDEX;
  public static final int BACKGROUND_COLOR  = FIRST_INDEX+1;
  public static final int ORIENTATION        = FIRST_INDEX+2;
  public static final int CLOSE_VALUE        = FIRST_INDEX+3;
  public static final int OPEN_VALUE          = FIRST_INDEX+4;
  public static final int LAST_INDEX             = OPEN_VALUE;

  ////////////////////////////////////////////////////////////////
  // NodeInfo
  ////////////////////////////////////////////////////////////////  

  protected static final NodeInfo nodeInfo =
             new NodeInfo(GxSingleBinding.nodeInfo, LAST_INDEX);

  /**
   * Class-load setup. Slot 7 is retyped for a float flex binding, which computeBladeFactor reads
   * through getBoundFloat. The limits default to close at 0 and open at 100.
   */
  static
  {
    nodeInfo.property(4).setDefaultValue(new DsDimension(25, 100));
    nodeInfo.property(16).setFlag(513);
    nodeInfo.property(7).setType(100).setDefaultValue(new DsFloatFlexBinding());
    nodeInfo.add(FOREGROUND_COLOR,     "foregroundColor",     29, 4, 65540,
                 new DsColor(0));
    nodeInfo.add(BACKGROUND_COLOR,     "backgroundColor",     29, 4, 65540,
                 new DsColor(0xc0c0c0));
    nodeInfo.add(ORIENTATION,   "orientation",   19,   4, 65540,
                 new DsEnum(GxOrientationEnum.AUTO));
    nodeInfo.add(CLOSE_VALUE,     "closeValue",     7,   4, 65540,
                 new DsFloat(0.0f));
    nodeInfo.add(OPEN_VALUE,     "openValue",     7,   4, 65540,
                 new DsFloat(100.0f));
  }

  ////////////////////////////////////////////////////////////////
  // DataVisual
  ////////////////////////////////////////////////////////////////

  public void syncData()
  {
    super.syncData();

    // Damper 
    ((GxDamperData)data).orientation  = (getEnum(ORIENTATION)).id;
    
    // BoundGraphic
    syncBoundProperty();
  }

  /**
   * Both open and close limits feed the factor, which is why changing either one only needs this
   * method rather than a full syncData.
   */
  protected void syncBoundProperty()
  {
    ((GxDamperData)data).factor = computeBladeFactor();

    // syncColors
    syncDataColors();
  }
  
  protected void notifyPropertyChange(NodePropertyChangeEvent event)
  {
    int id = event.getProperty();
    DataSpecies val = event.getNewValue();

    GxDamperData data = (GxDamperData)this.data;
    switch(id)
    {
      case FOREGROUND_COLOR:
      case BACKGROUND_COLOR:
      case CLOSE_VALUE:
      case OPEN_VALUE:
        syncBoundProperty();
        dispatchDataChange(1);
        break;

      case ORIENTATION:
        // Takes the id from the event's new value rather than from getEnum. The cast requires that
        // value to be a DsEnum, as ORIENTATION's default is.
        data.orientation  = ((DsEnum)val).getEnum().id;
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
  // GxDamper
  ////////////////////////////////////////////////////////////////  

/** 
 * Method: computeBladeFactor
 * @return 0:1
 */
  public float computeBladeFactor()
  {
    // NaN is passed as the fallback bound value. A NaN val makes the result NaN, since NaN fails
    // both clamp tests below.
    return computeBladeFactor(getBoundFloat(Float.NaN), getFloat(OPEN_VALUE), getFloat(CLOSE_VALUE));
  }

/** 
 * Method: computeBladeFactor
 * @param val 
 * @param open 
 * @param close 
 * @return 0:1
 */
  public static float computeBladeFactor(float val, float open, float close)
  {

  // compute value/open/close factor
    
    
    float factor = Math.abs(val-Math.min(open, close)) / Math.abs(open-close);
    // The factor is the value's distance from openValue as a fraction of the span: 0 at open, 1 at
    // close. With val 25, open 100 and close 0 the division gives 25/100 = 0.25, and because open
    // is above close the result becomes 1-0.25 = 0.75. With open 0 and close 100, the same val
    // stays 0.25.
    if (open > close) factor = 1.0f-factor;
    // Values past the close end clamp here: val 150 with open 100 and close 0 gives 1-1.5 = -0.5,
    // which becomes 0. When open equals close, the division yields Infinity, which clamps to 1, or
    // NaN if val equals them too.
    if (factor < 0) factor = 0.0f;
    if (factor > 1) factor = 1.0f;
    return factor;
  }
  
////////////////////////////////////////////////////////////////
// NodeVisual
////////////////////////////////////////////////////////////////

/**
 * Method: getStaticInfo
 * @return NodeInfo
 */
public NodeInfo getStaticInfo() { return nodeInfo; }

  /**
   * Creates the GxDamperData object that the casts in this class rely on.
   */
  public GxDamper() { super(new GxDamperData()); }

}
