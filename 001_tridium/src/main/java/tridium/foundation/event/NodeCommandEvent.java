/*
 * Carries a command id, a sub id and an optional DataSpecies argument addressed to a node. The
 * supporting fields go on the stream as id, sub id and a presence flag. When an argument is
 * present, its type code follows, then its own encoding. Reading mirrors that order, uses the type
 * code to build an empty instance through DsTable and lets it read itself.
 */
package tridium.foundation.event;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DsTable;
import tridium.foundation.Handle;

/**
 * NodeCommandEvent carries a command id, a sub id and an
 * optional argument for a node.
 */
public class NodeCommandEvent
  extends NodeEvent
{

//////////////////////////////////////////////////////////////////
// Field access
//////////////////////////////////////////////////////////////////

  public final int getCommandId() { return id; }

  /**
   * Meaningful only together with getCommandId; toString shows the pair as id.subId.
   */
  public final int getCommandSubId() { return subId; }

  /**
   * Null when the command was built without an argument or read with the presence flag false.
   */
  public final DataSpecies getArg() { return arg; }

  public String toString()
  {
    String hs = "[" + Handle.toString(getHandle()) + "]";
    String th = isDispatchThru() ? " thru" : "";
    // For example, command 5 with sub id 2 and no argument prints as "... 5.2 null".
    return "command " + hs + " " + id + "." + subId + " " + arg + th;
  }

//////////////////////////////////////////////////////////////////
// Externalizable
//////////////////////////////////////////////////////////////////

  public void readExternalSupporting(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    id    = in.readInt();
    subId = in.readInt();
    // The presence flag written by writeExternalSupporting; when it is false, arg keeps its
    // default null.
    if (in.readBoolean())
    {
      int code = in.readInt();
      // The type code read just before picks which DataSpecies class DsTable instantiates; the
      // instance then reads its own fields.
      arg = DsTable.newInstance(code);
      arg.readExternal(in);
    }
  }

  public void writeExternalSupporting(ObjectOutput out)
    throws IOException
  {
    out.writeInt(id);
    out.writeInt(subId);
    // A flag is written even for a null argument, so the reader always knows whether a type code
    // and value follow.
    out.writeBoolean(arg != null);
    if (arg != null)
    {
      // The type code must come before the value, because the reader needs it to build the right
      // instance.
      out.writeInt(arg.getTypeCode());
      arg.writeExternal(out);
    }
  }

//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  public NodeCommandEvent(int handle, int who, int id, int subId, DataSpecies arg)
  {
    // Stores the argument by reference; null is allowed and is serialized as an absent argument.
    super(COMMAND_ID, handle, who);
    this.id    = id;
    this.subId = subId;
    this.arg   = arg;
  }

  /**
   * Used for deserialization; all fields stay zero or null until readExternal runs.
   */
  public NodeCommandEvent(int handle)
  {
    super(COMMAND_ID, handle);
  }

//////////////////////////////////////////////////////////////////
// Private Data
//////////////////////////////////////////////////////////////////

  private int id;
  /**
   * Second half of the command key, printed after a dot in toString.
   */
  private int subId;
  /**
   * Optional; a null value is written as a false presence flag.
   */
  private DataSpecies arg;

}//NodeCommandEvent
