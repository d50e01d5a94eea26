/*
 * Carries the damper glyph's orientation and position on top of the single-binding fields. Level 0
 * falls through to level 1, so a full update sends orientation then factor, and a value-only
 * update sends factor alone.
 */
package tridium.gx.data;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class GxDamperData extends GxSingleBindingData
{

  public int orientation;   // orientation - vertical or horizontal
  public float factor;           // damper position

  public int getType() { return GLYPH_DAMPER; }

  public void readExternal(int level, ObjectInput in)
    throws IOException
  {
    super.readExternal(level, in);
    switch (level)
    {
      case 0:
        orientation  = in.readInt();
      case 1:
        factor   = in.readFloat();
    }
  }

  public void writeExternal(int level, ObjectOutput out)
    throws IOException
  {
    super.writeExternal(level, out);
    switch (level)
    {
      case 0:
        out.writeInt(orientation);
      case 1:
        out.writeFloat(factor);
    }
  }
}
