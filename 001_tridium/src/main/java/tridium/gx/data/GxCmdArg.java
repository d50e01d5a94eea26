/*
 * Serializes one command argument whose wire form depends on argType: a float default and range,
 * an integer default with a list of value–tag pairs, a boolean default with active and inactive
 * text, or a string. For NO_ARG or any other type, only the type byte is written. readExternal and
 * writeExternal must keep the same field order for each type.
 */
package tridium.gx.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

/**
  * GxCmdArg represents an argument to be passed with a command.
  *
  */
public class GxCmdArg implements Externalizable, GxConst
{


////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  // data
  public byte argType;

  // float
  public float floatDefault;
  /**
   * Min and max stay NaN until they are read from a stream or set.
   */
  public float floatMin = Float.NaN;
  public float floatMax = Float.NaN;

  // int
  public int intDefault;
  public int[] intValues    = new int[0];
  public String[] intTags = new String[0];

  // boolean
  public boolean booleanDefault;
  public String activeText = "";
  public String inactiveText = "";

  // string
  public String stringValue = "";

////////////////////////////////////////////////////////////////
// Serialization
////////////////////////////////////////////////////////////////

  public void readExternal(ObjectInput in)
    throws IOException
  {
    argType = in.readByte();
    if (argType == FLOAT_ARG)
    {
      floatDefault  = in.readFloat();
      floatMin      = in.readFloat();
      floatMax      = in.readFloat();
    }
    else if (argType == INTEGER_ARG)
    {
      intDefault  = in.readInt();

      // values
      int n = in.readInt();
      // A negative count is rejected as corrupt; a count of zero leaves both arrays empty.
      if (n < 0) throw new IOException("Bad value count: " + n);
      ArrayList<Integer> values = new ArrayList<Integer>();
      ArrayList<String> tags = new ArrayList<String>();
      // On the wire each value is directly followed by its tag, so they are read as pairs and end
      // up at the same index in intValues and intTags.
      for(int i=0; i<n; ++i)
      {
        values.add(in.readInt());
        tags.add(in.readUTF());
      }
      intValues = new int[values.size()];
      for(int i=0; i<intValues.length; ++i)
        intValues[i] = values.get(i);
      intTags = tags.toArray(new String[tags.size()]);

    }
    else if (argType == BOOLEAN_ARG)
    {
      booleanDefault  = in.readBoolean();
      activeText      = in.readUTF();
      inactiveText    = in.readUTF();
    }
    else if (argType == STRING_ARG)
    {
      stringValue = in.readUTF();
    }
  }

  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    out.writeByte(argType);
    if (argType == FLOAT_ARG)
    {
      out.writeFloat(floatDefault);
      out.writeFloat(floatMin);
      out.writeFloat(floatMax);
    }
    else if (argType == INTEGER_ARG)
    {
      out.writeInt(intDefault);

      // values
      out.writeInt(intValues.length);
      // intTags is indexed alongside intValues, so it must have at least as many entries, or an
      // ArrayIndexOutOfBoundsException is thrown.
      for(int i=0; i<intValues.length; ++i)
      {
        out.writeInt(intValues[i]);
        out.writeUTF(intTags[i]);
      }

    }
    else if (argType == STRING_ARG)
    {
      out.writeUTF(stringValue);
    }
    else if (argType == BOOLEAN_ARG)
    {
      out.writeBoolean(booleanDefault);
      out.writeUTF(activeText);
      out.writeUTF(inactiveText);
    }

  }

}
