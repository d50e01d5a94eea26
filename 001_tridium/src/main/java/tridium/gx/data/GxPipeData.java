/*
 * Carries a pipe glyph's shape, color and two endpoints after the base GxData fields, for full
 * updates (level 0) only; at any other level this class adds nothing.
 */
package tridium.gx.data;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class GxPipeData extends GxData
{
  public int orientation = OPEN;    // orientation

  public int color = TRANSPARENT;   // foreground color
  public int endpoint1 = 0;         // NORTH, SOUTH, EAST, WEST
  public int endpoint2 = 0;         // NORTH, SOUTH, EAST, WEST
  
  public int getType() { return GLYPH_PIPE; }

  public void readExternal(int level, ObjectInput in)
    throws IOException
  {
    super.readExternal(level, in);
    switch(level)
    {
      case 0 :
        // Shape and endpoints are sent as single bytes and sign-extended on read, so only values
        // from -128 to 127 round-trip. The GxConst shapes 0 to 9 and directions 0 to 3 fit in that
        // range.
        orientation = in.readByte();
        color       = in.readInt();
        endpoint1   = in.readByte();
        endpoint2   = in.readByte();
    }
  }

  public void writeExternal(int level, ObjectOutput out)
    throws IOException
  {
    super.writeExternal(level, out);
    switch(level)
    {
      case 0 :
        out.writeByte(orientation);
        out.writeInt(color);
        out.writeByte(endpoint1);
        out.writeByte(endpoint2);
    }
  }
}
