/*
 * Serves four dx actions: the constructor registers this module with the station's dx server under
 * each action name, and handleAction sends each name to its own handler, which returns a DxSet.
 * The summary is built on the first request and cached. Node and slot requests look a node up by
 * its path argument and return one row per child or per property, in the column layout of the
 * static metadata. The file request returns a repository resource's whole content. A missing path
 * attribute raises IllegalArgumentException through getArg.
 */
package tridium.foundation.prism;

import java.io.IOException;

import tridium.datax.DxConst;
import tridium.datax.DxObject;
import tridium.datax.DxSet;
import tridium.datax.DxSetMetaData;
import tridium.datax.DxSetRow;
import tridium.datax.net.DxExchange;
import tridium.datax.net.DxHandler;
import tridium.datax.types.DxByteArray;
import tridium.datax.types.DxInteger;
import tridium.datax.types.DxString;
import tridium.foundation.DataSpecies;
import tridium.foundation.Sys;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeProperty;
import tridium.foundation.node.Swid;
import tridium.nre.Nre;
import tridium.nre.ResourceAndContent;

/**
 * R3SupportModule handles the R3 support actions of the dx server.
 */   
public class R3SupportModule 
  extends PrismModule
  implements DxConst, DxHandler
{
///////////////////////////////////////////////////////////////////////////////
// construction
///////////////////////////////////////////////////////////////////////////////                             
  public R3SupportModule (Prism prism)
  {
    super (prism);
    Sys.sm().dxServer().installHandler(R3_GET_SUMMARY, this);
    Sys.sm().dxServer().installHandler(R3_GET_NODE_SPECS, this);
    Sys.sm().dxServer().installHandler(R3_GET_SLOT_SPECS, this);
    Sys.sm().dxServer().installHandler(R3_GET_FILE, this);

  }
  
  /**
   * Set only by startDiscovery.
   */
  private DiscoverySender discoverySender;

  /**
   * A failure to create or start the sender is printed, not rethrown, and discoverySender may then
   * be left null. Calling this again replaces the reference with a new sender.
   */
  public void startDiscovery()
  {      
    try
    {
      discoverySender = new DiscoverySender ();
      discoverySender.start ();
    }
    catch (Exception e) {e.printStackTrace ();}
  }

///////////////////////////////////////////////////////////////////////////////
// DxHandler
///////////////////////////////////////////////////////////////////////////////
  private static DxSetMetaData GET_NODE_SPECS_METADATA = new DxSetMetaData
  (
    new int    []{5,            9,           5,                       9,                9,                   9}, 
    new String []{"handle",     "name",      "parent",                "icon",           "typeName",          "className"}
  );                                                                                                         

  /**
   * In both metadata sets, the handlers fill each column typed 5 with a DxInteger and each column
   * typed 9 with a DxString. Row cells must follow the column order given here.
   */
  private static DxSetMetaData GET_SLOT_SPECS_METADATA = new DxSetMetaData
  (
    new int    []{9,             5,               5,              5,                          9},
    new String []{"name",        "index",         "dxCode",       "dsCode",                    "dsName"}
  );

  /**
   * Action names are matched exactly, and any other name throws IllegalStateException.
   */
  public DxSet handleAction  (DxExchange e, String action, DxSet args) throws Exception
  {
    if (action.equals (R3_GET_SUMMARY))
    {          
      return handleGetSummary (e, args);
    }
    if (action.equals (R3_GET_NODE_SPECS))
    {          
      return handleGetNodeSpecs (e, args);
    } 
    if (action.equals (R3_GET_SLOT_SPECS))
    {              
      return handleGetSlotSpecs (e, args);
    }
    if (action.equals (R3_GET_FILE     ))
    {              
      return handleGetFile (e, args);
    }

    throw new IllegalStateException ("Unexpected action: "+action);
  }
  
  public static final String R3_GET_SUMMARY    = "r3GetSummary";
  public static final String R3_GET_NODE_SPECS = "r3GetNodeSpecs"; // input:  path:string, output: DxSet with 1 row per node
  public static final String R3_GET_SLOT_SPECS = "r3GetSlotSpecs"; // input:  path:string, output: DxSet with 1 row per slot
  public static final String R3_GET_FILE       = "r3GetFile";             // input:  path, output: DxByteArray in "contents"
  
  /**
   * Built on the first request and never rebuilt, so later changes to the station name or
   * description are not reflected.
   */
  private DxSet summary;

  private final DxSet handleGetSummary (DxExchange e, DxSet args) throws Exception
  {          
    if (summary == null)
    {                                    
      String os = System.getProperty ("os.arch")+" "+System.getProperty ("os.name")+" "+ System.getProperty ("os.version");
      String jv = System.getProperty ("java.vendor")+ " "+ System.getProperty ("java.version");
      summary = new DxSet ();
      summary.putAttribute ("stationName"           , new DxString (((Node)Sys.station ()).getName           ()));
      summary.putAttribute ("stationDescription"    , new DxString (((Node)Sys.station ()).getString (4)));
      summary.putAttribute ("coreRuntimeVersion"    , new DxString (Nre.module ("coreRuntime").getRelease ().toString ()));
      summary.putAttribute ("platformVersion" , new DxString (os));                 
      summary.putAttribute ("javaVersion" , new DxString (jv));
    }
    return summary;
  }
  
  private final DxSet handleGetNodeSpecs (DxExchange e, DxSet args) throws Exception
  {             
    String path = getArg (args, "path");
    Swid   swid = new Swid (path);
    Node   node = null;
    // The path "/" skips the lookup and lists only the station. Any other path that resolves to no
    // node throws.
    if (! swid.toString ().equals ("/"))
    {
      node = prism.lookup (swid);
      if(node == null) throw new IllegalArgumentException ("Node not found: "+swid);
    }    
                                                
    Node[] children;        
    if (node == null)  // the root path lists just the station
    {                                                 
      children = new Node[1];
      children[0] = prism.getStation ();
    }
    else children = node.getChildrenNodes ();               
    // One row per child, in the order getChildrenNodes returns them.
    DxSetRow[] rows = new DxSetRow[children.length];
    
    
    for (int i=0; i<rows.length; ++i)
    {
      Node c = children[i];
      DxObject[] cells = new DxObject[] {
        new DxInteger (c.getHandle ()),                        
        new DxString  (c.getName   ()),
        new DxInteger (c.getParentHandle ()),
        new DxString  (c.getIcon ().toString ()),
        new DxString  (c.getType ()),
        new DxString  (c.getClass ().getName ())
      };                
      rows[i] = new DxSetRow (cells);
    }   
    return new DxSet (GET_NODE_SPECS_METADATA, rows);
  }
  

  private final DxSet handleGetSlotSpecs (DxExchange e, DxSet args) throws Exception
  {             
    String path = getArg (args, "path");
    Swid   swid = new Swid (path);
    Node   node = prism.lookup (swid);
    if(node == null) throw new IllegalArgumentException ("Node not found: "+swid);
                                                
    NodeProperty[] properties = node.properties ();           
    DxSetRow[]     rows       = new DxSetRow[properties.length];
    for (int i=0; i<rows.length; ++i)
    {
      NodeProperty desc      = properties[i];
      DxInteger index  = new DxInteger (desc.getIndex ());
      // dx type of the default value, string when it has none
      int dxCode = 9;
      DataSpecies ds = desc.getDefaultValue ();
      if (ds.supportsDxObject ())
      {
        dxCode = ds.toDxObject ().type;
      }
      DxInteger dsCode = new DxInteger (desc.getTypeCode ());
      DxString dsName = new DxString  (desc.getTypeName ());
      DxString name   = new DxString  (desc.getName ());
      DxObject[] cells = new DxObject[] {name, index, new DxInteger (dxCode), dsCode, dsName};
      rows[i] = new DxSetRow (cells);
    }   
    return new DxSet (GET_SLOT_SPECS_METADATA, rows);
  }

  private final DxSet handleGetFile (DxExchange e, DxSet args) throws Exception
  {             
    String path = getArg (args, "path");
    // The path is resolved against the session's repository, and a resource that does not exist
    // throws IOException.
    ResourceAndContent rc = session.repository ().getResourceAndContent (path);
    if (! rc.getResource ().exists ()) throw new IOException ("File does not exist");

    // The whole content is read into memory and returned as one byte array.
    byte[] bytes = rc.readContent ();
    DxSet ret = new DxSet ();
    ret.putAttribute ("contents", new DxByteArray (bytes));
    return ret;    
  }  
  
  public static String getArg (DxSet args, String name)
  {
    // Throws IllegalArgumentException when the attribute is absent, otherwise returns its string
    // form.
    DxObject arg = args.getAttribute (name);
    if (arg == null) throw new IllegalArgumentException ("Missing attribute: "+name);
    return arg.getString();
  }
}
