/*
 * Sits between the prism's node cache and the persistent store. On a cache miss, a read pulls the
 * node from the store into the cache. Changes are queued on a dirty list, a singly linked chain
 * through each node's next field guarded by this object's monitor, and written back later. The
 * node's dirty flag keeps each node on that list at most once. A background flush thread
 * periodically drains the list, applies creates, updates and deletes to the store, then syncs it.
 * Dirty listeners hear when the list goes from empty to non-empty and when a flush completes.
 */
package tridium.foundation.prism;

import java.util.Vector;

import tridium.foundation.Alert;
import tridium.foundation.Handle;
import tridium.foundation.IllegalChildException;
import tridium.foundation.Sys;
import tridium.foundation.TRuntimeException;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeUtil;
import tridium.foundation.node.Swid;
import tridium.pstore.PStore;
import tridium.pstore.PStoreException;

public class PStoreModule extends PrismModule
{

  public PStoreModule(Prism prism)
  {
    super(prism);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public void setPStore(PStore pstore)
  {
    this.pstore = pstore;
  }

  public Node read(int handle)
  {
    // A cached node is returned without touching the store. A miss reads from the store and caches
    // the node if it is found; any store exception becomes a TRuntimeException with code 502.
    if (prism.isCached(handle))
    {
      return lookup(handle);
    }
    
    try
    {
      Node node = (Node)pstore.read(handle);
      if (node != null) addToCache(node);
      return node;
    } 
    catch(Exception e)
    {
      throw new TRuntimeException(502, null, e);
    }
  }

  public Node read(Swid swid)
    throws PStoreException, IllegalChildException
  {
    // The first path element is skipped and the walk starts at the station. Each level's children
    // are read into the cache before the next name is looked up, and a missing name yields null.
    // With three names, names[1] is looked up under the station, then names[2] under that child.
    String[] names = swid.getPath();

    // start at the station root
    Node node = getStation();

    // read through each name looking for each match
    for(int pos=1; pos<names.length; ++pos)
    {
      // sync children
      readChildren(node);

      // lookup by name
      node = node.getChild(names[pos]);
      if (node == null) return null;
    }

    return node;
  }

  public int[] readChildren(Node node)
    throws PStoreException, IllegalChildException
  {
    int[] childHandles = node.getChildrenHandles();
    
    // A node with no children handles returns null.
    if (childHandles == null)
      return null;

    // Each child is read through read(int), so children already cached cost no store access.
    for(int i=0; i<childHandles.length; ++i)
      read(childHandles[i]);
    return childHandles;
  }

  public Node readDeep(int handle)
    throws PStoreException, IllegalChildException
  {
    Node node = read(handle);
    // Unlike read, a missing node is an error here, raised as TRuntimeException code 503 with the
    // handle text. The recursion then covers the whole subtree depth-first.
    if (node == null) throw new TRuntimeException(503, Handle.toString(handle));
    int[] childHandles = readChildren(node);
    for(int i=0; childHandles != null && i<childHandles.length; ++i)
      readDeep(childHandles[i]);
    return node;
  }

////////////////////////////////////////////////////////////////
// Dirty
////////////////////////////////////////////////////////////////

  public synchronized void dirty(Node node)
  {
    // check if already dirty
    if (NodeUtil.isDirty(node)) return;
    
    // if client then check that we are in offline mode
    if (prism.isClientVmType())
      if (prism.mode != OFFLINE) return;

    // append to the dirty list
    NodeUtil.setDirty(node, true);
    // Clearing next keeps a stale link from an earlier pass from trailing off the tail. Only the
    // empty-to-non-empty transition fires the dirty event, so listeners hear once per batch.
    node.next = null;
    if(dirtyHead == null)
    {
      dirtyHead = node;
      dirtyTail = node;
      fireDirtyEvent(true);
    }
    else
    {
      dirtyTail.next = node;
      dirtyTail = node;
    }
  }
  
  public synchronized void write(Node node)
    throws PStoreException
  {
    // A clean node is ignored. Otherwise the flags are captured and then cleared before the store
    // call, so a later dirty() can queue the node again.
    if (!NodeUtil.isDirty(node)) return;
    boolean delete = NodeUtil.isDelete(node);
    boolean add = NodeUtil.isNew(node);
    
    NodeUtil.setDirty(node,  false);
    NodeUtil.setDelete(node, false);
    NodeUtil.setNew(node,    false);
    
    // unlink from the dirty list so it can be marked dirty again safely
    Node prev = null;
    // Linear scan over the list. When the removed node was last, the tail moves back to its
    // predecessor, or to null when it was the only entry.
    for(Node n = dirtyHead; n != null; prev = n, n = n.next)
    {
      if (n != node) continue;
      if (prev == null) dirtyHead = n.next; else prev.next = n.next;
      if (dirtyTail == n) dirtyTail = prev;
      break;
    }
    node.next = null;
    
    doWrite(node, delete, add);
  } 
  
  /**
   * Maps the captured flags onto a store call, keyed by the node's handle. New and deleted
   * together means no call, delete alone deletes, new alone creates, and neither updates the
   * existing record.
   */
  public void doWrite(Node node, boolean delete, boolean add)
    throws PStoreException
  {
    if(delete && add)
    {
        //newly added, then removed, no need to ever hit pstore.
        return;
    }
    else if(delete)
    {
        pstore.delete(node.getHandle());        
    }
    else if(add)
    {
      pstore.create(node.getHandle(), node);
    }
    else
      pstore.update(node.getHandle(), node);   
  }

  public void writeAllDirty()
    throws PStoreException
  {
    // copy dirty back to buffer and clear state flags
    Vector buf = new Vector();
    // The list is drained under the lock but written outside it, so other threads can keep calling
    // dirty() during store I/O. dirtyTail is left on the last drained node, which is harmless
    // because dirty() resets both ends whenever the head is null.
    synchronized(this)
    {
      while(dirtyHead != null)
      {
        DirtyRecord s = new DirtyRecord();
  
        Node node = s.node = dirtyHead;
        s.isDelete = NodeUtil.isDelete(node);
        s.isNew = NodeUtil.isNew(node);      
        
        NodeUtil.setDirty(node,  false);
        NodeUtil.setDelete(node, false);
        NodeUtil.setNew(node,    false);
        buf.addElement(s);
        dirtyHead = dirtyHead.next;
        node.next = null;
      }
    }
    // now write out node states
    for(int i = 0; i < buf.size(); i++)
    {
      DirtyRecord s = (DirtyRecord)buf.elementAt(i);
      // A failing node is alerted and skipped so the rest still get written. Its record keeps the
      // node reference; successful records drop theirs.
      try
      {
        doWrite(s.node, s.isDelete, s.isNew);
        s.node = null;  //for GC.
      }
      catch(PStoreException pe)
      {
        Sys.alert(new Alert(4, s.node, "Error writing node", pe));
      }
    }
    // flush the underlying storage engine
    pstore.sync();
  }
    
  static class DirtyRecord
  {
    Node node;
    boolean isDelete;
    boolean isNew;
  }
    
  public synchronized boolean isDirty()
  {
    return dirtyHead != null;
  }

  public synchronized boolean isToBeRemoved(int hnl)
  {
    // Returns true only if a queued node with this handle has its delete flag set.
    Node current = dirtyHead;
    while(current != null)
    {
      if(current.getHandle() == hnl) 
      {
          if(NodeUtil.isDelete(current))
          {
            return true;
          }
      }
      current = current.next;
    }
    return false;
  }

////////////////////////////////////////////////////////////////
// Flush
////////////////////////////////////////////////////////////////

  public void flush()
    throws PStoreException
  {
    // don't bother with monitor if nothing to sync
    if (dirtyHead == null) return;

    // write out the dirty nodes
    try
    {
      // The clean event fires only after writeAllDirty returns. Any throwable, including one from
      // the final store sync, becomes an alert instead of reaching the flush thread.
      writeAllDirty();
      fireDirtyEvent(false);
    }
    catch(Throwable x)
    {
      Sys.alert(new Alert(4, "PStoreModule", "Flush transaction aborted", x));
    }
  }

  
////////////////////////////////////////////////////////////////
// Shutdown
////////////////////////////////////////////////////////////////

  public void shutdown()
  {
    try { if (pstore != null) pstore.closePStore(); } catch(Exception e) { System.out.println(e); }
  }

////////////////////////////////////////////////////////////////
// Dirty Property Listeners
////////////////////////////////////////////////////////////////

  /**
   * Add a listener that is told when the prism
   * becomes dirty or clean.
   */
  public void addDirtyListener(DirtyListener l)
  {
    if(listeners == null)
      listeners = new Vector();
    listeners.addElement(l);
  }

  public void removeDirtyListener(DirtyListener l)
  {
    if(listeners == null) 
      return;
    listeners.removeElement(l);
    // Dropping the empty Vector lets fireDirtyEvent return at once.
    if(listeners.size() == 0)
     listeners = null;
  }

  public void fireDirtyEvent(boolean started)
  {
    // Listeners are copied to an array first, so a listener can add or remove listeners during
    // dispatch without disturbing the loop. Both kinds of event pass this module's session id.
    if(listeners == null) return;
    //make a copy for listeners 
    DirtyListener[] larray = new DirtyListener[listeners.size()];
    listeners.copyInto(larray);
    for(int i=0; i<larray.length; ++i)
    {
      if(started)
        larray[i].prismIsNowDirty(session.id);
      else
        larray[i].prismIsNowClean(session.id);
    }
  }

////////////////////////////////////////////////////////////////
// FlushThread
////////////////////////////////////////////////////////////////

  public void startFlushThread(int flushTime)
  {
    // Intervals below 250 ms are raised to 250 with an alert; 100 becomes 250, while 1000 stays
    // 1000. Each call starts another thread.
    if (flushTime < 250)
    { 
      Sys.alert(new Alert(4, "PStoreModule", "Flush time set too low! Fixed at 250ms."));
      flushTime = 250;
    }
    
    this.flushTime = flushTime; 
    new FlushThread(this).start();
  }
  
  
  public static class FlushThread extends Thread
  {
    private final PStoreModule module;
    
    public FlushThread(PStoreModule module)
    {
      super("PStoreFlusher");
      this.module = module;
    }
    
    public void run()
    {
      // Never exits: sleep, then flush. An exception, including an interrupt during the sleep, is
      // alerted and the loop carries on.
      while (true)
      {
        try
        {
          Thread.sleep(module.flushTime);
          module.flush();
        }
        catch(Exception e)
        {
          Sys.alert(new Alert(4, "PStoreFlusher", "Flusing pstore", e));
        }
      }
    }
  }
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private PStore pstore;

  /**
   * The two ends of the dirty list; the head is null when nothing is queued.
   */
  private Node dirtyHead;
  private Node dirtyTail;
  /**
   * Sleep interval in milliseconds, read by the flush thread on every pass.
   */
  private int flushTime;

	private Vector listeners;

}
