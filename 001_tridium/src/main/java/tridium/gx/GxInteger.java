/*
 * Backs a visual whose fill color, image and flashing come from looking a bound integer up in the
 * mapping property, and writes them into a GxTisData object. syncData copies shape and border
 * settings, then calls syncBoundProperty for the lookup. notifyPropertyChange re-runs only the
 * lookup when the mapping changes, and the full syncData for shape and border.
 */
package tridium.gx;

import tridium.foundation.dataspecies.DsColor;
import tridium.foundation.dataspecies.DsDimension;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsIntegerFlexBinding;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.node.NodeInfo;
import tridium.gx.data.GxTisData;
import tridium.gx.dataspecies.DsGxInteger;
import tridium.gx.dataspecies.DsGxIntegerSet;
import tridium.gx.enum_.GxShapeEnum;

/**
 * GxInteger
 */
public class GxInteger
  extends GxSingleBinding
{


////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final int FIRST_INDEX   = 19;
  public static final int MAPPING       = FIRST_INDEX;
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
   * Slot 7 is retyped for an integer flex binding, matching the getBoundInt read. Slots 14, 15 and
   * 16 get flag 513, and the mapping starts as a new DsGxIntegerSet.
   */
  static
  {
    nodeInfo.property(4).setDefaultValue(new DsDimension(32,32));
    nodeInfo.property(7).setType(101).setDefaultValue(new DsIntegerFlexBinding());
    nodeInfo.property(16).setFlag(513);
    nodeInfo.property(14).setFlag(513);
    nodeInfo.property(15).setFlag(513);

    nodeInfo.add(MAPPING,  "mapping",  108, 4, 65540, new DsGxIntegerSet());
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

    // GxInteger
    data.shape = (getEnum(SHAPE)).id;
    data.borderColor = getColorRgb(BORDER_COLOR);
    data.borderWidth = getInt(BORDER_WIDTH);

    // BoundGraphic
    syncBoundProperty();

  }

  protected void syncBoundProperty()
  {
    // Integer.MAX_VALUE is passed as the fallback for the bound int, and lookup receives it like
    // any other value.
    int cur = getBoundInt(Integer.MAX_VALUE);

    DsGxIntegerSet ranges = (DsGxIntegerSet)get(MAPPING);
    DsGxInteger match = ranges.lookup(cur);

    GxTisData data = (GxTisData)this.data;

    // On a match the mapping entry supplies color and image, and flashing follows slot 15. With no
    // match the background is 0x7c000000, the image is an empty string, and flashing is off.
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
      // A new mapping can change the matched entry, so only the bound-side fields are recomputed,
      // followed by dispatch 1.
      case MAPPING:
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

  public GxInteger()
  {
    // Supplies the GxTisData object that the casts in this class rely on.
    super(new GxTisData());


  }

}
