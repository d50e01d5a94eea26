/*
 * Carries the reordered list of child handles for a node. The list is written as a count followed
 * by one int per child. The reader rejects a negative count and grows its array only as ints
 * actually arrive, so a large count in the stream does not trigger one large allocation up front.
 */
package tridium.foundation.event;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

import tridium.foundation.Handle;

/**
 * NodeReorderEvent represents a NodeLifecycleListener.reordered()
 */
public class NodeReorderEvent
  extends NodeEvent
{

//////////////////////////////////////////////////////////////////
// NodeReorderEvent
//////////////////////////////////////////////////////////////////

  public final int[] getChildrenHandles() { return children; }

  public String toString()
  {
    String a = "[" + Handle.toString(getHandle()) + "]";
    String b = isDispatchThru() ? " thru" : "";
    // The children themselves are not printed; only the handle and the thru flag are.
    return "reorder " + a + " " + b;
  }

//////////////////////////////////////////////////////////////////
// Externalizable
//////////////////////////////////////////////////////////////////

  public void readExternalSupporting(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    int length = in.readInt();
    // A negative count cannot be valid, so it is rejected before any allocation.
    if (length < 0)
      throw new IOException("Invalid children count: " + length);
    // The first array holds at most 1024 entries, even when the count is larger.
    int[] list = new int[Math.min(length, 1024)];
    for (int i=0; i<length; ++i)
    {
      // Grows when full by doubling, capped at length; for 3000 entries the size goes 1024, 2048,
      // then 3000, so the final array has exactly length slots. The 2L keeps the doubling from
      // overflowing an int.
      if (i == list.length)
        list = Arrays.copyOf(list, (int) Math.min(length, 2L * list.length));
      list[i] = in.readInt();
    }
    children = list;
  }

  public void writeExternalSupporting(ObjectOutput out)
    throws IOException
  {
    // children must be non-null; its length is written first so the reader knows how many ints
    // follow.
    out.writeInt(children.length);
    for (int i=0; i<children.length; ++i)
      out.writeInt(children[i]);
  }

//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  public NodeReorderEvent(int handle, int who, int[] children)
  {
    // The array is stored by reference, not copied.
    super(REORDER_ID, handle, who);
    this.children = children;
  }

  /**
   * children stays null until readExternal runs.
   */
  public NodeReorderEvent(int handle)
  {
    super(REORDER_ID, handle);
  }

//////////////////////////////////////////////////////////////////
// Private Data
//////////////////////////////////////////////////////////////////

  private int[] children;

}
