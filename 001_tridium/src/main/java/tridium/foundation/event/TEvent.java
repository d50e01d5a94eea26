package tridium.foundation.event;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.Alert;
import tridium.foundation.Handle;
import tridium.foundation.Sys;
import tridium.foundation.TIllegalArgumentException;

/**
* The TEvent class is the abstract base class of all events.
*/
public abstract class TEvent
  implements EventConst, Externalizable
{

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

public final int id;
public final int handle;

/**
 * Cache of loaded listener classes, one slot per entry of LISTENER_CLASS_NAMES and at the same
 * index, filled on first use.
 */
private final static Class[] LISTENER_CLASSES = new Class[LISTENER_CLASS_NAMES.length];

//////////////////////////////////////////////////////////////////////////
// Public Static
//////////////////////////////////////////////////////////////////////////

/**
 * Check that the listener is an instance of every listener class
 * whose bit is set in the mask.  Listener classes are loaded lazily
 * and cached.
 *
 * @param mask bit mask of listener classes
 * @param listener the listener to check
 */
public static void checkListenerAgainstMask(int mask, Object listener)
{
  // Bit i of the mask selects LISTENER_CLASS_NAMES[i], so every set bit must have an entry there.
  // The unsigned shift keeps a set top bit from refilling the mask with ones.
  for (int i = 0; i < 32; i++, mask >>>= 1)
  {
    if ((mask & 1) != 0)
    {
      Class listenerClass = LISTENER_CLASSES[i];

      if (listenerClass == null)
      {
        try {
          listenerClass =
              Class.forName(LISTENER_CLASS_NAMES[i]);
        }
        catch (ClassNotFoundException e)
        {
          Sys.alert(new Alert(4,null,"TEvent.checkListenerAgainstMask",e));
          // A class that cannot be loaded is reported and skipped, so the listener is not checked
          // against it. Its slot stays null, so the load is tried again on the next call.
          continue;
        }

        LISTENER_CLASSES[i] = listenerClass;
      }

      // The listener must be an instance of every selected class. The first mismatch throws,
      // naming both class names.
      if (!listenerClass.isInstance(listener))
      {
        throw new TIllegalArgumentException(
            422,
            new Object[]
            {listener.getClass().getName(),listenerClass.getName()});
      }
    }
  }
}


//////////////////////////////////////////////////////////////////////////
// Abstract
//////////////////////////////////////////////////////////////////////////

public abstract int getEventClass();


//////////////////////////////////////////////////////////////////////////
// Public Methods
//////////////////////////////////////////////////////////////////////////

/**
 * Return the event id.
 *
 * @return The id
 */
public final int getId() { return id; }

/**
 * Return the event handle.
 *
 * @return The handle
 */
public final int getHandle() { return handle; }

/**
 * Return which server session ids this event is
 * destined for.
 *
 * @return The destination session ids, null by default
 */
public int[] getDestinationServerSessionIds () { return null; }

/**
 * For any given type of event, it may naturally
 * associate with a second handle.
 *
 * getSecondHandle() should communicate the second handle.
 *
 * @return The second handle whose pairing is natural to the event
 */
public int getSecondHandle () { return Integer.MIN_VALUE + 1; }

/**
 * Indication of whether an event is a node event or not.
 *
 * @return <CODE>FALSE</CODE>
 */
public boolean isNodeEvent () { return false; }

/**
 * Return a string representation of the event.
 *
 * @return String representation
 */
public String toString()
{
  // The id holds the topic in its upper 16 bits and the sub-topic in its lower 16. For example,
  // 0x00020003 prints as "TEvent 2.3". The unsigned shift keeps the topic non-negative when the
  // top bit is set.
  int topic = id >>> 16;
  int subTopic = id & 0xFFFF;
  StringBuffer retVal = new StringBuffer();

  retVal.append("TEvent ").append(topic).append(".").append(subTopic).append(" [");
  retVal.append(Handle.toString(handle)).append("]");

  return retVal.toString();
}

/**
 * Read the binary form of object.
 *
 * @exception ClassNotFoundException
 *            If error occurs reading external class
 * @exception IOException
 *            If an I/O error occurs
 *
 * @param in The input stream to read from
 */
public void readExternal(ObjectInput in)
  throws IOException, ClassNotFoundException
{
}

/**
 * Write the binary form of object.
 *
 * @exception IOException
 *            If an I/O error occurs
 *
 * @param out The output stream to write to
 */
public void writeExternal(ObjectOutput out)
  throws IOException
{
}


//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

/**
 * Initialize args to instance members
 *
 * @param id
 *        Event id
 * @param handle
 *        Handle to which the event pertains
 */
public TEvent(int id,int handle)
{
  // The base writeExternal writes nothing, so id and handle are not part of the externalized form.
  // They are set only here.
  this.id     = id;
  this.handle = handle;
}


} // End TEvent
