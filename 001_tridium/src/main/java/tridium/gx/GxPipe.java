/*
 * Draws a pipe as a GxNode that adds orientation, color and two endpoints as properties 7 to 10,
 * mirrored into GxPipeData. syncData extends the base copy with these fields. A change to any of
 * them resyncs the whole mirror and dispatches it, while other property changes go to GxNode. The
 * default size is changed to 100x8.
 */
package tridium.gx;

import tridium.foundation.dataspecies.DsColor;
import tridium.foundation.dataspecies.DsDimension;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.node.NodeInfo;
import tridium.gx.data.GxPipeData;
import tridium.gx.enum_.GxEndpointEnum;
import tridium.gx.enum_.GxOrientationEnum;

////////////////////////////////////////////////////////////////////////
//                                                                    //
//  Description: A GxNode drawing a pipe with an orientation, a       //
//  color and two endpoints.                                          //
//                                                                    //
////////////////////////////////////////////////////////////////////////


public class GxPipe
  extends GxNode
{


////////////////////////////////////////////////////////////////
// syncData
////////////////////////////////////////////////////////////////

  public void syncData()
  {           
    super.syncData();
    
    // The cast holds because the constructor hands GxPipeData to GxNode.
    GxPipeData data = (GxPipeData) this.data;
  
    // Enums are stored by id and the color as an RGB int, so the mirror holds only primitive
    // values.
    data.orientation = getEnum(ORIENTATION).id;
    data.color       = getColorRgb(COLOR);
    data.endpoint1   = getEnum(ENDPOINT_1).id;
    data.endpoint2   = getEnum(ENDPOINT_2).id;
    
  }

////////////////////////////////////////////////////////////////
// notifyPropertyChange
////////////////////////////////////////////////////////////////
   
  protected void notifyPropertyChange(NodePropertyChangeEvent ev)
  {
    // A change to any of properties 7 to 10 redoes the full syncData, base fields included,
    // instead of patching one field, and then dispatches with mask 0.
    switch (ev.getProperty())
    {
      case 7: // orientation
      case 8: // color
      case 9: // endpoint1
      case 10: // endpoint2
          
          syncData();
          dispatchDataChange(0);
          break;          
      
      default:
          
          // Base properties 2, 3, 4 and 6 are patched by GxNode; any other index is ignored there.
          super.notifyPropertyChange(ev);
          break;                      
    }
    
  }
  
////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////    

  public NodeInfo getStaticInfo() { return nodeInfo; }  

  /**
   * 10 matches LAST_INDEX.
   */
  protected static final NodeInfo nodeInfo = new NodeInfo(GxNode.nodeInfo, 10);
  static
  {
    // Replaces the inherited 20x20 size default with 100x8.
    nodeInfo.property(4).setDefaultValue(new DsDimension(100, 8));          // size
    nodeInfo.add(GxPipe.ORIENTATION, "orientation", 19, 4, 65540, new DsEnum(GxOrientationEnum.DEFAULT));
    nodeInfo.add(GxPipe.COLOR,       "color",       29, 4, 65540, new DsColor(0xff));
    nodeInfo.add(GxPipe.ENDPOINT_1,  "endpoint1",   19, 4, 65540, new DsEnum(GxEndpointEnum.DEFAULT));
    nodeInfo.add(GxPipe.ENDPOINT_2,  "endpoint2",   19, 4, 65540, new DsEnum(GxEndpointEnum.DEFAULT));
  }                                   
  
////////////////////////////////////////////////////////////////
// abstract data
////////////////////////////////////////////////////////////////

  public static final int FIRST_INDEX  = 7;
  /**
   * The indices continue straight after GxNode.LAST_INDEX (6).
   */
  public static final int ORIENTATION  = 7;
  public static final int COLOR        = 8;
  public static final int ENDPOINT_1   = 9;
  public static final int ENDPOINT_2   = 10;
  public static final int LAST_INDEX   = 10;

////////////////////////////////////////////////////////////////
// construction
////////////////////////////////////////////////////////////////    

  public GxPipe()
  {
    // Passing GxPipeData is what lets syncData cast this.data.
    super(new GxPipeData());
  }
  

}
