/*
 * Writes attribute maps and rows in the datax binary form that DxInputStream reads back, on top of
 * DataOutputStream's primitives. A row's layout follows its DxSetMetaData column by column.
 */
package tridium.datax.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import tridium.datax.DxConst;
import tridium.datax.DxObject;
import tridium.datax.DxSetMetaData;

public final class DxOutputStream
  extends DataOutputStream
  implements DxConst
{  
  
  public final void writeAttributes(Hashtable attrs) 
    throws IOException
  {
    // A null map is written as a zero count, the same bytes as an empty map, so the reader sees no
    // attributes either way.
    if (attrs == null)
    {    
      writeInt(0);
      return;
    }
    
    writeInt(attrs.size());
    for(Enumeration e = attrs.keys(); e.hasMoreElements();)
    {
      String name = (String)e.nextElement();
      DxObject val = (DxObject)attrs.get(name);
      writeUTF(name);
      writeShort(val.type);
      val.writeExternal(this);
    }
  }
  
  public final void writeRow(DxSetMetaData meta, DxObject[] row)
    throws IOException
  {
    // Only the first getColumnCount elements are written, with a type code first for type 1
    // columns; a shorter row throws ArrayIndexOutOfBoundsException and a null element
    // NullPointerException.
    int size = meta.getColumnCount();
    for(int i=0; i<size; ++i)
    {
      DxObject obj = row[i];    
      // dynamic column: write the type before each value
      if (meta.getColumnType(i) == 1)
        writeShort(obj.type);
      obj.writeExternal(this);
    }
  }
  
  public final String toString()
  {
    return "DxOutputStream " + majorRevision + "." + minorRevision;
  }
  
  /**
   * DxIOUtil.createOutput uses this after writing the header; within this class the revision
   * fields are read only by toString.
   */
  DxOutputStream(OutputStream out, int major, int minor)
  { 
    super(out);
    majorRevision = major;
    minorRevision = minor;
  }
  
  public final int majorRevision;
  public final int minorRevision;
  
  public DxOutputStream(ObjectOutput out)
  {
    super((OutputStream)out);
    majorRevision = 1;
    minorRevision = 0;
  }
  
}
