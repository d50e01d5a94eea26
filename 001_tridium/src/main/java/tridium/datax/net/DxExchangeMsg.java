/*
 * Holds one queued outgoing frame, which the sender thread writes to the stream. Every frame
 * starts with an int type and an int id; requests then add the action text and a set, responses
 * with a set add the set, and errors add the message text.
 */
package tridium.datax.net;

import java.io.IOException;

import tridium.datax.DxConst;
import tridium.datax.DxException;
import tridium.datax.DxSet;
import tridium.datax.io.DxOutputStream;

////////////////////////////////////////////////////////////////
// DxExchangeMsg
////////////////////////////////////////////////////////////////

class DxExchangeMsg
  implements DxConst
{
  void write(DxOutputStream out)
    throws DxException, IOException
  {
    switch (sending)
    {
      case 0:  // request
        writeRequest(out);
        break;

      case 1:  // response with set
      case 2:  // null response
        writeResponse(out);
        break;

      case 3:  // error response
        writeError(out);
        break;

      default:
        throw new IllegalStateException("Invalid sending key");
    }
  }

  private final void writeRequest(DxOutputStream out)
      throws DxException, IOException
  {
    out.writeInt(0);
    out.writeInt(id);
    out.writeUTF(text);
    set.writeExternal(out);
    out.flush();
  }

  private final void writeResponse(DxOutputStream out)
      throws DxException, IOException
  {
    // Id -1 marks an asynchronous request, so no reply is written.
    if (id == -1) return;  // we don't send a response if no blocker
    // The type written follows the set, not the stored type: a null set always goes out as type 2
    // with no body.
    if (set ==null)
    {
      out.writeInt(2);
      out.writeInt(id);
    }
    else
    {
      out.writeInt(1);
      out.writeInt(id);
      set.writeExternal(out);
    }
    out.flush();
  }

  private final void writeError(DxOutputStream out)
      throws IOException
  {
    if (id == -1) return;  // we don't send a response if no blocker
    out.writeInt(3);
    out.writeInt(id);
    out.writeUTF(text);
    out.flush();
  }

  DxExchangeMsg(int type, int id, String text, DxSet set)
  {
    this.sending = type;
    this.id      = id;
    this.text  = text;
    this.set     = set;
  }
  
  /**
   * Link to the following message in the sender's queue; the sender owns this link and resets it
   * on enqueue.
   */
  DxExchangeMsg next;
  
  private int sending;
  private int id;
  private String text;
  private DxSet set;
}
