/*
 * Keeps a table of action handlers keyed by action name and a list of connection listeners, shared
 * by one client or servlet and every exchange it creates. Exchanges look up handlers here to route
 * incoming requests, and they fire connected and disconnected events through it.
 */
package tridium.datax.net;

import java.util.Hashtable;
import java.util.Vector;

class DxCallbacks
{
////////////////////////////////////////////////////////////////
// Handlers
////////////////////////////////////////////////////////////////

  final void installHandler(String action, DxHandler handler)
  {
    // Hashtable put replaces any handler already registered for the same action, and a null action
    // or handler throws NullPointerException.
    handlers.put(action, handler);
  }
  
  final void uninstallHandler(String action)
  {
    handlers.remove(action);
  }
  
  final void uninstallAllHandlers()
  {
    handlers.clear();
  }

  final DxHandler getHandler(String action)
  {
    // Returns null when no handler is installed, which an exchange answers with an error response.
    return (DxHandler)handlers.get(action);
  }

////////////////////////////////////////////////////////////////
// Listeners
////////////////////////////////////////////////////////////////

  public DxConnectionListener[] getConnectionListeners()
  {
    DxConnectionListener[] a = new DxConnectionListener[connectionListeners.size()];
    connectionListeners.copyInto(a);
    return a;
  }
  
  final void addConnectionListener(DxConnectionListener l)
  {
    // Duplicates are kept, so a listener added twice is called twice, and removeElement drops only
    // the first match.
    connectionListeners.addElement(l);
  }

  final void removeConnectionListener(DxConnectionListener l)
  {
    connectionListeners.removeElement(l);
  }
  
  final void fireConnectionEvent(int action, DxExchange exchange)
  {
    fireConnectionEvent(new DxConnectionEvent(action, exchange));
  }
  
  final void fireConnectionEvent(DxConnectionEvent e)
  {
    // Dispatch walks a clone, so a listener can add or remove listeners during its callback
    // without disturbing this loop.
    Vector v = (Vector)connectionListeners.clone();
    for (int i=0; i<v.size(); ++i)
    {
      DxConnectionListener l = (DxConnectionListener)v.elementAt(i);
      switch(e.getAction())
      {
        case DxConnectionEvent.CONNECTED_ACTION:
          l.connected(e);
          break;
          
        case DxConnectionEvent.DISCONNECTED_ACTION:
          l.disconnected(e);
          break;
          
        default:
          throw new IllegalStateException();
       }
    }
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private Vector connectionListeners = new Vector(5);
  private Hashtable handlers         = new Hashtable(21);

}
