package tridium.foundation.prism;

import tridium.foundation.ServerSession;
import tridium.foundation.Sys;
import tridium.foundation.event.NodeRemoveEvent;
import tridium.foundation.event.TEvent;
import tridium.foundation.node.Node;

public class ServerModule extends PrismModule
{

   /**
    * Route an event to the event queues of its destination server sessions,
    * or of all server sessions if no destinations are set.
    */
   public synchronized void dispatchToProxies(Node node, TEvent e)
   {
      // Null destination ids mean the event is broadcast to every server session.
      int[] destIds = e.getDestinationServerSessionIds();
      ServerSession[] array = Sys.sm().getServerSessions();
      
      // become a middle man
      if (destIds == null)
      {
         for(int i=0; i<array.length; ++i)
         {
            // a null slot marks the end of the sessions
            ServerSession session = array[i];
            // A null slot ends the list, so later slots are never checked.
            if (session == null) return;

            // Sessions with no event server are skipped.
            if (session.eventServer != null)
               session.eventServer.queue.postEvent(node, e);
         }
      }
      
      // this is a direct routed to specific servers
      else
      {
         for(int i=0; i<destIds.length; ++i)
         {
            try
            {
               // A failure for one id, such as an unknown session, is ignored so the remaining ids
               // still receive the event.
               ServerSession s = Sys.sm().session(destIds[i]).asServer();
               
               if (s.eventServer != null)
                  s.eventServer.queue.postEvent(node, e);
            }
            catch(Exception ex)
            {
               // skip any exceptions
            }
         }
      }

   }
   
   /**
    * A node has been removed, so remove the EventClerks for its handle
    * from every server session.
    */
   public synchronized void removed(NodeRemoveEvent e)
   {
      int handle = e.getHandle();
      ServerSession[] array = Sys.sm().getServerSessions();
      for(int i=0; i<array.length; ++i)
      {
         // a null slot marks the end of the sessions
         ServerSession session = array[i];
         // A null slot ends the list, as in dispatchToProxies.
         if (session == null)  break;

         if (session.eventServer != null)
            session.eventServer.queue.removeClerk(handle);
      }
   }
   
   public ServerModule(Prism prism) { super(prism); }
   
}
