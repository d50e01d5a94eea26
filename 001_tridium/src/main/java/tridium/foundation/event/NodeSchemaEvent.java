/*
 * Carries a node's new array of NodeProperty definitions. It is written as a count followed by
 * each property's own encoding. The reader rejects a negative count and builds its array in
 * stages, so memory grows only as properties are actually read.
 */
package tridium.foundation.event;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

import tridium.foundation.Handle;
import tridium.foundation.node.NodeProperty;

/**
 * NodeSchemaEvent represents a NodeLifecycleListener.schemaChanged()
 */
public class NodeSchemaEvent
  extends NodeEvent
{

//////////////////////////////////////////////////////////////////
// NodeSchemaEvent
//////////////////////////////////////////////////////////////////

  public NodeProperty[] getProperties() { return props; }

  public String toString()
  {
    String a = "[" + Handle.toString(getHandle()) + "]";
    // props must be non-null, or toString throws a NullPointerException.
    return "schema " + a + " num=" + props.length;
  }

//////////////////////////////////////////////////////////////////
// Externalizable
//////////////////////////////////////////////////////////////////

  public void readExternalSupporting(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    int len = in.readInt();
    // A negative count cannot be valid, so it is rejected before allocating.
    if (len < 0)
      throw new IOException("Invalid property count: " + len);
    // Starts at no more than 256 slots and doubles up to len as needed; for 600 properties the
    // size goes 256, 512, then 600.
    NodeProperty[] list = new NodeProperty[Math.min(len, 256)];
    for (int i=0; i<len; ++i)
    {
      if (i == list.length)
        list = Arrays.copyOf(list, (int) Math.min(len, 2L * list.length));
      // Each slot gets a fresh NodeProperty, which reads its own fields in stream order.
      list[i] = new NodeProperty();
      list[i].readExternal(in);
    }
    props = list;
  }

  public void writeExternalSupporting(ObjectOutput out)
    throws IOException
  {
    // The count comes first so the reader knows how many properties to read.
    out.writeInt(props.length);
    for (int i=0; i<props.length; ++i)
      props[i].writeExternal(out);
  }

//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  public NodeSchemaEvent(int handle, int who, NodeProperty[] props)
  {
    super(SCHEMA_CHANGED_ID, handle, who);
    this.props = props;
  }

  public NodeSchemaEvent(int handle)
  {
    super(SCHEMA_CHANGED_ID, handle);
  }

//////////////////////////////////////////////////////////////////
// Private Data
//////////////////////////////////////////////////////////////////

  private NodeProperty[] props;

}
