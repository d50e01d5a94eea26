/*
 * Abstract base for user-interface nodes that keeps a GxData mirror of its own properties for
 * drawing. syncData copies origin (3), size (4), security groups (2), visibility (6) and the
 * handle into the mirror. After that, notifyPropertyChange patches only the field that changed and
 * calls dispatchDataChange. A master node passes the whole mirror to a GxPageNode parent; any
 * other node fires a change event carrying just a mask. doInit registers with engine service 1,
 * then syncs, then runs the initGxNode hook. Subclasses such as GxPipe add their own properties
 * and extend both syncData and notifyPropertyChange.
 */
package tridium.gx;

import tridium.containers.GxPageNode;
import tridium.foundation.DataSpecies;
import tridium.foundation.FacetValues;
import tridium.foundation.IllegalChildException;
import tridium.foundation.dataspecies.DsBooleanStatus;
import tridium.foundation.dataspecies.DsColor;
import tridium.foundation.dataspecies.DsDimension;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsFont;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsPoint;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.node.ExecutableNode;
import tridium.foundation.node.GxBindingListener;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeCommand;
import tridium.foundation.node.NodeInfo;
import tridium.gx.data.GxConst;
import tridium.gx.data.GxData;
import tridium.gx.enum_.GxLayerEnum;

////////////////////////////////////////////////////////////////////////
//                                                                    //
//  Description: This is the base Node class for all high-level user  //
//  interface objects.                                                //
//                                                                    //
////////////////////////////////////////////////////////////////////////


public abstract class GxNode
  extends ExecutableNode
  implements GxBindingListener, GxConst
{

////////////////////////////////////////////////////////////////
// getGxData
////////////////////////////////////////////////////////////////    

  public final GxData getGxData()
  {
    // Returns the live mirror object that syncData and notifyPropertyChange write into, so holders
    // see later updates.
    return data;
  }
 
////////////////////////////////////////////////////////////////
// syncData
////////////////////////////////////////////////////////////////

  public void syncData()
  {
    GxData data = this.data;
  
    // Origin and size are read by property index; a stored value of another type makes these casts
    // throw ClassCastException.
    DsPoint     pos    = (DsPoint)     get(3);
    DsDimension size   = (DsDimension) get(4);
  
    data.handle = getHandle();
    data.x      = pos.x;
    data.y      = pos.y;
    data.width  = size.width;
    data.height = size.height;
    data.securityGroups = getSecurityGroups();
    data.isVisible      = isVisible();
  }

////////////////////////////////////////////////////////////////
// dispatchDataChange
////////////////////////////////////////////////////////////////    

  public final void dispatchDataChange(int mask)
  {
    // A master that has a parent other than a GxPageNode sends nothing.
    if (isMaster())  // base is a GxData
    {
      Node p = getParent();
      if (p instanceof GxPageNode)  
        ((GxPageNode)p).dispatchDataChange(mask, data);
    }
    else   // base is a DsInteger carrying the change mask
    {
      int h = getHandle();
      // The mask is wrapped as a DsInteger and sent as a change of the pseudo-property
      // DATA_UPDATE_PROP, with this node's handle passed twice.
      DsInteger baseData = new DsInteger(mask);
      fireEvent(new NodePropertyChangeEvent(h, h, DATA_UPDATE_PROP, baseData));
    }

  }

////////////////////////////////////////////////////////////////
// notifyPropertyChange
////////////////////////////////////////////////////////////////

  protected void notifyPropertyChange(NodePropertyChangeEvent ev)
  {    
    int property = ev.getProperty();
    DataSpecies value = ev.getNewValue();
    GxData data = this.data;
    
    // Only properties 2, 3, 4 and 6 touch the mirror. Every other property returns before
    // dispatch, so subclasses must handle their own indices before delegating here.
    switch (property)
    {

      case 2: // securityGroups

          // Security groups and visibility are read again from the node, not from the event value.
          data.securityGroups = getSecurityGroups();
          break;      

    
      case 3: // origin

          // Origin and size take the event's new value directly. For example, an origin of (10, 5)
          // sets data.x to 10 and data.y to 5.
          DsPoint p = (DsPoint) value;
          data.x = p.x;
          data.y = p.y;
          break;

    
      case 4: // size

          DsDimension d = (DsDimension) value;
          data.width = d.width;
          data.height = d.height;
          break;   

      case 6: // isVisible
      
          data.isVisible = isVisible();
          break;
            
      default: // do nothing with derived class stuff
        
        return;
          
    }
   
    // Every base property that is handled dispatches with mask 0.
    dispatchDataChange(0);
    
  }
  

////////////////////////////////////////////////////////////////
// Binding
////////////////////////////////////////////////////////////////


  /**
   * Returns false always (unless overridden).
   */
  public boolean isBound()
  {
    // These are the binding defaults for a node without a binding: not bound, a fixed handle, and
    // null url and text.
    return false;
  }

  public int getBoundHandle()
  {
    return -2147483647;
  }
  
  public DsUrl getBoundUrl()
  {
    return null;
  }
  
  public String getBoundText()
  {
    return null;
  }
  
////////////////////////////////////////////////////////////////
// accessors
////////////////////////////////////////////////////////////////    

  public DsDimension getSize()   { return (DsDimension) get(4); }
  public int getLayer()          { return getEnum(5).id; }
  public DsColor getColor(int i) { return (DsColor) get(i); }
  public int    getColorRgb(int i) { return ((DsColor) get(i)).getRgb(); }
  public DsFont getFont(int i)   { return (DsFont) get(i); }

  public String getFontString(int i) 
  { 
    DsFont f = (DsFont) get(i);
    // For example, size 12, style 1 and name "Dialog" give "12:1:Dialog". The leading "" forces
    // string concatenation from the first term.
    return "" + f.getSize() + ":" + f.getStyle() + ":" + f.getName(); 
  }
  
  public DsUrl getUrl(int i)     { return (DsUrl) get(i); }
  public String getUrlString(int i)
  { 
   DsUrl url = (DsUrl) get(i);
   // A null url maps to the empty string rather than to its toString form.
   if (url.isNull())
     return "";
   return url.toString();
  }
  
  public boolean isVisible()     { return getBoolean(6); }
  public int getWorkspaceGlyph() { return 2; }

////////////////////////////////////////////////////////////////
// defaults
////////////////////////////////////////////////////////////////

  public DsUrl getIcon() { return icon; }

  public void isChildLegal(Node node)
    throws IllegalChildException
  { 
    // By default every child is rejected; a subclass must override this to accept children.
    throw new IllegalChildException(); 
  }
  
////////////////////////////////////////////////////////////////
// getRequiredServices
////////////////////////////////////////////////////////////////    

  public int[] getRequiredServices()
  {
    // This calls super.getServicesRequired rather than this class's own version, because
    // getServicesRequired below delegates back here and calling it would recurse without end.
    return Node.append(super.getServicesRequired(), 
    new int[]
    {
    1,   // gx services
    });
  }

  public int[] getServicesRequired()
  {
    return getRequiredServices();
  }

  public boolean isUiNode()
  {
    return true;
  }
    
  
////////////////////////////////////////////////////////////////
// Init/Exec/Cleanup
////////////////////////////////////////////////////////////////

  public final void doInit()
  {
    // The order matters: base init, then engine registration, then the mirror fill. initGxNode
    // therefore runs last and sees synced data.
    super.doInit();

    addToEngine(1);
    syncData();     
    initGxNode();    
    
  }

  public void initGxNode() {}
  
  public final void doCleanup()
  {
    // Cleanup runs in the reverse order of init: the hook runs while the node is still registered,
    // and super cleanup comes last.
    cleanupGxNode();    
    removeFromEngine(1);
    super.doCleanup();
  }
  
  public void cleanupGxNode() {}
   
  public final void execute()
  {
    // Reads the input of property 6 (isVisible) before the doExecute hook runs.
    readInput(6, null);
    doExecute();
  }

  public void doExecute() {}

////////////////////////////////////////////////////////////////
// Binding
////////////////////////////////////////////////////////////////    

  public void postInitLinks()
  {
    super.postInitLinks();
  }

  /**
   * The binding callbacks do nothing here; GxLocalSource forwards bound-node events to these
   * methods.
   */
  public void boundStatusChanged(DsStatusFlags status) 
  {
  }

  public void boundRenamed(String name) 
  {
  }

  public void boundFacetsChanged(int property, FacetValues newFacets) 
  {
  }

  public void boundCommandsChanged(NodeCommand[] commands) 
  {
  }

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////    

  public NodeInfo getStaticInfo() { return nodeInfo; }  

  /**
   * The table extends ExecutableNode's table; 6 matches LAST_INDEX.
   */
  protected static final NodeInfo nodeInfo = new NodeInfo(ExecutableNode.nodeInfo, 6);
  static
  {
    // Origin and securityGroups are inherited entries that only gain a flag. Properties 4 to 6 are
    // new, with defaults of size 20x20, the default layer and visible true.
    nodeInfo.property(3).setFlag(65536);  // origin
    nodeInfo.property(2).setFlag(65536);  // securityGroups
    nodeInfo.add(4, "size",      34, 7, 65540, new DsDimension(20, 20));
    nodeInfo.add(5, "layer",     19, 7, 65540, new DsEnum(GxLayerEnum.DEFAULT));
    nodeInfo.add(6, "isVisible", 26, 0, 65576, new DsBooleanStatus(true));
  }
  
////////////////////////////////////////////////////////////////
// abstract data
////////////////////////////////////////////////////////////////    

  public static final int FIRST_INDEX       =  4;
  /**
   * FIRST_INDEX to LAST_INDEX span the indices 4 to 6 that this class adds; GxPipe's indices start
   * at 7.
   */
  public static final int SIZE              =  4;
  public static final int LAYER             =  5;
  public static final int IS_VISIBLE        =  6;
  public static final int LAST_INDEX        =  6;

  /**
   * -1 lies outside the real index range, so it can only name the data-update event.
   */
  public static final int DATA_UPDATE_PROP  = -1;

////////////////////////////////////////////////////////////////
// attributes
////////////////////////////////////////////////////////////////

  private static DsUrl icon = Node.genIconUrl("glyph.gif");

////////////////////////////////////////////////////////////////
// construction
////////////////////////////////////////////////////////////////    

  protected GxNode(GxData data)
  {
    // The subclass supplies its own GxData subtype here, and its syncData later casts the mirror
    // back to that subtype.
    this.data = data;
  }
  
  protected GxData data;
  

}
