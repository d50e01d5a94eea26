/*
 * Holds the per-event results of a committed transaction in an indexed list whose entries are int
 * arrays or node sets, and moves them across a stream. Each entry is written as a type tag
 * followed by its payload. Reading appends entries in the same order, so indexes survive the round
 * trip. The typed getters only cast the stored object, so asking for the wrong kind throws
 * ClassCastException.
 */
package tridium.foundation.prism;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;
import java.util.Vector;

import tridium.foundation.node.NodeSet;

/**
 * NodeTransactionResult is a grouping of object that
 * store the required results after a transaction completes
 */
public class NodeTransactionResult implements Externalizable
{
  /**
   * Final instance fields with constant initializers are constant variables, which is what lets
   * readExternal use them as switch labels.
   */
  private final int INT_ARRAY = 1; // paste results
  private final int NODE_SET = 2;  // cut nodes
  
  
//////////////////////////////////////////////////////////////////////
//User access
//////////////////////////////////////////////////////////////////////  
  /* Several accesses for specific types and an object access for 
   * more generic clients
   */
  public int[] getPasteResult(int index)
  {
    return ((int[])(getResult(index)));
  }
  
  public NodeSet getCutResult(int index)
  {
    return ((NodeSet)(getResult(index)));
  }
  
  public Object getResult(int index)    // for general use
  {
    return results.elementAt(index);
  }
  
//////////////////////////////////////////////////////////////////////
//Serialization
//////////////////////////////////////////////////////////////////////
  public void writeExternal(ObjectOutput out) throws IOException
  {
    out.writeInt(results.size());
    for(int i = 0; i < results.size(); i++)
    {
      Object o = results.elementAt(i);
      // An entry that is neither an int array nor a node set makes writing fail with
      // IllegalStateException, possibly after earlier entries have already been written.
      if(o instanceof int[])
      {
        int[] nodes = (int[])o;
        out.writeInt(INT_ARRAY);
        out.writeInt(nodes.length);
        for(int j = 0; j < nodes.length; j++)
          out.writeInt(nodes[j]);
      }
      else if(o instanceof NodeSet)
      {
        NodeSet ns = (NodeSet)o;
        out.writeInt(NODE_SET);
        ns.writeExternal(out);
      }
      else
      {
        throw new IllegalStateException("NodeTransactionResult.writeExternal: " + o);
      }
    }
  }

  public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException
  {
    int size = in.readInt();
    for(int i = 0; i < size; i++)
    {
      // An unknown tag stops the read with IllegalStateException, and the entries read before it
      // stay in the list.
      int type = in.readInt();
      switch(type)
      {
        case INT_ARRAY:
          int[] nodes = readIntArray(in);
          results.addElement(nodes);
          break;
        case NODE_SET:
          NodeSet ns = new NodeSet();
          ns.readExternal(in);
          results.addElement(ns);
          break;
        default:throw new IllegalStateException("Bad type");
      }      
    }  
  }

  /**
   * Uses the same growth rule as the paste-event reader: it starts at up to 1024 slots and doubles
   * up to the declared length. A length of 1500, for example, grows once, from 1024 to 1500.
   */
  private static int[] readIntArray(ObjectInput in) throws IOException
  {
    int len = in.readInt();
    if (len < 0)
      throw new StreamCorruptedException("Negative array length " + len);
    int[] array = new int[Math.min(len, 1024)];
    for(int k = 0; k < len; k++)
    {
      if (k == array.length)
      {
        int[] grown = new int[(int)Math.min((long)len, array.length * 2L)];
        System.arraycopy(array, 0, grown, 0, array.length);
        array = grown;
      }
      array[k] = in.readInt();
    }
    return array;
  }
  
////////////////////////////////////////////////////////////////
//Control
////////////////////////////////////////////////////////////////
  public void addResult(int transactionIndex, Object result)
  {
    // Inserts rather than sets, so later entries shift up by one. The index must be between 0 and
    // the current size, or Vector throws ArrayIndexOutOfBoundsException.
    results.insertElementAt(result, transactionIndex);
  }
  
  /**
   * Nulls the references of every NodeSet result.
   */
  public void nullReferences()
  {
    for(int i = 0; i < results.size(); i++)
    {
      Object o = results.elementAt(i);
      if(o instanceof NodeSet)
        ((NodeSet)o).nullReferences();
    }
  }
  
////////////////////////////////////////////////////////////////
//Construct
////////////////////////////////////////////////////////////////  
  NodeTransactionResult()
  {
  }
    
////////////////////////////////////////////////////////////////
//Attributes
////////////////////////////////////////////////////////////////    
  Vector results = new Vector();
}
