/*
 * Backs a two-state visual bound to one value. The booleanKey enum turns the bound value into a
 * boolean, and that boolean picks which color and image go into a GxTisData object and whether it
 * may flash. syncData copies shape and border settings and then calls syncBoundProperty.
 * notifyPropertyChange re-runs only syncBoundProperty for properties that feed the active/inactive
 * choice, and the full syncData for shape and border. getBoundBoolean is the one place the bound
 * value is read.
 */
package tridium.gx;

import tridium.foundation.DataSpecies;
import tridium.foundation.dataspecies.DsColor;
import tridium.foundation.dataspecies.DsDimension;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.node.NodeInfo;
import tridium.gx.data.GxTisData;
import tridium.gx.enum_.GxBooleanKeyEnum;
import tridium.gx.enum_.GxShapeEnum;

/**
 * GxBoolean
 */
public class GxBoolean
  extends GxSingleBinding
{

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final int FIRST_INDEX     = 19;
  public static final int ACTIVE_IMAGE    = FIRST_INDEX;
  public static final int INACTIVE_IMAGE  = FIRST_INDEX+1;
  public static final int ACTIVE_COLOR    = FIRST_INDEX+2;
  public static final int INACTIVE_COLOR  = FIRST_INDEX+3;
  public static final int SHAPE           = FIRST_INDEX+4;
  public static final int BOOLEAN_KEY     = FIRST_INDEX+5;
  public static final int BORDER_COLOR    = FIRST_INDEX+6;
  public static final int BORDER_WIDTH    = FIRST_INDEX+7;
  public static final int LAST_INDEX      = BORDER_WIDTH;

////////////////////////////////////////////////////////////////
// NodeInfo
////////////////////////////////////////////////////////////////

  protected static final NodeInfo nodeInfo =
    new NodeInfo(GxSingleBinding.nodeInfo, LAST_INDEX);

  /**
   * Class-load setup. Inherited slots 14 and 16 get flag 513, and both image properties accept
   * resources. The three color properties default to 0x7c000000, and border width is limited to 0
   * through 100.
   */
  static
  {
    nodeInfo.property(4).setDefaultValue(new DsDimension(32,32));
    nodeInfo.property(16).setFlag(513);
    nodeInfo.property(14).setFlag(513);
    nodeInfo.add(ACTIVE_IMAGE,   "activeImage",   64,   4,   65540,
                 new DsUrl()).addFacets().setResourcesAllowed(1);
    nodeInfo.add(INACTIVE_IMAGE, "inactiveImage", 64,   4,   65540,
                 new DsUrl()).addFacets().setResourcesAllowed(1);
    nodeInfo.add(ACTIVE_COLOR,   "activeColor",   29, 4,   65540,
                 new DsColor(0x7c000000)).addFacets().setFlag(8);
    nodeInfo.add(INACTIVE_COLOR, "inactiveColor", 29, 4,   65540,
                 new DsColor(0x7c000000)).addFacets().setFlag(8);
    nodeInfo.add(SHAPE, "shape", 19, 4, 65540, new DsEnum(GxShapeEnum.RECTANGLE));
    nodeInfo.add(BOOLEAN_KEY, "booleanKey", 19, 4, 65540, new DsEnum(GxBooleanKeyEnum.VALUE));
    nodeInfo.add(BORDER_COLOR,   "borderColor",   29, 4,   65540,
                 new DsColor(0x7c000000)).addFacets().setFlag(8);
    nodeInfo.add(BORDER_WIDTH,   "borderWidth",   5,   4,   65540,
                 new DsInteger(2)).addFacets().setMin(0).setMax(100);
  }

////////////////////////////////////////////////////////////////
// DataVisual
////////////////////////////////////////////////////////////////

  public void syncData()
  {
    super.syncData();
    
    GxTisData data = (GxTisData)this.data;
    
    // GxBoolean
    data.shape = (getEnum(SHAPE)).id;
    data.borderColor     = getColorRgb(BORDER_COLOR);
    data.borderWidth     = getInt(BORDER_WIDTH);
    
    // BoundGraphic
    syncBoundProperty();
  }

  protected void syncBoundProperty()
  {
    GxTisData data = (GxTisData)this.data;
    
    // false is passed as the fallback, so an unbound node always takes the inactive color and
    // image.
    boolean cur = getBoundBoolean(false);
    if (cur) {
      data.bg              = getColorRgb(ACTIVE_COLOR);
      data.image           = getUrlString(ACTIVE_IMAGE);
      // Flashing follows inherited slot 15 only while the value is active. The inactive branch
      // always clears it.
      data.flashing        = getBoolean(15);
    } else {
      data.bg              = getColorRgb(INACTIVE_COLOR);
      data.image           = getUrlString(INACTIVE_IMAGE);
      data.flashing        = false;
    }
    
   
  }

  protected void notifyPropertyChange(NodePropertyChangeEvent event)
  {
    int id = event.getProperty();
    event.getNewValue();
    
    GxTisData data = (GxTisData)this.data;
    switch(id)
    {
      case ACTIVE_IMAGE:
      case INACTIVE_IMAGE:
      case ACTIVE_COLOR:
      case INACTIVE_COLOR:
      // BOOLEAN_KEY is grouped with the images and colors because a new key can flip the computed
      // boolean. Only the bound-side fields need refreshing then, not shape or border.
      case BOOLEAN_KEY:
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
// Bindable
////////////////////////////////////////////////////////////////

  public boolean getBoundBoolean(boolean def)
{
  // An unbound node returns def without reading slot 7 or the key enum.
  if (!isBound()) return def;
  
  DataSpecies obj = get(7);
  
  // The stored key decides how the value in slot 7 becomes true or false. The cast assumes
  // BOOLEAN_KEY holds a GxBooleanKeyEnum, as its default VALUE does.
  GxBooleanKeyEnum e = (GxBooleanKeyEnum)getEnum(BOOLEAN_KEY);
  return e.getBoolean(obj);
}  
  
////////////////////////////////////////////////////////////////
// NodeVisual
////////////////////////////////////////////////////////////////

/**
 * Method: getStaticInfo
 * @return NodeInfo
 */
public NodeInfo getStaticInfo() { return nodeInfo; }

  public GxBoolean() 
  { 
    // Creates the GxTisData object that each method here casts this.data to.
    super(new GxTisData()); 
  }

}
