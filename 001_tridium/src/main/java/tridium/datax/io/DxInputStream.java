/*
 * Reads the datax binary form back into DxObject values as the counterpart of DxOutputStream:
 * attribute maps as a count followed by name, type and value records, and rows laid out column by
 * column from a DxSetMetaData.
 */
package tridium.datax.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.util.Hashtable;

import tridium.datax.DxConst;
import tridium.datax.DxObject;
import tridium.datax.DxSetMetaData;

public final class DxInputStream 
  extends DataInputStream
  implements DxConst
{
  
  public final void readAttributes(Hashtable attrs)
    throws IOException
  {
    // Clearing first means the map ends up with only this record's entries; a count of zero or
    // less leaves it empty.
    attrs.clear();
    int s = readInt();
    for(int i=0; i<s; ++i)
    {
      String name = readUTF();
      DxObject val = DxObject.create(readUnsignedShort());
      val.readExternal(this);
      attrs.put(name, val);
    }
  }
  
  public final DxObject[] readRow(DxSetMetaData meta)
    throws IOException
  {
    int size = meta.getColumnCount();
    DxObject[] row = new DxObject[size];
    for(int i=0; i<size; ++i)
    {
      // Type 1 marks a dynamic column, so the real type code is read from the stream before each
      // value, matching DxOutputStream.writeRow.
      int type = meta.getColumnType(i);
      // dynamic column: the type precedes each value
      if (type == 1)
        type = readUnsignedShort();
        
      DxObject obj = DxObject.create(type);
      obj.readExternal(this);        
      row[i] = obj;
    }
    
    return row;
  }
  
  public final String toString()
  {
    return "DxInputStream " + majorRevision + "." + minorRevision;
  }
  
  DxInputStream(InputStream in, int major, int minor)
  { 
    super(in);
    majorRevision = major;
    minorRevision = minor;
  }

  public final int majorRevision;
  public final int minorRevision;
  
  /**
   * Sets revision 1.0 without reading a header; the cast fails unless the ObjectInput is also an
   * InputStream.
   */
  public DxInputStream(ObjectInput in)
  {
    super((InputStream)in);
    majorRevision = 1;
    minorRevision = 0;
  }

}
