/*
 * A node event that carries the payload for paste and cut operations inside a transaction. A paste
 * carries a node set with two flags; a cut carries an array of root handles. It reports support
 * for transaction results, so NodeTransaction.add assigns it a result key. That key is serialized
 * together with the payload in a fixed field order that the reader mirrors.
 */
package tridium.foundation.prism;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;

import tridium.foundation.event.NodeEvent;
import tridium.foundation.node.NodeSet;

public class NodeLifeCycleEvent
  extends NodeEvent
{


////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  static NodeLifeCycleEvent paste(int targetHandle, NodeSet nodeSet, boolean keepExternal, boolean defaultProps, int correlation)
  {
    // Paste events use reason 13 and cut events use reason 12. Both are addressed to the target
    // handle and carry the caller's correlation value.
    NodeLifeCycleEvent event = new NodeLifeCycleEvent(13, targetHandle, correlation);
    event.nodeSet = nodeSet;
    event.keepExternal = keepExternal;
    event.defaultProps = defaultProps;

    return event;
  }

  static NodeLifeCycleEvent cut(int targetHandle, int[] nodeHandles, int correlation)
  {
    NodeLifeCycleEvent event = new NodeLifeCycleEvent(12, targetHandle, correlation);
    event.roots = nodeHandles;

    return event;
  }

////////////////////////////////////////////////////////////////
// Contructors
////////////////////////////////////////////////////////////////

  public NodeLifeCycleEvent(int reason, int nodeHandle)
  {
    super(reason, nodeHandle);
  }

  public NodeLifeCycleEvent(int reason, int nodeHandle, int correlation)
  {
    super(reason, nodeHandle, correlation);
  }

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////

  
  public boolean supportsTxResult()
  {
    // Always true, so every instance receives a result key when it is added to a NodeTransaction.
    return true;
  }
  
  public int getTxResultKey()
  {
    return resultKey;
  }
  
  public void setTxResultKey(int key)
  {
    resultKey = key;
  }
  
  public NodeSet getNodeSet()
  { 
    return nodeSet; 
  }

  public boolean getKeepExternal() 
  { 
    return keepExternal; 
  }

  public boolean getDefaultProps() 
  { 
    return defaultProps; 
  }

  public int[] getRoots()
  {
    return roots;
  }

///////////////////////////////////////////////////////////////
// External
////////////////////////////////////////////////////////////////
  
  public void writeExternalSupporting(ObjectOutput out)
    throws IOException
  {
    // The field order here is the wire format: key, keepExternal, defaultProps, then a presence
    // flag before each of the optional node set and roots array. readExternalSupporting reads the
    // fields back in exactly this order.
    out.writeInt(resultKey);
    out.writeBoolean(keepExternal);
    out.writeBoolean(defaultProps);
    out.writeBoolean(nodeSet != null);
    if (nodeSet != null)
      nodeSet.writeExternal(out);
    out.writeBoolean(roots != null);
    if (roots != null)
    {
      out.writeInt(roots.length);
      for(int i=0; i<roots.length; ++i)
        out.writeInt(roots[i]);
    }
    
  }

  public void readExternalSupporting(ObjectInput in) 
    throws IOException, ClassNotFoundException
  {
    resultKey = in.readInt();
    keepExternal = in.readBoolean();
    defaultProps = in.readBoolean();
    // A false presence flag leaves the field untouched, so on a freshly built event it stays null.
    if (in.readBoolean())
    {
      nodeSet = new NodeSet();
      nodeSet.readExternal(in);
    }
    if (in.readBoolean())
    {
      roots = readIntArray(in);
    }
  }

  /**
   * Reads a length-prefixed int array without allocating the full declared length up front. The
   * buffer starts at no more than 1024 slots and doubles as ints arrive, capped at the declared
   * length. For a length of 3000 it grows from 1024 to 2048 at index 1024, then to 3000 at index
   * 2048, and ends exactly at the declared length.
   */
  private static int[] readIntArray(ObjectInput in)
    throws IOException
  {
    int len = in.readInt();
    // A negative length is reported as a corrupt stream before any allocation happens.
    if (len < 0)
      throw new StreamCorruptedException("Negative array length " + len);
    int[] array = new int[Math.min(len, 1024)];
    for(int i=0; i<len; ++i)
    {
      if (i == array.length)
      {
        int[] grown = new int[(int)Math.min((long)len, array.length * 2L)];
        System.arraycopy(array, 0, grown, 0, array.length);
        array = grown;
      }
      array[i] = in.readInt();
    }
    return array;
  }
  
  private int resultKey;
  private NodeSet nodeSet;
  private int[] roots;
  private boolean keepExternal;
  private boolean defaultProps;
}
