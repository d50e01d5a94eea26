/*
 * Backs an image visual. syncData copies the image URL and the border color and width into a
 * GxTisData object, and notifyPropertyChange re-runs it when any of those three changes. This
 * class has no syncBoundProperty of its own, so no field it sets is taken from the bound value.
 */
package tridium.gx;

import tridium.foundation.dataspecies.DsColor;
import tridium.foundation.dataspecies.DsDimension;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.node.NodeInfo;
import tridium.gx.data.GxTisData;
import tridium.gx.enum_.GxHyperlinkEnum;

/**
 * GxImage
 */
public class GxImage
  extends GxSingleBinding
{


////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final int FIRST_INDEX   = 19;
  public static final int IMAGE         = FIRST_INDEX;
  public static final int BORDER_COLOR  = FIRST_INDEX+1;
  public static final int BORDER_WIDTH  = FIRST_INDEX+2;
  public static final int LAST_INDEX    = BORDER_WIDTH;


////////////////////////////////////////////////////////////////
// NodeInfo
////////////////////////////////////////////////////////////////

  protected static final NodeInfo nodeInfo =
    new NodeInfo(GxSingleBinding.nodeInfo, LAST_INDEX);

  /**
   * Inherited slot 12 defaults to GxHyperlinkEnum.BINDING, and slots 14, 15 and 16 get flag 513.
   * The image property accepts resources, and border width is limited to 0 through 100.
   */
  static
  {
    nodeInfo.property(4).setDefaultValue(new DsDimension(32,32));
    nodeInfo.property(12).setDefaultValue(new DsEnum(GxHyperlinkEnum.BINDING));
    nodeInfo.property(16).setFlag(513);
    nodeInfo.property(14).setFlag(513);
    nodeInfo.property(15).setFlag(513);

    nodeInfo.add(IMAGE,  "image",  64, 4, 65540, new DsUrl()).addFacets().setResourcesAllowed(1);
    nodeInfo.add(BORDER_COLOR,  "borderColor", 29, 4, 65540, new DsColor(0x7c000000)).addFacets().setFlag(8);
    nodeInfo.add(BORDER_WIDTH,  "borderWidth", 5, 4, 65540, new DsInteger(2)).addFacets().setMin(0).setMax(100);
  }

////////////////////////////////////////////////////////////////
// DataVisual
////////////////////////////////////////////////////////////////
  public void syncData()
  {
    // The inherited fields are copied before the image and border fields.
    super.syncData();

    GxTisData data = (GxTisData)this.data;

    // GxImage
    data.image = getUrlString(IMAGE);
    data.borderColor = getColorRgb(BORDER_COLOR);
    data.borderWidth = getInt(BORDER_WIDTH);

  }

  protected void notifyPropertyChange(NodePropertyChangeEvent event)
  {
    int id = event.getProperty();
    event.getNewValue();

    GxTisData data = (GxTisData)this.data;
    // IMAGE dispatches 1 while the border properties dispatch 0, though all three run the full
    // syncData. Other ids go to the superclass.
    switch(id)
    {
      case IMAGE:
        syncData();
        dispatchDataChange(1);
        break;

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

  public GxImage() 
  { 
    // Creates the GxTisData object that each cast of this.data here expects.
    super(new GxTisData()); 
  }

}
