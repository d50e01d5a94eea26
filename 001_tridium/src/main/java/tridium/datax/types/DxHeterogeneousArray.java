/*
 * Holds DxObjects of mixed types. writeExternal emits the element count as an int, then for each
 * element its type code as a short followed by its own payload; readExternal reverses this,
 * rebuilding each element through DxObject.create from the code just read. For example
 * DxInteger(7) then DxBoolean(true) goes out as 2, 5, 7, 4, true.
 */
package tridium.datax.types;

import java.io.IOException;
import java.util.ArrayList;

import tridium.datax.DxObject;
import tridium.datax.io.DxInputStream;
import tridium.datax.io.DxOutputStream;

public final class DxHeterogeneousArray extends DxObject
{  
  public final String getString() { return "array[" + array.length + "]"; }
  public final DxObject[] getArray() { return array; }
  public final void setArray(DxObject[] val) { array = val; } 

  public final void writeExternal(DxOutputStream os) throws IOException
  {
    // array
    os.writeInt(array.length);
    if (array.length > 0)
    {
      // each element is preceded by its own type
      for(int i=0; i<array.length; ++i)
      {
        // Every element must be non-null, since its type field is read here before its payload.
        os.writeShort(array[i].type);
        array[i].writeExternal(os);
      }
    }
  }

  public final void readExternal(DxInputStream is) throws IOException
  {
    // array
    int len = is.readInt();
    // A negative count is rejected before any element is read.
    if (len < 0) throw new IOException("Invalid array length: " + len);
    ArrayList list = new ArrayList();
    for (int i=0; i<len; ++i)
    {
      int type = is.readUnsignedShort();
      DxObject obj = DxObject.create(type);
      obj.readExternal(is);
      list.add(obj);
    }
    // The field is replaced only after every element reads without error, so a failure part way
    // leaves the previous contents in place.
    array = (DxObject[])list.toArray(new DxObject[list.size()]);
  }

  public DxHeterogeneousArray() { super(3); }
  public DxHeterogeneousArray(DxObject[] val) { super(3); array = val; }
  
  private DxObject[] array = new DxObject[0];
}
