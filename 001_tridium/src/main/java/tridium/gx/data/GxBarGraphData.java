/*
 * Holds the bar graph glyph's wire data on top of the single-binding fields and reads and writes
 * it by update level. Level 0 has no break and falls through into level 1. A full update therefore
 * carries label color, font, orientation, range and the label flag, followed by the current value
 * and its text. A value-only update carries only cur and curText.
 */
package tridium.gx.data;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class GxBarGraphData extends GxSingleBindingData
{
  public int labelColor;        // color of text labels
  public String font;           // font specification
  public int orientation;       // vertical or horizontal
  public float min;             // min bound
  public float max;             // max bound
  public float cur;             // curent value
  public String curText;        // current value as text
  public boolean showLabels;    // draw labels

  public int getType() { return GLYPH_BAR_GRAPH; }

  public void readExternal(int level, ObjectInput in)
    throws IOException
  {
    super.readExternal(level, in);
    // Reads must follow writeExternal's field order exactly, after the superclass fields.
    switch (level)
    {
      case 0:
        labelColor    = in.readInt();
        font          = in.readUTF();
        orientation   = in.readInt();
        min           = in.readFloat();
        max           = in.readFloat();
        showLabels    = in.readBoolean();
      case 1:
        cur           = in.readFloat();
        curText       = in.readUTF();
    }
  }

  public void writeExternal(int level, ObjectOutput out)
    throws IOException
  {
    super.writeExternal(level, out);
    switch (level)
    {
      case 0:
        out.writeInt(labelColor);
        out.writeUTF(font);
        out.writeInt(orientation);
        out.writeFloat(min);
        out.writeFloat(max);
        out.writeBoolean(showLabels);
      case 1:
        out.writeFloat(cur);
        out.writeUTF(curText);
    }
  }
}
