/*
 * Loads a station's node tree into the prism's kernel cache, from either the persistent store or a
 * configuration file, and then runs lifecycle passes over the cached nodes. Loading must come
 * first: registerServices, initNodes and cleanupNodes all walk the cache and find nothing to do
 * while it is empty. The store path ends by starting the periodic flush thread. The file path
 * clears the prism's store module reference and starts no thread.
 */
package tridium.foundation.prism;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.util.Enumeration;

import tridium.foundation.Alert;
import tridium.foundation.Service;
import tridium.foundation.Station;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeSet;
import tridium.foundation.util.Err;
import tridium.nre.Nre;
import tridium.pstore.PStore;

public class LoaderModule extends PrismModule
{

  public LoaderModule(Prism prism)
  {
    super(prism);
  }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////
  
  public void registerServices()
  {
    Enumeration e = cacheElements();
    while(e.hasMoreElements())
    {
      Node node = (Node)e.nextElement();
      // Every cached node that implements Service is registered, whether or not it is a master
      // copy.
      if (node instanceof Service)
        Sys.registerService((Service)node);
    }
  }

  public void initNodes()
  {
    Enumeration e = cacheElements();
    while(e.hasMoreElements())
    {
      Node node = (Node)e.nextElement();
      
      // Only master nodes are initialized; other cached copies are skipped.
      if (!node.isMaster()) 
        continue;

      try
      {
        node.init();
      }
      catch (Exception ex)
      {
        // An init failure raises an alert for that node and the loop moves on, so one bad node
        // does not stop the rest.
        String errMsg = Err.couldNotInitMsg(ex);
        Sys.alert(new Alert(4, node, errMsg, ex));
        
        // mark the node as faulted
        try
        {
          // The fault bit is set on a copy of the status flags, and the copy is then written back
          // through set. A failure in this step is only printed, so the loop still continues.
          DsStatusFlags flags = node.getStatusFlagsCopy();
          flags.setFault(true);
          node.set(1, flags, node.getHandle());
        }
        catch (Exception setEx)
        {
          setEx.printStackTrace();
        }
      }
    }
  }

  public void cleanupNodes()
  {
    Enumeration e = cacheElements();
    while(e.hasMoreElements())
    {
      Node node = (Node)e.nextElement();
      
      if (!node.isMaster()) continue;
      
      try
      {
        node.cleanup();
      }
      catch (Exception ex)
      {
        Sys.alert(new Alert(4, node, "Could not cleanup node", ex));
      }
    }
  }

////////////////////////////////////////////////////////////////
// Load
////////////////////////////////////////////////////////////////

  public Station loadFromPStore(PStore ps)
    throws Exception
  {
    // read the root node into kernel cache
    prism.read(0);
    
    // get station
    Station station = getStation();
    // Handle 0 is read first and must yield the station root; otherwise loading stops with an
    // exception.
    if (station == null) 
      throw new Exception("There is no station root in database");
    
    // deep load all children
    prism.readDeep(((Node)station).getHandle());

    // start flush thread
    int flushTime = station.getPStoreFlushTime();
    // The flush thread starts only after the whole tree is cached. It runs at the station's
    // configured interval, which startFlushThread raises to 250 ms if it is lower.
    prism.pstore.startFlushThread(flushTime);

    return station;
  }
  
  public Station loadFromSns()
    throws Exception
  {
    // On this path the prism keeps no store module, and nodes come only from the file.
    prism.pstore = null;
    
    File file = new File(Nre.platform().projectConfigSns());
    FilterInputStream in = new BufferedInputStream(new FileInputStream(file));
    NodeSet nodeSet = new NodeSet();
    nodeSet.read(in);
    in.close();
    
    Station station = (Station)nodeSet.getRootNode();
    loadFromNodeSet(nodeSet, station);
    return station;
  }

  /**
   * Adds the node to the cache and then recurses depth-first over its child handles, so each
   * parent is cached before its children. A child handle missing from the set aborts the load with
   * an exception that names both the handle and the parent.
   */
  private final void loadFromNodeSet(NodeSet nodeSet, Node node)
    throws Exception
  {
    // add node to cache
    addToCache(node);

    // deep load all children
    int[] kids = node.getChildrenHandles();
    for(int i=0; i<kids.length; i++)
    {
      Node child = nodeSet.lookup(kids[i]);
      if (child == null)
        throw new Exception("Missing child " + kids[i] + " for " + node);
      loadFromNodeSet(nodeSet, child);
    }
  }
}
