package tridium.gx.data;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
  * GxCmd models an individual command.
  *
  */
public class GxCmd
{

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public int id;             // id for Gx callback
  public int subId;          // sub id for second tier of callback
  public String text;        // description text
  public int level;          // user level


////////////////////////////////////////////////////////////////
// Serialization
////////////////////////////////////////////////////////////////

  public void readExternal(ObjectInput in)
    throws IOException
  {
    id    = in.readInt();
    subId = in.readInt();
    text  = in.readUTF();
    // The level is stored as one byte, so only the values 0 to 255 round-trip.
    level = in.readUnsignedByte();
  }

  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    out.writeInt(id);
    out.writeInt(subId);
    out.writeUTF(text);
    out.writeByte(level);
  }

}
