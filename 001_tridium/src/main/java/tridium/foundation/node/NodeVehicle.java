/*
 * Carries either one node or an array of nodes through Java externalization, together with an int
 * mask that is handed to each node's own writeExternal and readExternal. The stream holds a single
 * flag, the mask, then either one class name and node body, or a count followed for each slot by a
 * null flag and, if present, a class name and body. Reading rebuilds each node from its class name
 * with a no-arg constructor, so the read steps must mirror the write steps exactly. Any failure on
 * either side is printed and rethrown as IllegalStateException.
 */
package tridium.foundation.node;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * NodeVehicle carries a single node or an array of nodes through
 * externalization using a given mask.
 */
public final class NodeVehicle 
  implements Externalizable
{
  ///////////////////////////////////////////////////////////////////////////
  // Access
  ///////////////////////////////////////////////////////////////////////////

  public final boolean isSingle() 
  { 
    return single; 
  }

  public final int getMask() 
  { 
    return mask; 
  }

  public final Node getNode() 
  { 
    return node; 
  }

  public final Node[] getNodes() 
  { 
    return nodes; 
  }

  ///////////////////////////////////////////////////////////////////////////
  // Externalizable
  ///////////////////////////////////////////////////////////////////////////

  public final void writeExternal(ObjectOutput out)
    throws IOException
  {
    try
    {
      // The single flag is written first because readExternal uses it to decide which of the two
      // layouts follows.
      out.writeBoolean(single);
      out.writeInt(mask);
      if (!single)
      {
        out.writeInt(nodes.length);
        for(int i=0; i<nodes.length; ++i)
        {
          Node node = nodes[i];
          // A null slot is written as a true flag alone, so an array with gaps reads back with
          // nulls in the same positions.
          boolean isNull = (node == null);
          out.writeBoolean(isNull);
          if (isNull) continue;
          // The concrete class name lets the reader create the same Node subclass before that node
          // reads its own fields with the shared mask.
          out.writeUTF(node.getClass().getName());
          node.writeExternal(out, mask);
        }
      }
      else
      {
        // Single mode writes no null flag, so a null node fails with an exception that the catch
        // below rethrows.
        out.writeUTF(node.getClass().getName());
        node.writeExternal(out, mask);
      }
      return;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      // Checked stream errors also end up here and leave as an unchecked exception that keeps only
      // the message text.
      throw new IllegalStateException(e.toString());
    }
  }
  
  public final void readExternal(ObjectInput in)
    throws ClassNotFoundException, IOException
  {
    try
    {
      single = in.readBoolean();
      mask = in.readInt();
      if (!single)
      {
        int size = in.readInt();
        nodes = new Node[size];
        for (int i=0; i<size; ++i)
        {
          boolean isNull = in.readBoolean();
          Node node = null;
          if (!isNull)
          {
            // The class must be loadable by name and have an accessible no-arg constructor.
            node = (Node)Class.forName(in.readUTF()).newInstance();
            node.readExternal(in, mask);
          }
          nodes[i] = node;
        }
        return;
      }
      else
      {
        node = (Node)Class.forName(in.readUTF()).newInstance();
        node.readExternal(in, mask);
        return;
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      throw new IllegalStateException(e.toString());
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////////////////////

  public NodeVehicle()
  {
  }

  public NodeVehicle(int mask, Node node)
  {
    this.single = true;
    this.mask = mask;
    this.node = node;
  }

  public NodeVehicle(int mask, Node[] nodes)
  {
    this.single = false;
    this.mask = mask;
    this.nodes = nodes;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////////////////

  private boolean single;
  private int mask;
  private Node node;
  private Node[] nodes;
}
