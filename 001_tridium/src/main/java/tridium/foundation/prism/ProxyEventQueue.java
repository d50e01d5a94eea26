package tridium.foundation.prism;

import tridium.foundation.ServerSession;
import tridium.foundation.event.NodeEvent;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.event.TEvent;
import tridium.foundation.node.DefaultEventQueue;
import tridium.foundation.node.Node;
import tridium.foundation.node.QueueClerk;

public class ProxyEventQueue extends DefaultEventQueue
{       
///////////////////////////////////////////////////////////////////////////////
// Dispatching
///////////////////////////////////////////////////////////////////////////////
  
    public QueueClerk newClerk(Node node)
    {
        return new ProxyQueueClerk(node);
    }
  
    /**
     * Node events are stored on the clerk found by dispatchTo, which also
     * looks at the second handle; other events go to the default queue.
     * @param e - the event passed.
     **/
    public synchronized void postEvent(Node node, TEvent e)
    {
        if (e.isNodeEvent())
        {
            QueueClerk clerk = dispatchTo(node, (NodeEvent)e);
            if (clerk != null)
            {
                // store the event and ensure the clerk is on the queue
                clerk.storeEvent(e);
                insureOnQueue(clerk);
            }
        }
        else
        {
            super.postEvent(e);
        }
    }

///////////////////////////////////////////////////////////////////////////////
// Dispatching (private)
///////////////////////////////////////////////////////////////////////////////
   
  /**
   * Find the clerk that should receive the event, or null if none should.
   * @param node - the node the event was posted on.
   * @param event - the event we want to send out to client.
   **/
    private final QueueClerk dispatchTo(Node node, NodeEvent event)
    {                                                             
        int id    = event.getId();          
        if (id == 11)
        {  
            // a transaction goes to the clerk found for one of its events
            return dispatchTxTo(node, (NodeTransaction)event);
        }

        QueueClerk clerk;
                                                             
        // a slave session gets these events through the global clerk
        boolean slave = (session.getRemoteVmType() == 1);           
        if(   slave && ((id == 6)    || 
                        (id == 7)    ||
                        (id == 2)    ||
                        (id == 3)))
        {
            clerk = getGlobalClerk();
            return clerk;
        }

        clerk = getClerk(event.handle);
        if (clerk != null)
        {     
            // For a slave, an id 1 change on the posting node itself is decided here alone and
            // never falls back to the second handle.
            if (slave && (id == 1) &&
                (node.getHandle() == event.handle))
            {                                                                                        
                // This cast relies on every id 1 node event being a NodePropertyChangeEvent.
                if(node.property(((NodePropertyChangeEvent)event).getProperty()).isClientRequired())
                {          
                    if (clerk.shouldPost(event))
                    {
                        return clerk;
                    }                                                               
                }
                // a slave only gets this change if the client requires the property
                return null;
            }
            else if (clerk.shouldPost(event))
            {           
                return clerk;
            }
        }

        // fall back to the clerk of the second handle, if there is one
        int secondHandle = event.getSecondHandle();  
        // -2147483647 is treated as having no second handle.
        if (secondHandle != -2147483647)
        {
            clerk = getClerk(secondHandle);
            if (clerk != null)
            {
                if (clerk.shouldPost(event))
                {
                    return clerk;  
                }
            }
        }
        return null;
    }                                
  
    /**
     * Dispatch a transaction to find the clerk for each event in it.
     * Answer the first clerk found for one of the events. This is
     * used to find the clerk responsible for transmitting this tx.
     */
    private final QueueClerk dispatchTxTo(Node node, NodeTransaction tx)
    {   
        NodeEvent events[] = tx.getEvents();
        for (int i = 0; i < events.length; i++)
        {
            NodeEvent event = events[i];
            QueueClerk clerk = dispatchTo(node, event);
            if (clerk != null) 
            {
                return clerk;
            }
        }
        return null;
    }
  
    public ProxyEventQueue(ServerSession client)
    {
        // dispatchTo reads session on every node event, so it must be set here.
        session = client;     
        callbackOnNode = true;
    }
  
    private ServerSession session;
}
