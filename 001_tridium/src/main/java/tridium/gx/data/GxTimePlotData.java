/*
 * Carries the settings and current readings of a four-series time plot: a name, color and float
 * value per series, plus background, grid, min and max, duration, legend flag and units.
 * readExternal and writeExternal first let the superclass handle its part, then switch on version:
 * version 0 is a full record, version 1 carries only the four values, and any other version adds
 * nothing.
 */
package tridium.gx.data;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class GxTimePlotData
  extends GxData
{

  public int getType() { return 4; }

////////////////////////////////////////////////////////////////
// Serialization
////////////////////////////////////////////////////////////////

  public void readExternal(int version, ObjectInput in)
    throws IOException
  {
    super.readExternal(version, in);
    // Version 0 reads the fifteen settings and then falls into version 1, which reads only valueA
    // to valueD, so a version-1 read updates the readings and keeps whatever settings an earlier
    // version-0 read left.
    switch(version)
    {
      case 0:
        nameA        = in.readUTF();
        nameB        = in.readUTF();
        nameC        = in.readUTF();
        nameD        = in.readUTF();
        colorA       = in.readInt ();
        colorB       = in.readInt ();
        colorC       = in.readInt ();
        colorD       = in.readInt ();
        bg           = in.readInt ();
        grid         = in.readInt ();
        min          = in.readFloat();
        max          = in.readFloat();
        duration     = in.readInt ();
        showLegend   = in.readBoolean();
        units        = in.readUTF ();
        // falls through: version 0 also carries the values
      case 1:
        valueA       = in.readFloat();
        valueB       = in.readFloat();
        valueC       = in.readFloat();
        valueD       = in.readFloat();
    }
  }

  public void writeExternal(int version, ObjectOutput out)
    throws IOException
  {
    super.writeExternal(version, out);
    // The order here must match readExternal field by field, since the stream holds no names or
    // tags; swapping two lines of the same type would swap their values without any error.
    switch(version)
    {
      case 0:
        out.writeUTF (nameA);
        out.writeUTF (nameB);
        out.writeUTF (nameC);
        out.writeUTF (nameD);
        out.writeInt (colorA);
        out.writeInt (colorB);
        out.writeInt (colorC);
        out.writeInt (colorD);
        out.writeInt (bg);
        out.writeInt (grid);
        out.writeFloat(min);
        out.writeFloat(max);
        out.writeInt(duration);
        out.writeBoolean(showLegend);
        out.writeUTF (units);
        // falls through: version 0 also carries the values
      case 1:
        out.writeFloat(valueA);
        out.writeFloat(valueB);
        out.writeFloat(valueC);
        out.writeFloat(valueD);
    }
  }


////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public float valueA;
  public float valueB;
  public float valueC;
  public float valueD;

  public String nameA;
  public String nameB;
  public String nameC;
  public String nameD;

  public int colorA;
  public int colorB;
  public int colorC;
  public int colorD;

  public int bg;
  public int grid;
  public float min;
  public float max;
  public int duration;
  public boolean showLegend;
  public String units;

}
