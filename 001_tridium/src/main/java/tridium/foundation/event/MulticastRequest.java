package tridium.foundation.event;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.Sys;

/**
 * MulticastRequest wraps another event so that it can be
 * serialized together with its id and handle.
 */
public class MulticastRequest
  extends Request
{

//////////////////////////////////////////////////////////////////
// MulticastRequest
//////////////////////////////////////////////////////////////////

  public TEvent getEvent() { return event; }

//////////////////////////////////////////////////////////////////
// Serialization
//////////////////////////////////////////////////////////////////

/**
   * Write externalizable fields.
   */
  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    // Id and handle go first so the reader can create the right event type before its fields are
    // read.
    out.writeInt(event.getId());
    out.writeInt(event.getHandle());
    event.writeExternal(out);
  }

  /**
   * Read externalizable fields.
   */
  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    int id     = in.readInt();
    int handle = in.readInt();
    // the upper 16 bits of the id select the subsystem that creates the event
    event = Sys.subsystem(id >>> 16).createEvent(id, handle);
    event.readExternal(in);
  }

//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  public MulticastRequest(int handle)
  {
    // 259 is this request's event id; the one-argument constructor leaves the event to be filled
    // in by readExternal.
    super(259, handle);
  }

  public MulticastRequest(int handle, TEvent event)
  {
    super(259, handle);
    this.event = event;
  }

//////////////////////////////////////////////////////////////////
// Private Data
//////////////////////////////////////////////////////////////////

  private TEvent event;

}
