package tridium.tools.classfile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import tridium.tools.classfile.code.CodeGen;

/**
 * A minimal class file writer: one public class with fields and
 * methods that have code.  Version 49.0 is written, which needs
 * no stack map frames.
 */
public class ClassFile
  implements OpCodes
{
  /**
   * Names are internal names such as "java/lang/Object".
   */
  public ClassFile(String thisName, String superName)
  {
    // These indices are written by write(); the constant pool is written whole at that point,
    // after all entries have been added.
    thisClass = cp.addClass(thisName);
    superClass = cp.addClass(superName);
  }

  public ConstantPool cp()
  {
    return cp;
  }

  public void addField(int access, String name, String desc)
  {
    try
    {
      fields.writeShort(access);
      fields.writeShort(cp.addUtf8(name));
      fields.writeShort(cp.addUtf8(desc));
      fields.writeShort(0);
    }
    catch(IOException e) { throw new IllegalStateException(e.toString()); }
    numFields++;
  }

  public void addMethod(int access, String name, String desc, CodeGen code)
  {
    // toByteArray patches branches and throws on a bad label before any byte of this method is
    // written.
    byte[] bytes = code.toByteArray();
    try
    {
      methods.writeShort(access);
      methods.writeShort(cp.addUtf8(name));
      methods.writeShort(cp.addUtf8(desc));
      methods.writeShort(1);
      methods.writeShort(cp.addUtf8("Code"));
      // 12 = max_stack (2) + max_locals (2) + code_length (4) + exception table length (2) +
      // attribute count (2).
      methods.writeInt(12 + bytes.length);
      methods.writeShort(code.maxStack);
      methods.writeShort(code.maxLocals);
      methods.writeInt(bytes.length);
      methods.write(bytes);
      methods.writeShort(0);  // exception table
      methods.writeShort(0);  // attributes
    }
    catch(IOException e) { throw new IllegalStateException(e.toString()); }
    numMethods++;
  }

  public void write(DataOutput out)
    throws IOException
  {
    out.writeInt(0xCAFEBABE);
    // Minor version 0 comes before major version 49.
    out.writeShort(0);
    out.writeShort(49);
    cp.write(out);
    out.writeShort(ACC_PUBLIC | ACC_SUPER);
    out.writeShort(thisClass);
    out.writeShort(superClass);
    // The class implements no interfaces.
    out.writeShort(0);
    out.writeShort(numFields);
    out.write(fieldBytes.toByteArray());
    out.writeShort(numMethods);
    out.write(methodBytes.toByteArray());
    // The class has no attributes of its own.
    out.writeShort(0);
  }

  private ConstantPool cp = new ConstantPool();
  private int thisClass;
  private int superClass;
  private ByteArrayOutputStream fieldBytes = new ByteArrayOutputStream();
  private DataOutputStream fields = new DataOutputStream(fieldBytes);
  private int numFields;
  private ByteArrayOutputStream methodBytes = new ByteArrayOutputStream();
  private DataOutputStream methods = new DataOutputStream(methodBytes);
  private int numMethods;
}
