/*
 * Client end of a request/response protocol over a pair of streams. Each request method writes an
 * int request id and its arguments, flushes, then reads a reply that readResponse classifies
 * before the payload is decoded. handshake must run first, since it consumes the server's greeting
 * and sends this VM's type. RequestServer mirrors every read and write, so the field order on both
 * sides must stay identical. The request methods are synchronized so two threads never interleave
 * writes or read each other's replies on the shared streams, and disconnected passes stream
 * failure to the owning ClientSession.
 */
package tridium.foundation.prism;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tridium.foundation.ClientSession;
import tridium.foundation.NodeSpec;
import tridium.foundation.RequestException;
import tridium.foundation.Station;
import tridium.foundation.event.NodeEvent;
import tridium.foundation.event.Request;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeSet;
import tridium.foundation.node.NodeVehicle;
import tridium.foundation.node.Swid;
import tridium.foundation.util.IOUtil;

public class RequestClient extends RemoteConnection
{
   
   //////////////////////////////////////////////////////////////////////////
   // Accessor
   //////////////////////////////////////////////////////////////////////////
   
   /**
    * Get server side session id, as received during the handshake.
    */
   public final int getServerSessionId()
   {
      return serverSessionId;
   }
   
   /**
    * Do handshake with server at connect.  This method
    * MUST throw any network exceptions.
    */
   public void handshake()
      throws Exception
   {
      // The first int must equal the constant that RequestServer.handshake writes; any other value
      // means the peer is not speaking this protocol, so the connection fails before anything else
      // is read.
      int magic = in.readInt();
      if (magic != 101128562)  throw new IOException("Invalid magic number");
      // The session id comes next and is kept for getServerSessionId.
      this.serverSessionId = in.readInt();
      
      // The server sends the station's class name followed by its externalized state; the class is
      // loaded and created reflectively with its no-arg constructor, and the cast fails unless it
      // is a Station.
      Node station = (Station)Class.forName(in.readUTF()).newInstance();
      station.readExternal(in);
      // The decoded station goes into the prism cache; the print below then reads the station back
      // through prism.getStation().
      prism.addToCache(station);

      System.out.println("RequestClient.handshake [serverSessionId="+serverSessionId+"]");
      System.out.println("Station: " + prism.getStation());
      
      // The reply to the greeting is this VM's type; RequestServer stores it in the server
      // session, and doRegister uses it to choose the mask for node data.
      out.writeInt(prism.getVmType());
      out.flush();
   }
   
   //////////////////////////////////////////////////////////////////////////
   // Request
   //////////////////////////////////////////////////////////////////////////
   
   /**
    * Handle to SWID.
    */
   public synchronized Swid handleToSwid(int handle)
      throws Exception
   {
      // Request id 1; the server's doServiceLoop maps each id to a handler, so the ids here and
      // there must match. Reply code 1 (handle not found) gives null.
      out.writeInt(1);
      out.writeInt(handle);
      out.flush();
      
      if (!readResponse())  return null;
      
      return new Swid(in.readUTF());
   }
   
   /**
    * SWID to handle.
    */
   public synchronized int swidToHandle(Swid swid)
      throws Exception
   {
      // Request id 2; the server always answers code 0 here, so readResponse is called only to
      // surface a code 2 exception before the handle int is read.
      out.writeInt(2);
      out.writeUTF(swid.getString());
      out.flush();
      
      readResponse();  // no need to check return since exception is thrown
      
      return in.readInt();
   }
   
   /**
    * Get NodeSpec by handle.
    */
   public synchronized NodeSpec getNodeSpec(int handle)
      throws Exception
   {
      // Request id 3; on code 0 the spec follows as NodeSpec external data.
      out.writeInt(3);
      out.writeInt(handle);
      out.flush();
      
      if (!readResponse())  return null;
      
      NodeSpec spec = new NodeSpec();
      spec.readExternal(in);
      return spec;
   }
   
   /**
    * Get NodeSpec by Swid.
    */
   public synchronized NodeSpec getNodeSpec(Swid swid)
      throws Exception
   {
      // Request id 4 gives the same reply as id 3, but the node is named by its SWID string.
      out.writeInt(4);
      out.writeUTF(swid.getString());
      out.flush();
      
      if (!readResponse())  return null;
      
      NodeSpec spec = new NodeSpec();
      spec.readExternal(in);
      return spec;
   }

   /**
    * Get child NodeSpecs for a node.
    */
   public synchronized NodeSpec[] getChildNodeSpecs(int handle)
      throws Exception
   {
      out.writeInt(5);
      out.writeInt(handle);
      out.flush();
      
      if (!readResponse())  return null;
      
      // The reply carries an int count followed by that many NodeSpec records, so a count of 2
      // means two readExternal calls. A count of 0 yields an empty array, while code 1 yields
      // null.
      NodeSpec[] specs = new NodeSpec[in.readInt()];
      for (int i=0; i<specs.length; i++)
      {
         specs[i] = new NodeSpec();
         specs[i].readExternal(in);
      }
      
      return specs;
   }

   /**
    * Get Property name.
    */
   public synchronized String getPropertyName(int handle, int id)
      throws Exception
   {
      // Request id 6 sends the node handle and then the property id, in that order.
      out.writeInt(6);
      out.writeInt(handle);
      out.writeInt(id);
      out.flush();
      
      if (!readResponse())  return null;
      
      return in.readUTF();
   }
   
   /**
    * Get Class name.
    */
   public synchronized String getClassName(int handle)
      throws Exception
   {
      out.writeInt(7);
      out.writeInt(handle);
      out.flush();
      
      if (!readResponse())  return null;
      
      return in.readUTF();
   }

   /**
    * Get service handle.
    */
   public synchronized int getServiceHandle(int eventId)
      throws Exception
   {
      // Request id 8; like id 2, the server always answers code 0 followed by an int.
      out.writeInt(8);
      out.writeInt(eventId);
      out.flush();
      
      readResponse();  // no need to check return since exception is thrown
      
      return in.readInt();
   }
   
   /**
    * Get active users.
    */
   public synchronized ActiveUserRecord[] getActiveUsers()
      throws Exception
   {
      out.writeInt(16);
      out.flush();
      
      // Unlike the other lookups, code 1 gives an empty array rather than null, so callers can
      // iterate without a null check.
      if (!readResponse())  return new ActiveUserRecord[0];
      
      ActiveUserRecord[] result = new ActiveUserRecord[in.readInt()];
      for (int i=0; i<result.length; i++)
      {
         ActiveUserRecord r = new ActiveUserRecord();
         r.readExternal(in);
         result[i] = r;
      }
      return result;
   }

   /**
    * Handle request.
    */
   public synchronized Object request(Request request)
      throws Exception
   {
      // send request bytes
      out.writeInt(9);
      // After request id 9 come the request's own id and its target handle, which the server reads
      // first to build an empty request of the right type before calling readExternal on it.
      out.writeInt(request.getId());
      out.writeInt(request.getHandle());
      request.writeExternal(out);
      out.flush();
      
      // get response
      if (!readResponse())  return null;
      // A code 0 reply carries one object in IOUtil's format, written by the server from the
      // node's request result; code 1 means the node returned null.
      return IOUtil.readObject(in);
   }

   /**
    * Get node snapshot from handle.
    */
   public synchronized Node getNodeSnapshot(int handle)
      throws Exception
   {
      // Request id 10; the reply is a NodeVehicle wrapping a copy of the node's state.
      out.writeInt(10);
      out.writeInt(handle);
      out.flush();
      
      if (!readResponse())  return null;
      
      NodeVehicle v = new NodeVehicle();
      v.readExternal(in);
      return v.getNode();
   }
   
   /**
    * Register.
    * 
    * @return node subscribed
    */
   public synchronized Node register(int handle, int priority, Node node)
      throws Exception
   {
      // Request id 11 subscribes to a node's events on the server. When node is null, a new
      // instance is created from the class name the server sends; when a node is given, it is
      // filled in place and its class must match.
      out.writeInt(11);
      out.writeInt(handle);
      out.writeInt(priority);
      out.flush();
      
      // Code 1 means the server found no node for the handle, which is acceptable only when the
      // caller had no existing node to fill.
      if (!readResponse())
      {
         if (node != null) throw new IllegalStateException("Did not expect null response");
         return null;  // node wasn't found
      }
      
      // After code 0 the reply holds an int mask, the class name, and then node data written with
      // that mask; the server sends 512 or -1 depending on the VM type from the handshake.
      int mask = in.readInt();
      String classname = in.readUTF();
      
      // if the node is null, then create one from the classname
      // this will fail when the client does not have the
      // class for a specific set of bytes.  When we get an error,
      // skip over the remaining bytes so we can keep the
      // network data buffer fluid at a byte level.
      if (node == null)
      {
         try
         {
            node = (Node)Class.forName(classname).newInstance();
         }
         catch(Exception e)
         {
            // The skip assumes the node data starts with an int byte count; reading and discarding
            // that many bytes leaves the stream at the start of the next reply even though this
            // one is abandoned.
            int len = in.readInt();
            for (int i=0; i<len; i++) in.read();
            
            // A missing class is reported as a missing module; other instantiation failures are
            // rethrown unchanged.
            if (e instanceof ClassNotFoundException)
               throw new Exception("Module missing: " + e.getMessage());
            
            throw e;
         }
      }
      else
      {
         // make sure class names match
         if (!classname.equals(node.getClass().getName()))
            throw new IllegalStateException("Mismatched classnames: " + classname);
      }
         
      // The mask is passed through so that readExternal reads exactly the fields the server wrote
      // with the same mask.
      node.readExternal(in, mask);

      return node;
   }
   
   /**
    * Unregister.
    */
   public synchronized void unregister(int handle, int priority, boolean force)
      throws Exception
   {
      // Request id 12 sends force last, after handle and priority; the server answers code 0
      // whether or not the handle exists.
      out.writeInt(12);
      out.writeInt(handle);
      out.writeInt(priority);
      out.writeBoolean(force);
      out.flush();
      
      readResponse();
   }
   
   /**
    * Route to master.
    */
   public synchronized void routeToMaster(NodeEvent e)
      throws Exception
   {
      // Request id 13; the event is written with sendEvent from RemoteConnection and read on the
      // server with readEvent, which dispatches it to the node its handle names.
      out.writeInt(13);
      sendEvent(e);
      out.flush();
      
      readResponse();
   }
   
   /**
    * Commit transaction.
    */
   public synchronized NodeTransactionResult commitTransaction(NodeTransaction e)
      throws Exception
   {
      // Request id 14; the server always answers code 0 and then a NodeTransactionResult, so the
      // result is decoded once readResponse has not thrown.
      out.writeInt(14);
      sendEvent(e);
      out.flush();
      
      readResponse();
      
      NodeTransactionResult result = new NodeTransactionResult();
      result.readExternal(in);
      return result;
   }
   
   /**
    * Copy sub tree.  Null returned if parentHandle not found.
    */
   public synchronized NodeSet copy(
      int parentHandle, int[] handles, boolean reverseCopy, int requiredMask)
      throws Exception
   {
      // Request id 15 sends the handle array as its length followed by each handle, so {4, 9} is
      // written as 2, 4, 9. Code 1 means the parent handle was not found.
      out.writeInt(15);
      out.writeInt(parentHandle);
      out.writeInt(handles.length);
      for (int i = 0; i < handles.length; i++) out.writeInt(handles[i]);
      out.writeBoolean(reverseCopy);
      out.writeInt(requiredMask);
      out.flush();

      if (!readResponse()) return null;

      NodeSet result = new NodeSet();
      result.readExternal(in);
      return result;
   }
   
   /**
    * Generic response handler.
    */
   public boolean readResponse()
      throws Exception
   {
      // Every reply starts with one status int: 0 means success with a payload following, 1 means
      // not found with no payload, and 2 means a Java-serialized Throwable from
      // RequestServer.respondException. That throwable is wrapped in RequestException; any other
      // code means the stream is out of step and is raised as an I/O failure.
      int code = in.readInt();
      switch(code)
      {
         case 0: return true;
         case 1: return false;
         
         case 2: 
            Throwable e = (Throwable)IOUtil.readWithJavaSerialization(in);
            throw new RequestException(e);
            
         default: throw new IOException("Unknown response code: " + code);
      }
   }
   
   //////////////////////////////////////////////////////////////////////////
   // RemoteConnection
   //////////////////////////////////////////////////////////////////////////

   public void disconnected(Throwable cause) { clientSession.disconnect(cause); }
   
   //////////////////////////////////////////////////////////////////////////
   // Construtor
   //////////////////////////////////////////////////////////////////////////

   public RequestClient(ClientSession clientSession, InputStream in, OutputStream out)
   { 
      // The connection works against the session's prism, which handshake later fills with the
      // station.
      super(clientSession.prism(), in, out);
      this.clientSession = clientSession;
   }
   
   //////////////////////////////////////////////////////////////////////////
   // Attributes
   //////////////////////////////////////////////////////////////////////////

   private int serverSessionId;
   private ClientSession clientSession;
}
