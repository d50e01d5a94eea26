package tridium.foundation.event;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Text message sent from one user.
 *
 */
public class TextMessage
  extends MulticastEvent
{

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

private String from;
private String message;

//////////////////////////////////////////////////////////////////////////
// Public
//////////////////////////////////////////////////////////////////////////

/**
 * Return the event class to which user messages belong.
 *
 * @return The user message event class
 */
public int getEventClass() { return 32; }

/**
 * Return the userName representing the message from originator.
 *
 * @return from
 */
public String getFrom() { return from; }

/**
 * Return the textMessage.
 *
 * @return message
 */
public String getMessage() { return message; }

/**
 * writeUTF cannot take null, so null is written as the literal "NULL". A real string "NULL"
 * therefore reads back as null.
 */
public void writeExternal(ObjectOutput out)
  throws IOException
{
  // The superclass fields are written first. readExternal must read them in the same order.
  super.writeExternal(out);

  if (from == null)
    out.writeUTF("NULL");
  else
    out.writeUTF(from);

  if (message == null)
    out.writeUTF("NULL");
  else
    out.writeUTF(message);
}

public void readExternal(ObjectInput in)
  throws IOException, ClassNotFoundException
{
  super.readExternal(in);

  // Fields are read in exactly the order writeExternal wrote them: from, then message.
  from = in.readUTF();
  if (from.equals("NULL"))
    from = null;

  message = in.readUTF();
  if (message.equals("NULL"))
    message = null;
}

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

/**
 * Construct the event to NULL values
 *
 * @param handle
 *        Event handle
 */
public TextMessage(int handle) { super(258,handle,null); }

/**
 * Construct the event
 *
 * @param handle
 *        Event handle
 * @param from
 *        Sending user name
 * @param message
 *        User specified message
 */
public TextMessage(int handle,String from,String message)
{
  // Without a destination list, the event is built with a null destination.
  this(handle,from,null,message);
}

/**
 * Construct the event
 *
 * @param handle
 *        Event handle
 * @param from
 *        Sending user name
 * @param destination
 *        The destinations to which the event pertains
 * @param message
 *        User specified message
 */
public TextMessage(int handle, String from, int[] destination, String message)
{
  // Every text message carries event id 258. TEvent.toString splits that into topic 0, sub-topic
  // 258.
  super(258,handle,destination);

  this.from    = from;
  this.message = message;
}


} // End TextMessage
