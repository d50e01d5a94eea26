package tridium.gx.data;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
  * GxData is the abstract superclass data type which models
  * the properties of a glyph.  It is responsible for reading
  * and writing those properties so they can be passed over the wire.
  *
  */
public abstract class GxData implements GxConst
{
////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  public static GxData create(int glyphType)
  {
    // The glyph type read from the wire picks the concrete class. An unknown type throws rather
    // than returning null.
    switch(glyphType)
    {
      case GLYPH_BAR_GRAPH:
        return new GxBarGraphData();
      case GLYPH_DAMPER:
        return new GxDamperData();
      case GLYPH_FAN :
        return new GxFanData();
      case GLYPH_TIS :
        return new GxTisData();
      case GLYPH_TIME_PLOT :
        return new GxTimePlotData();
      case GLYPH_PIPE:
        return new GxPipeData();
      default:
        throw new IllegalArgumentException("Bad type: "+glyphType);
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public int handle;                // handle
  public int x;                     // top left corner x
  public int y;                     // top left corner y
  public int width;                 // width
  public int height;                // height
  public String hyperlink = ""; // hyperlink
  public byte securityGroups;       // secuirty groups
  public boolean isVisible;         // is visible
  public boolean highlightCommandable;  // highlight glyph if it can be commanded

////////////////////////////////////////////////////////////////
// Type info
////////////////////////////////////////////////////////////////

  /**
    * Get the type of this data.
    */
  public abstract int getType();

  public boolean isFlashing()
  {
    return false;
  }
  
  public boolean isCommandable()
  {
    return false;
  }

////////////////////////////////////////////////////////////////
// Operations
////////////////////////////////////////////////////////////////

  /**
    * Return if this data's area intersects the given area.
    */
  public boolean intersects(int x2, int y2, int w, int h)
  {
    // Edges are half-open, so areas that only touch do not intersect. For example, x=0 and
    // width=10 does not meet x2=10.
    if (x2+w <= x ||
        y2+h <= y ||
        x2 >= x+width ||
        y2 >= y+height)
      return false;
    else
      return true;
  }

////////////////////////////////////////////////////////////////
// Serialization
////////////////////////////////////////////////////////////////

  /**
    * Read data from stream.
    */
  public void readExternal(int level, ObjectInput in)
    throws IOException
  {
    // Only level 0 carries the common geometry. Level 1 sends nothing from this class, so
    // value-only updates stay small.
    switch(level)
    {
      case 0 :
        x                   = in.readInt();
        y                   = in.readInt();
        width               = in.readInt();
        height              = in.readInt();
        hyperlink           = in.readUTF();
        securityGroups      = in.readByte();
        isVisible           = in.readBoolean();
        highlightCommandable = in.readBoolean();
    }
  }

  /**
    * Write data to stream.
    */
  public void writeExternal(int level, ObjectOutput out)
    throws IOException
  {
    switch(level)
    {
      case 0 :
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(width);
        out.writeInt(height);
        out.writeUTF(hyperlink);
        out.writeByte(securityGroups);
        out.writeBoolean(isVisible);
        out.writeBoolean(highlightCommandable);
    }
  }

}
