/*
 * Carries the new name of a renamed node. The name is written after the NodeEvent fields as a
 * single modified UTF-8 string and read back the same way.
 */
package tridium.foundation.event;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.Handle;

/**
 * NodeRenameEvent represents a NodeLifecycleListener.renamed()
 */
public class NodeRenameEvent
  extends NodeEvent
{

//////////////////////////////////////////////////////////////////
// NodeRenameEvent
//////////////////////////////////////////////////////////////////

  public final String getNewName() { return newName; }

  public String toString()
  {
    String a = "[" + Handle.toString(getHandle()) + "]";
    String b = isDispatchThru() ? " thru" : "";
    // Shows " thru" at the end only when the dispatch-thru bit is set.
    return "rename " + a + " " + newName + b;
  }

//////////////////////////////////////////////////////////////////
// Externalizable
//////////////////////////////////////////////////////////////////

  public void readExternalSupporting(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    // readUTF reads a two-byte length followed by that many encoded bytes.
    newName = in.readUTF();
  }

  public void writeExternalSupporting(ObjectOutput out)
    throws IOException
  {
    // newName must be non-null, and its encoded form must fit in 65535 bytes, or writeUTF throws.
    out.writeUTF(newName);
  }

//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  public NodeRenameEvent(int handle, int who, String newName)
  {
    // The name is stored as given, with no check.
    super(RENAMED_ID, handle, who);
    this.newName = newName;
  }

  /**
   * newName stays null until readExternal fills it.
   */
  public NodeRenameEvent(int handle)
  {
    super(RENAMED_ID, handle);
  }

//////////////////////////////////////////////////////////////////
// Private Data
//////////////////////////////////////////////////////////////////

  private String newName;

}
