package tridium.foundation.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * IOUtil reads and writes values that the plain ObjectInput/ObjectOutput primitives cannot:
 * null strings, int arrays and objects. The station streams (TObjectInputStream and
 * TObjectOutputStream) refuse readObject/writeObject, so objects go through here.
 */
public class IOUtil
{

////////////////////////////////////////////////////////////////
// Strings
////////////////////////////////////////////////////////////////

  /**
   * Write a String that may be null: a flag, then the UTF text if not null.
   */
  public static void writeString(ObjectOutput out, String s)
    throws IOException
  {
    out.writeBoolean(s != null);
    if (s != null) out.writeUTF(s);
  }

  /**
   * Read a String written by writeString.
   */
  public static String readString(ObjectInput in)
    throws IOException
  {
    return in.readBoolean() ? in.readUTF() : null;
  }

////////////////////////////////////////////////////////////////
// int arrays
////////////////////////////////////////////////////////////////

  /**
   * Write an int array that may be null: the length (-1 for null), then the elements.
   */
  public static void writeIntArray(ObjectOutput out, int[] a)
    throws IOException
  {
    if (a == null) { out.writeInt(-1); return; }
    out.writeInt(a.length);
    for (int i=0; i<a.length; ++i) out.writeInt(a[i]);
  }

  /**
   * Read an int array written by writeIntArray.
   */
  public static int[] readIntArray(ObjectInput in)
    throws IOException
  {
    int len = in.readInt();
    if (len < 0) return null;
    int[] a = new int[len];
    for (int i=0; i<len; ++i) a[i] = in.readInt();
    return a;
  }

////////////////////////////////////////////////////////////////
// Objects
////////////////////////////////////////////////////////////////

  /**
   * Write an object that may be null. A tag byte says how it follows: 0 null, 1 an
   * Externalizable as its class name and its writeExternal data (the class needs a public
   * no-arg constructor), 2 anything else (boxed primitives, Strings, arrays) with Java
   * serialization.
   */
  public static void writeObject(ObjectOutput out, Object obj)
    throws IOException
  {
    if (obj == null)
    {
      out.writeByte(0);
    }
    else if (obj instanceof Externalizable)
    {
      out.writeByte(1);
      out.writeUTF(obj.getClass().getName());
      ((Externalizable)obj).writeExternal(out);
    }
    else
    {
      out.writeByte(2);
      writeWithJavaSerialization(out, obj);
    }
  }

  /**
   * Read an object written by writeObject.
   */
  public static Object readObject(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    switch(in.readByte())
    {
      case 0:
        return null;
      case 1:
      {
        // The name comes from the peer, so the class is checked before it is set up or made.
        Class cls = Class.forName(in.readUTF(), false, IOUtil.class.getClassLoader());
        if (!Externalizable.class.isAssignableFrom(cls))
          throw new InvalidClassException(cls.getName(), "not Externalizable");
        Externalizable obj;
        try { obj = (Externalizable)cls.newInstance(); }
        catch(Exception e) { throw new IOException("Cannot create " + cls.getName() + ": " + e); }
        obj.readExternal(in);
        return obj;
      }
      default:
        return readWithJavaSerialization(in);
    }
  }

  /**
   * Write an object with Java serialization, as a length and the serialized bytes, so the
   * reader takes exactly those bytes off the stream. Used for exceptions sent back to a client.
   */
  public static void writeWithJavaSerialization(ObjectOutput out, Object obj)
    throws IOException
  {
    // Serialized in full before anything is written, so a failure leaves the stream untouched.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(bytes);
    oos.writeObject(obj);
    oos.close();
    out.writeInt(bytes.size());
    out.write(bytes.toByteArray());
  }

  /**
   * Read an object written by writeWithJavaSerialization. The bytes come from a peer, so only
   * the classes that the writers send are made (see SENT_CLASSES); any other is refused with
   * an InvalidClassException.
   */
  public static Object readWithJavaSerialization(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    byte[] b = new byte[in.readInt()];
    in.readFully(b);
    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(b));
    ois.setObjectInputFilter(SENT_CLASSES);
    return ois.readObject();
  }

  /**
   * What writeObject and RequestServer.respondException send: boxed primitives, Strings and
   * arrays of them, exceptions with their stack traces and suppressed lists, and the
   * Externalizable objects (such as nodes) that an exception's args hold and that readObject
   * takes anyway.
   */
  private static final ObjectInputFilter SENT_CLASSES = new ObjectInputFilter()
  {
    public Status checkInput(FilterInfo info)
    {
      Class cls = info.serialClass();
      if (cls == null) return Status.UNDECIDED;  // a depth or size check, not a class
      while (cls.isArray()) cls = cls.getComponentType();
      if (cls.isPrimitive() || cls.getPackageName().equals("java.lang")
          || Throwable.class.isAssignableFrom(cls) || Externalizable.class.isAssignableFrom(cls)
          || cls == ArrayList.class || cls == Collections.emptyList().getClass())
        return Status.ALLOWED;
      return Status.REJECTED;
    }
  };

}
