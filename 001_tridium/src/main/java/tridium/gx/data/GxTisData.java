/*
 * Holds text, image, font, shape, justification and border settings on top of the single-binding
 * base, and serializes them by version: version 0 writes the five style fields and then image and
 * text, version 1 writes only image and text, and any other version adds nothing past the
 * superclass.
 */
package tridium.gx.data;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class GxTisData
  extends GxSingleBindingData
{
  public GxTisData() { }

  public int getType() { return 3; }

////////////////////////////////////////////////////////////////
// Serialization
////////////////////////////////////////////////////////////////

  public void readExternal(int version, ObjectInput in)
    throws IOException
  {
    super.readExternal(version, in);
    switch(version)
    {
      case 0:
        font          = in.readUTF ();
        shape         = in.readByte();
        // shape, justification and borderWidth are ints sent as single bytes, so only -128 to 127
        // survive a round trip; for example 200 is written as its low eight bits and read back as
        // -56.
        justification = in.readByte();
        borderColor   = in.readInt ();
        borderWidth   = in.readByte();
        // falls through: version 0 also carries image and text
      case 1:
        image  = in.readUTF ();
        text   = in.readUTF ();
    }
  }

  public void writeExternal(int version, ObjectOutput out)
    throws IOException
  {
    super.writeExternal(version, out);
    switch(version)
    {
      case 0:
        out.writeUTF (font);
        out.writeByte(shape);
        out.writeByte(justification);
        out.writeInt (borderColor);
        out.writeByte(borderWidth);
        // falls through: version 0 also carries image and text
      case 1:
        out.writeUTF (image);
        out.writeUTF (text);
    }
  }


////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public String text  = "";
  public String image = "";
  public String font  = "";
  public int shape = 0;
  public int justification = 0;
  public int borderColor = 0x7C000000;
  public int borderWidth = 2;

}
