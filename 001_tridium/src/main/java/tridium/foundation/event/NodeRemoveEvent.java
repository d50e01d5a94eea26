/*
 * Records that the node with the given handle was removed from a parent, identified by
 * parentHandle. Only the parent handle is added to the stream after the NodeEvent fields.
 */
package tridium.foundation.event;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class NodeRemoveEvent
  extends NodeEvent
{

//////////////////////////////////////////////////////////////////
// NodeRemoveEvent
//////////////////////////////////////////////////////////////////

  public int getParentHandle() { return parentHandle; }

  /**
   * Prints both handles as raw ints rather than through Handle.toString.
   */
  public String toString()
  {
    return "remove " + handle + " on " + parentHandle;
  }

//////////////////////////////////////////////////////////////////
// Externalizable
//////////////////////////////////////////////////////////////////

  public void readExternalSupporting(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    // Read after the base flags and who, in the same position it was written.
    parentHandle = in.readInt();
  }

  public void writeExternalSupporting(ObjectOutput out)
    throws IOException
  {
    out.writeInt(parentHandle);
  }

//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  public NodeRemoveEvent(int handle, int who, int parentHandle)
  {
    // The parent handle is stored as given, with no check.
    super(REMOVED_ID, handle, who);
    this.parentHandle = parentHandle;
  }

  /**
   * Leaves the parent handle at 0 until readExternal fills it.
   */
  public NodeRemoveEvent(int handle)
  {
    super(REMOVED_ID, handle);
  }

//////////////////////////////////////////////////////////////////
// Private Data
//////////////////////////////////////////////////////////////////

  private int parentHandle;

}
