/*
 * Abstract event that carries an array of destination server session ids next to the id and handle
 * it passes to TEvent. The class serializes only that array, through IOUtil, and subclasses say
 * which event class they belong to.
 */
package tridium.foundation.event;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.util.IOUtil;

public abstract class MulticastEvent
  extends TEvent
{

//////////////////////////////////////////////////////////////////
// MulticastEvent
//////////////////////////////////////////////////////////////////

  public int[] getDestinationServerSessionIds() { return dstIds; }

//////////////////////////////////////////////////////////////////
// Serialization
//////////////////////////////////////////////////////////////////

/**
   * Write externalizable fields.
   */
  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    // Only the destination array is written here, and readExternal reads it back in that same
    // position.
    IOUtil.writeIntArray(out, dstIds);
  }

  /**
   * Read externalizable fields.
   */
  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    // Replaces whatever array the event held with the one read from the stream.
    dstIds = IOUtil.readIntArray(in);
  }

//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  public abstract int getEventClass();

  /**
   * The array is stored by reference, so changes the caller makes to it later show through
   * getDestinationServerSessionIds.
   */
  public MulticastEvent(int id, int handle, int[] dstIds)
  {
    super(id, handle);
    this.dstIds = dstIds;
  }

//////////////////////////////////////////////////////////////////
// Private Data
//////////////////////////////////////////////////////////////////

  private int[] dstIds;

}
