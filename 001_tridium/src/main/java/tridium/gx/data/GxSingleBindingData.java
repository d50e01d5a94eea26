/*
 * Adds colors, a flashing flag and the glyph's commands to GxData, and serializes them by update
 * level. A full update (level 0) writes the command list and then falls through to the colors and
 * flag, which a value-only update (level 1) sends on their own.
 */
package tridium.gx.data;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public abstract class GxSingleBindingData extends GxData
{

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  // appearance fields
  public int fg = TRANSPARENT;        // foreground color
  public int bg = TRANSPARENT;        // background color
  public boolean flashing;              // should I flash
  /**
   * An empty command list is stored as null, and isCommandable treats null as not commandable.
   */
  public GxCmd[] cmds;              // commands, null if none

////////////////////////////////////////////////////////////////
// Type info
////////////////////////////////////////////////////////////////

  public boolean isFlashing()
  {
    return flashing;
  }

  public boolean isCommandable()
  {
    return cmds != null && cmds.length > 0;
  }

////////////////////////////////////////////////////////////////
// Serialization
////////////////////////////////////////////////////////////////

  public void readExternal(int level, ObjectInput in)
    throws IOException
  {
    super.readExternal(level, in);
    switch (level)
    {
      case 0:
        int n = in.readInt();
        // A negative count is rejected. A zero count reads back as null, so an empty array that
        // was written out comes back as null.
        if (n < 0) throw new IOException("Bad command count: " + n);
        if (n == 0)
        {
          cmds = null;
        }
        else
        {
          ArrayList<GxCmd> list = new ArrayList<GxCmd>();
          for(int i=0; i<n; ++i)
          {
            GxCmd cmd = new GxCmd();
            cmd.readExternal(in);
            list.add(cmd);
          }
          cmds = list.toArray(new GxCmd[list.size()]);
        }
      // There is no break above, so level 0 continues here and also reads the fields that level 1
      // sends.
      case 1:
        fg              = in.readInt();
        bg               = in.readInt();
        flashing       = in.readBoolean();
    }
  }

  public void writeExternal(int level, ObjectOutput out)
    throws IOException
  {
    super.writeExternal(level, out);
    switch(level)
    {
      case 0:
        // Null is written as a zero count, which readExternal turns back into null.
        if (cmds == null)
        {
          out.writeInt(0);
        }
        else
        {
          out.writeInt(cmds.length);
          for(int i=0; i<cmds.length; ++i)
            cmds[i].writeExternal(out);
        }
      case 1:
        out.writeInt(fg);
        out.writeInt(bg);
        out.writeBoolean(flashing);
    }
  }

}
