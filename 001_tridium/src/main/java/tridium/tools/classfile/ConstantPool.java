package tridium.tools.classfile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The constant pool of a class file being written.  Each add method
 * returns the index of its entry; equal entries are shared.
 */
public class ConstantPool
{
////////////////////////////////////////////////////////////////
// Entries
////////////////////////////////////////////////////////////////

  public int addUtf8(String s)
  {
    // Utf8 keys carry a "U" prefix, so they never match ref keys such as "C12,-1".
    Integer i = (Integer)map.get("U" + s);
    if (i != null) return i.intValue();
    // writeUTF writes a u2 length and then modified UTF-8, which is the class file's Utf8 form. A
    // string over 65535 encoded bytes fails here.
    try { out.writeByte(1); out.writeUTF(s); } catch(IOException e) { throw new IllegalStateException(e.toString()); }
    return put("U" + s);
  }

  /** Class by internal name, e.g. "java/lang/String". */
  public int addClass(String name)
  {
    // A b value of -1 marks an entry with a single u2.
    return ref("C", 7, addUtf8(name), -1);
  }

  public int addString(String s)
  {
    return ref("S", 8, addUtf8(s), -1);
  }

  public int addInteger(int v)
  {
    // 0x12345678 gives a = 0x1234 and b = 0x5678. Written as two big-endian shorts, these form the
    // u4 value.
    return ref("I", 3, v >>> 16, v & 0xFFFF);
  }

  public int addFloat(float v)
  {
    int bits = Float.floatToIntBits(v);
    return ref("F", 4, bits >>> 16, bits & 0xFFFF);
  }

  public int addNameAndType(String name, String desc)
  {
    return ref("N", 12, addUtf8(name), addUtf8(desc));
  }

  public int addFieldRef(String owner, String name, String desc)
  {
    return ref("R", 9, addClass(owner), addNameAndType(name, desc));
  }

  public int addMethodRef(String owner, String name, String desc)
  {
    return ref("M", 10, addClass(owner), addNameAndType(name, desc));
  }

  public int addMethodRef(Class owner, String name, Class returnType, Class[] paramTypes)
  {
    StringBuffer desc = new StringBuffer("(");
    for(int i=0; i<paramTypes.length; ++i)
      desc.append(descriptor(paramTypes[i]));
    desc.append(')').append(descriptor(returnType));
    return addMethodRef(internalName(owner), name, desc.toString());
  }

////////////////////////////////////////////////////////////////
// Names
////////////////////////////////////////////////////////////////

  public static String internalName(Class c)
  {
    return c.getName().replace('.', '/');
  }

  public static String descriptor(Class c)
  {
    // An array's getName is already in descriptor form, e.g. "[Ljava.lang.String;" becomes
    // "[Ljava/lang/String;".
    if (c.isArray()) return internalName(c);
    if (!c.isPrimitive()) return "L" + internalName(c) + ";";
    if (c == Boolean.TYPE) return "Z";
    if (c == Byte.TYPE) return "B";
    if (c == Character.TYPE) return "C";
    if (c == Short.TYPE) return "S";
    if (c == Integer.TYPE) return "I";
    if (c == Long.TYPE) return "J";
    if (c == Float.TYPE) return "F";
    if (c == Double.TYPE) return "D";
    // void.class is the only primitive class left, so it ends here.
    return "V";
  }

////////////////////////////////////////////////////////////////
// Output
////////////////////////////////////////////////////////////////

  public void write(DataOutput dout)
    throws IOException
  {
    // The count is one more than the number of entries, because numbering starts at 1.
    dout.writeShort(count);
    dout.write(bytes.toByteArray());
  }

  /**
   * Entries holding one or two u2 values (two u2 values also
   * make up the u4 of an integer or float).
   */
  private int ref(String kind, int tag, int a, int b)
  {
    String key = kind + a + "," + b;
    Integer i = (Integer)map.get(key);
    if (i != null) return i.intValue();
    try { out.writeByte(tag); out.writeShort(a); if (b != -1) out.writeShort(b); } catch(IOException e) { throw new IllegalStateException(e.toString()); }
    return put(key);
  }

  private int put(String key)
  {
    map.put(key, new Integer(count));
    return count++;
  }

  private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  private DataOutputStream out = new DataOutputStream(bytes);
  private Hashtable map = new Hashtable();
  /**
   * Index 0 is not used in a class file. No long or double entries are made, so every entry takes
   * exactly one slot.
   */
  private int count = 1;
}
