/*
 * Server end of the protocol RequestClient speaks. After handshake, each doServiceLoop call reads
 * one int request id, runs the matching handler against the prism, and flushes one reply. Each
 * handler reads its arguments in the exact order the client wrote them, then writes a status int
 * (0 with a payload, 1 for not found) followed by the payload. Failures become a code 2 reply
 * holding the Java-serialized Throwable: respondException writes it directly for unknown ids, and
 * handleError writes it when called with an exception. The constructor links this object into its
 * ServerSession, whose event server takes the register and unregister subscriptions.
 */
package tridium.foundation.prism;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tridium.foundation.NodeSpec;
import tridium.foundation.ServerSession;
import tridium.foundation.Sys;
import tridium.foundation.event.NodeEvent;
import tridium.foundation.event.Request;
import tridium.foundation.event.TEvent;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeSet;
import tridium.foundation.node.NodeVehicle;
import tridium.foundation.node.Swid;
import tridium.foundation.util.IOUtil;

public class RequestServer extends RemoteConnection
{
   
   //////////////////////////////////////////////////////////////////////////
   // RemoteConnection
   //////////////////////////////////////////////////////////////////////////
   
   /**
    * Do handshake with client at connect.  This method
    * MUST throw any network exceptions.
    */
   public void handshake()
      throws IOException
   {
      // The greeting mirrors RequestClient.handshake field for field: protocol constant, session
      // id, station class name and station state, after which the client's VM type is read back.
      Node station = prism.getStation();

      out.writeInt(101128562);
      out.writeInt(serverSession.id);
      out.writeUTF(station.getClass().getName());
      station.writeExternal(out);
      out.flush();
      
      // read client vm type
      serverSession.setRemoteVmType(in.readInt());
   }
   
   /**
    * Service loop.
    */
   public void doServiceLoop()
      throws Exception
   {
      // One call handles exactly one request; the ids match the constants RequestClient writes, so
      // 11 from register reaches doRegister.
      int reqId = in.readInt();
      switch(reqId)
      {
         case 1:  doHandleToSwid();           break;
         case 2:  doSwidToHandle();           break;
         case 3:  doGetNodeSpecByHandle();    break;
         case 4:  doGetNodeSpecBySwid();      break;
         case 5:  doGetChildNodeSpecs();      break;
         case 6:  doGetPropertyName();        break;
         case 7:  doGetClassName();           break;
         case 8:  doGetServiceHandle();       break;
         case 9:  doRequest();                break;
         case 10: doGetNodeSnapshot();        break;
         case 11: doRegister();               break;
         case 12: doUnregister();             break;
         case 13: doRouteToMaster();          break;
         case 14: doCommitTransaction();      break;
         case 15: doCopy();                   break;
         case 16: doGetActiveUsers();         break;
            
         default:
            // An unknown id still gets a reply, so the client's readResponse throws instead of
            // waiting.
            respondException(new IOException("Unknown request id: " + reqId));
            break;
      }
      // Handlers only write, and this single flush sends the whole reply together.
      out.flush();
   }

   //////////////////////////////////////////////////////////////////////////
   // Response
   //////////////////////////////////////////////////////////////////////////
   
   public void handleError(Throwable e)
      throws Exception
   {
      // A code 2 reply carrying the throwable is then written and flushed, so the client's
      // readResponse rethrows it as a RequestException.
      super.handleError(e);
      respondException(e);
      out.flush();
   }

   private final void doHandleToSwid()
      throws Exception
   {
      int handle = in.readInt();
      // A null SWID means the handle is unknown and becomes status 1.
      Swid swid = prism.handleToSwid(handle);
      if (swid == null)
         out.writeInt(1);
      else
      {
         out.writeInt(0);
         out.writeUTF(swid.toString());
      }
   }

   private final void doSwidToHandle()
      throws Exception
   {
      Swid swid = new Swid(in.readUTF());
      // This always answers status 0 and sends prism.swidToHandle's result as it is.
      int result = prism.swidToHandle(swid);
      out.writeInt(0);   // success
      out.writeInt(result);   
   }
   
   private final void doGetNodeSpecByHandle()
      throws Exception
   {
      int handle = in.readInt();
      NodeSpec spec = prism.getNodeSpec(handle);
      if (spec == null)
         out.writeInt(1);
      else
      {
         out.writeInt(0);
         spec.writeExternal(out);
      }
   }
   
   private final void doGetNodeSpecBySwid()
      throws Exception
   {
      Swid swid = new Swid(in.readUTF());
      NodeSpec spec = prism.getNodeSpec(swid);
      if (spec == null)
         out.writeInt(1);
      else
      {
         out.writeInt(0);
         spec.writeExternal(out);
      }
   }
   
   private final void doGetChildNodeSpecs()
      throws Exception
   {
      int handle = in.readInt();
      // A null array becomes status 1, while an empty array is status 0 with a count of 0.
      NodeSpec[] specs = prism.getChildNodeSpecs(handle);
      if (specs != null)
      {
         out.writeInt(0);
         out.writeInt(specs.length);
         for (int i=0; i<specs.length; ++i) specs[i].writeExternal(out);
      }
      else
         out.writeInt(1);
   }
   
   private final void doGetPropertyName()
      throws Exception
   {
      int handle = in.readInt();
      int id = in.readInt();

      String s = prism.getPropertyName(handle, id);
      if (s == null)
         out.writeInt(1);
      else
      {
         out.writeInt(0);
         out.writeUTF(s);
      }
   }
   
   private final void doGetClassName()
      throws Exception
   {
      int handle = in.readInt();
      String s = prism.getClassName(handle);
      if (s == null)
         out.writeInt(1);
      else
      {
         out.writeInt(0);
         out.writeUTF(s);
      }
   }
   
   private final void doGetServiceHandle()
      throws Exception
   {
      int eventId = in.readInt();
      // Like doSwidToHandle, this always answers status 0 followed by the int.
      int result = prism.getServiceHandle(eventId);
      out.writeInt(0);
      out.writeInt(result);
   }
   
   private final void doGetActiveUsers()
      throws Exception
   {
      // Null becomes status 1, which RequestClient turns into an empty array.
      ActiveUserRecord[] result = prism.getActiveUsers();
      if (result == null) out.writeInt(1);
      else
      {
         out.writeInt(0);
         out.writeInt(result.length);
         for (int i=0; i<result.length; i++)
            result[i].writeExternal(out);
      }
   }
 
   private final void doRequest()
      throws Exception
   {
      int reqId = in.readInt();
      int handle = in.readInt();
      // The top 16 bits of the request id select the subsystem that builds the request, so id
      // 0x00030005 goes to subsystem 3. The full id and handle are passed on so the created
      // request matches what the client serialized before its own fields are read.
      Request req = (Request)Sys.subsystem(reqId >>> 16).createEvent(reqId, handle);
      req.readExternal(in);
      // The request is stamped with this session's id before the node sees it.
      req.setServerSessionId(serverSession.id);
      Node node = prism.lookup(handle);
      // A missing node is reported by throwing rather than by status 1, so the client receives it
      // as an exception.
      if (node == null) throw new IllegalArgumentException("Node does not exist");
      
      Object response = node.request(req);
      // A null result from the node becomes status 1, which RequestClient.request returns as null.
      if (response == null)  out.writeInt(1);
      else
      {
         out.writeInt(0);
         IOUtil.writeObject(out, response);
      }
   }

   private final void doGetNodeSnapshot()
      throws Exception
   {
      int handle = in.readInt();
      Node node = prism.lookup(handle);
      if (node == null) { out.writeInt(1); return; }
      out.writeInt(0);
     
      NodeVehicle v = new NodeVehicle(-1, node);
      v.writeExternal(out);
   }

   private final void doRegister()
      throws Exception
   {
      // read request info
      int handle = in.readInt();
      int priority = in.readInt();

      // lookup node
      Node node = prism.lookup(handle);
      // An unknown handle answers status 1 without subscribing.
      if (node == null)
      {
         out.writeInt(1);
         return;
      }

      // register for events on server side too
      serverSession.eventServer.subscribe(node, priority);
      
      // mask used when writing node
      int mask;
      // The client's VM type from the handshake decides how much of the node is written: type 1
      // gets mask 512 and any other type gets -1. The mask is sent ahead of the data so the client
      // reads with the same mask.
      if (serverSession.getRemoteVmType() == 1)
         mask = 512;
      else
         mask = -1;
      
      // we succeeded, write back node
      out.writeInt(0);
      out.writeInt(mask);
      // The class name lets the client create an instance when it has none, or check the one it
      // already holds.
      out.writeUTF(node.getClass().getName());
      node.writeExternal(out, mask);
   }

   private final void doUnregister()
      throws Exception
   {
      // read request info
      int handle = in.readInt();
      int priority = in.readInt();
      boolean force = in.readBoolean();
      
      // lookup node
      Node node = prism.lookup(handle);
      // An unknown handle is ignored and still answered with status 0.
      if (node != null)
         serverSession.eventServer.unsubscribe(node, priority, force);

      // we succeeded
      out.writeInt(0);
   }
   
   private final void doRouteToMaster()
      throws Exception
   {
      // The event was written by RemoteConnection.sendEvent on the client and is dispatched
      // through the prism to the node its handle names.
      TEvent e = (NodeEvent)readEvent();
      
      Node node = prism.lookup(e.getHandle());
      prism.dispatch(node, e);
      
      out.writeInt(0);
   }
   
   private final void doCommitTransaction()
      throws Exception
   {
      NodeTransaction trans = (NodeTransaction)readEvent();
      NodeTransactionResult result = prism.commitTransaction(trans);
      out.writeInt(0);
      result.writeExternal(out);
      // the result has been written, so its internal references can be nulled out
      try
      {
         // nullReferences runs only after the result has been written, so writing never sees
         // nulled fields. Its failures are printed rather than thrown, which keeps them from
         // producing an error reply after this reply is already on the stream.
         result.nullReferences();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
   
   private final void doCopy()
      throws Exception
   {
      int parentHandle = in.readInt();
      // Handles arrive as a count followed by that many ints, matching RequestClient.copy.
      int[] handles = new int[in.readInt()];
      for (int i = 0; i < handles.length; i++) handles[i] = in.readInt();
      boolean reverseCopy = in.readBoolean();
      int requiredMask = in.readInt();
      
      NodeSet result = prism.copy(parentHandle, handles, reverseCopy, requiredMask);
      if (result == null) out.writeInt(1); // parent node requested doesnt exist
      else
      {
         out.writeInt(0);
         result.writeExternal(out);
      }
   }
   
   public void respondException(Throwable e)
      throws IOException
   {
      // Status 2 is followed by the throwable in Java serialization, which
      // RequestClient.readResponse decodes and wraps in RequestException.
      out.writeInt(2);
      IOUtil.writeWithJavaSerialization(out, e);
   }
   
   //////////////////////////////////////////////////////////////////////////
   // RemoteConnection
   //////////////////////////////////////////////////////////////////////////
   
   public void disconnected(Throwable cause) 
   { 
      // A dropped connection ends the whole server session.
      serverSession.destroy(cause); 
   }

   //////////////////////////////////////////////////////////////////////////
   // Construtor
   //////////////////////////////////////////////////////////////////////////
   
   public RequestServer(Prism prism, ServerSession serverSession, InputStream in, OutputStream out)
   { 
      super(prism, in, out);
      this.serverSession = serverSession;
      // The session keeps a reference back to this connection in its requestServer field.
      serverSession.requestServer = this;
   }
   
   //////////////////////////////////////////////////////////////////////////
   // Attributes
   //////////////////////////////////////////////////////////////////////////
   
   private ServerSession serverSession;
}
