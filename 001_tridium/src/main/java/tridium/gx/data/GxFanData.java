/*
 * Carries the fan glyph's center, direction and on/off state on top of the single-binding fields.
 * Level 0 falls through to level 1, so a full update sends center, direction and active, and a
 * value-only update sends only active.
 */
package tridium.gx.data;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class GxFanData extends GxSingleBindingData
{

  public int center;        // center
  public int direction;     // direction - north, south, east, west
  public boolean active;        // on or off

  public int getType() { return GLYPH_FAN; }

  public void readExternal(int level, ObjectInput in)
    throws IOException
  {
    super.readExternal(level, in);
    switch (level)
    {
      case 0:
        center     = in.readInt();
        direction  = in.readInt();
      case 1:
        active     = in.readBoolean();
    }
  }

  public void writeExternal(int level, ObjectOutput out)
    throws IOException
  {
    super.writeExternal(level, out);
    switch (level)
    {
      case 0:
        out.writeInt(center);
        out.writeInt(direction);
      case 1:
        out.writeBoolean(active);
    }
  }
}
