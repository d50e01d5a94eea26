/*
 * A node event that batches other node events so they can be committed together through the owning
 * prism. add marks each event as in-transaction and hands out sequential result keys to events
 * that support results. commit passes the whole batch to the prism, which returns the result
 * object. Serialization writes each event's id and handle ahead of its own data, so the reader can
 * rebuild the right event type before reading its body.
 */
package tridium.foundation.prism;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

import tridium.foundation.FoundationSubsystem;
import tridium.foundation.Handle;
import tridium.foundation.event.NodeEvent;

public class NodeTransaction
  extends NodeEvent
{

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
  
  public Prism prism() { return prism; }
  
  public NodeTransactionResult commit()
    throws Exception
  {
    return prism.commitTransaction(this);
  }

  public int add(NodeEvent event)
  {
    event.setInTransaction(true);
    events.addElement(event);

    // Keys come from a per-transaction counter that starts at 0, so the first result-bearing event
    // gets 0 and the next gets 1. Events without results get -1 and do not use up a key.
    if(event.supportsTxResult())
    {
      event.setTxResultKey(nextResultKey++);
      return event.getTxResultKey();
    }
    return -1;
  }
  
  /**
   * Overwrites the slot in place and marks the new event in-transaction, but gives it no new
   * result key.
   */
  void replace(int index, NodeEvent event)
  {
    event.setInTransaction(true);
    events.setElementAt(event, index);
  }
  
  public NodeEvent[] getEvents()
  {
    // Returns a fresh array, so callers that change it do not alter the batch.
    NodeEvent[] array = new NodeEvent[events.size()];
    events.copyInto(array);
    return array;
  }

////////////////////////////////////////////////////////////////
// Serialization
////////////////////////////////////////////////////////////////

  public void writeExternalSupporting(ObjectOutput out)
    throws IOException
  {   
    out.writeInt(events.size());
    for(int i=0; i<events.size(); ++i)
    {
      NodeEvent event = (NodeEvent) events.elementAt(i);
      out.writeInt(event.getId());
      out.writeInt(event.getHandle());
      event.writeExternal(out);
    }
  }

  public void readExternalSupporting(ObjectInput in)
    throws IOException, ClassNotFoundException 
  {
    int size = in.readInt();
    events = new Vector();
    for(int i=0; i<size; ++i)
    {
      // The id written for each event is read back as its reason. It goes, with the handle, to the
      // event factory before that event reads its own fields.
      int reason = in.readInt();
      int handle = in.readInt();
      NodeEvent event = FoundationSubsystem.createNodeEvent(reason, handle);
      event.readExternal(in);
      events.addElement(event);
    }
  }
  
////////////////////////////////////////////////////////////////
// Debug
////////////////////////////////////////////////////////////////
  
  public String toString()
  {
    StringBuffer s = new StringBuffer();
    s.append("tx [").append(Handle.toString(getHandle())).append("] {");
    for(int i=0; i<events.size(); ++i)
    {
      // Only the first three events are printed; any further ones are shown as "...".
      if (i >= 3) 
      {
        s.append("...");
        break;
      }
      if (i > 0) s.append("; ");
      s.append(events.elementAt(i));
    }
    s.append("}");
    return s.toString();
  }

  public void dump()
  {
    dump(2);
  }

  public void dump(int depth)
  {
    for(int i=0; i<events.size(); ++i)
    {
      Object x = events.elementAt(i);
      // Each line shows the event's identity hash in base 36, indented two spaces per depth level.
      // A nested transaction prints a marker and recurses one level deeper.
      String n = Integer.toString(System.identityHashCode(x), 36);
      for(int j=0; j<depth; ++j)
        System.out.print("  ");
      if (x instanceof NodeTransaction)
      {
        System.out.println("nested tx");
        ((NodeTransaction)x).dump(depth+1);
      }
      else
      {
        System.out.println(n + " " + x);
      }
    }
  }


////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
    
  NodeTransaction(Prism prism, int handle, int correlation)
  {
    super(11, handle, correlation);
    this.prism = prism;
    events = new Vector();
    
    // Transactions built here carry reason 11 and have dispatch-through turned off.
    setDispatchThru(false);
  }

  public NodeTransaction(int handle)
  {
    super(11, handle);
  }
  

  
  private Prism prism;
  private Vector events;
  private int nextResultKey;
  
}
