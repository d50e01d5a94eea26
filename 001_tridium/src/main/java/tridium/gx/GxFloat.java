/*
 * Backs a visual whose fill color, image and flashing depend on which configured range a bound
 * float falls in, and writes them into a GxTisData object. syncData copies shape and border
 * settings, then calls syncBoundProperty, which looks the value up in the ranges property.
 * notifyPropertyChange re-runs only that lookup when the ranges change, and the full syncData for
 * shape and border.
 */
package tridium.gx;

import tridium.foundation.dataspecies.DsColor;
import tridium.foundation.dataspecies.DsDimension;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsFloatFlexBinding;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.node.NodeInfo;
import tridium.gx.data.GxTisData;
import tridium.gx.dataspecies.DsGxRange;
import tridium.gx.dataspecies.DsGxRangeSet;
import tridium.gx.enum_.GxShapeEnum;

/**
 * GxFloat
 */
public class GxFloat
  extends GxSingleBinding
{


////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final int FIRST_INDEX   = 19;
  public static final int RANGES        = FIRST_INDEX;
  public static final int SHAPE         = FIRST_INDEX+1;
  public static final int BORDER_COLOR  = FIRST_INDEX+2;
  public static final int BORDER_WIDTH  = FIRST_INDEX+3;
  public static final int LAST_INDEX    = BORDER_WIDTH;


////////////////////////////////////////////////////////////////
// NodeInfo
////////////////////////////////////////////////////////////////

  protected static final NodeInfo nodeInfo =
    new NodeInfo(GxSingleBinding.nodeInfo, LAST_INDEX);

  /**
   * Slot 7 is retyped for a float flex binding, and slots 14, 15 and 16 get flag 513. Ranges start
   * as a new DsGxRangeSet.
   */
  static
  {

    nodeInfo.property(4).setDefaultValue(new DsDimension(32,32));
    nodeInfo.property(16).setFlag(513);
    nodeInfo.property(14).setFlag(513);
    nodeInfo.property(15).setFlag(513);
    nodeInfo.property(7).setType(100).setDefaultValue(new DsFloatFlexBinding());

    nodeInfo.add(RANGES, "ranges", 106, 4, 65540, new DsGxRangeSet());
    nodeInfo.add(SHAPE,  "shape",  19, 4, 65540, new DsEnum(GxShapeEnum.RECTANGLE));
    nodeInfo.add(BORDER_COLOR,  "borderColor", 29, 4, 65540, new DsColor(0x7c000000)).addFacets().setFlag(8);
    nodeInfo.add(BORDER_WIDTH,  "borderWidth", 5, 4, 65540, new DsInteger(2)).addFacets().setMin(0).setMax(100);
  }

////////////////////////////////////////////////////////////////
// DataVisual
////////////////////////////////////////////////////////////////
  public void syncData()
  {
    super.syncData();

    GxTisData data = (GxTisData)this.data;

    // GxFloat
    data.shape = (getEnum(SHAPE)).id;
    data.borderColor = getColorRgb(BORDER_COLOR);
    data.borderWidth = getInt(BORDER_WIDTH);

    // BoundGraphic
    syncBoundProperty();

  }

  protected void syncBoundProperty()
  {
    // NaN is passed as the fallback for the bound value. How getRange treats NaN is up to
    // DsGxRangeSet.
    float cur = getBoundFloat(Float.NaN);

    DsGxRangeSet ranges = (DsGxRangeSet)get(RANGES);
    DsGxRange match = ranges.getRange(cur);

    GxTisData data = (GxTisData)this.data;

    // On a match the range supplies color and image, and flashing follows slot 15. With no match
    // the background is 0x7c000000, the same as the border color default, the image is an empty
    // string, and flashing is off.
    if (match != null)
    {
      data.bg = match.getColor().getRgb();
      data.image = match.getImage().toString();
      data.flashing = getBoolean(15);
    }
    else
    {
      data.bg = 0x7c000000;
      data.image = "";
      data.flashing = false;
    }

  }

  protected void notifyPropertyChange(NodePropertyChangeEvent event)
  {
    int id = event.getProperty();
    event.getNewValue();

    GxTisData data = (GxTisData)this.data;
    switch(id)
    {
      // A new range set can change which range matches, so only the bound-side fields are
      // recomputed and 1 is dispatched.
      case RANGES:
        syncBoundProperty();
        dispatchDataChange(1);
        break;

      case SHAPE:
      case BORDER_COLOR:
      case BORDER_WIDTH:

        syncData();
        dispatchDataChange(0);
        break;

      default:
        super.notifyPropertyChange(event);
    }

  }


////////////////////////////////////////////////////////////////
// NodeVisual
////////////////////////////////////////////////////////////////

/**
 * Method: getStaticInfo
 * @return NodeInfo
 */
public NodeInfo getStaticInfo() { return nodeInfo; }

  public GxFloat()
  {
    // Supplies the GxTisData object that the casts in this class expect.
    super(new GxTisData());
  }

}
