/*
 * Holds DxObjects that share one type. writeExternal emits the count as an int and, only when it
 * is non-zero, a single type code taken from element 0 followed by every element's payload;
 * readExternal reads that code once and creates each element with it. Three DxInteger values go
 * out as 3, 5 and three ints.
 */
package tridium.datax.types;

import java.io.IOException;
import java.util.ArrayList;

import tridium.datax.DxObject;
import tridium.datax.io.DxInputStream;
import tridium.datax.io.DxOutputStream;

public final class DxHomogeneousArray extends DxObject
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
      // homogeneous array of objects first - homogeneus[0] identifies the rest
      os.writeShort(array[0].type);
      for(int i=0; i<array.length; ++i) array[i].writeExternal(os);
    }
  }

  public final void readExternal(DxInputStream is) throws IOException
  {
    // array
    int len = is.readInt();
    if (len < 0) throw new IOException("Invalid array length: " + len);
    ArrayList list = new ArrayList();
    // Mirrors the writer's guard: an empty array has no type code on the stream, so reading one
    // here would consume the next field.
    if (len > 0)
    {
      int type = is.readUnsignedShort();
      for (int i=0; i<len; ++i)
      {
        DxObject obj = DxObject.create(type);
        obj.readExternal(is);
        list.add(obj);
      }
    }
    // Assigned only after every element reads without error, so a failure leaves the old array in
    // place.
    array = (DxObject[])list.toArray(new DxObject[list.size()]);
  }

  public DxHomogeneousArray() { super(2); }
  public DxHomogeneousArray(DxObject[] val) { super(2); array = val; }
  
  private DxObject[] array = new DxObject[0];
}
