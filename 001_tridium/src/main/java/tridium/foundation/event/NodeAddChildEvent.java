/*
 * Records that a child was added under the node with the given handle. The full constructor keeps
 * both the child Node and its handle. Only the handle goes onto the stream, so on an event built
 * by the handle-only constructor and then read, getChild returns null and only getChildHandle
 * holds a value.
 */
package tridium.foundation.event;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.Handle;
import tridium.foundation.node.Node;

/**
 * NodeAddChildEvent is used to deliver NodeLifecycleListener.childAdded().
 */
public class NodeAddChildEvent
  extends NodeEvent
{

//////////////////////////////////////////////////////////////////
// NodeAddChildEvent
//////////////////////////////////////////////////////////////////

  public final Node getChild() { return child; }

  /**
   * Valid on both sides of serialization, unlike getChild.
   */
  public final int getChildHandle() { return childHandle; }

  public String toString()
  {
    String a = "[" + Handle.toString(getHandle()) + "]";
    // On a deserialized event child is null, so this renders as "null".
    String b = "" + child;
    return "addChild " + a + " " + b + " thru=" + isDispatchThru();
  }

//////////////////////////////////////////////////////////////////
// Externalizable
//////////////////////////////////////////////////////////////////

  public void readExternalSupporting(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    // Called by NodeEvent.readExternal after the flags byte and who have been read.
    childHandle = in.readInt();
  }

  public void writeExternalSupporting(ObjectOutput out)
    throws IOException
  {
    out.writeInt(childHandle);
  }

//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  public NodeAddChildEvent(int handle, int who, Node child)
  {
    super(ADD_CHILD_ID, handle, who);
    this.child = child;
    // child must be non-null here; the handle is taken from it at once.
    this.childHandle = child.getHandle();
  }

  /**
   * Used before readExternal: who, the flags and the child handle stay zero and child stays null
   * until the stream fills them.
   */
  public NodeAddChildEvent(int handle)
  {
    super(ADD_CHILD_ID, handle);
  }

//////////////////////////////////////////////////////////////////
// Private Data
//////////////////////////////////////////////////////////////////

  private Node child;
  /**
   * The only child data that survives serialization.
   */
  private int childHandle;

}
