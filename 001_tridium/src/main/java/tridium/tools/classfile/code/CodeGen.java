package tridium.tools.classfile.code;

import tridium.tools.classfile.OpCodes;

/**
 * Builds the bytecode of one method: instructions, labels with
 * back-patched 16 bit branch offsets, and the stack and locals sizes.
 */
public class CodeGen
  implements OpCodes
{
////////////////////////////////////////////////////////////////
// Instructions
////////////////////////////////////////////////////////////////

  public void add(int opcode)
  {
    u1(opcode);
  }

  /**
   * Add an instruction with one operand; its width follows from
   * the opcode (an ldc whose index does not fit a byte becomes ldc_w).
   */
  public void add(int opcode, int operand)
  {
    // For example, a constant at index 300 does not fit a byte, so it becomes ldc_w with a
    // two-byte index.
    if (opcode == LDC && operand > 255) opcode = LDC_W;
    u1(opcode);
    switch(opcode)
    {
      case BIPUSH: case LDC:
        u1(operand);
        break;
      default:
        u2(operand);
    }
  }

////////////////////////////////////////////////////////////////
// Labels
////////////////////////////////////////////////////////////////

  public int newLabel()
  {
    if (numLabels == labels.length) labels = grow(labels);
    // -1 marks a label that has not been marked yet.
    labels[numLabels] = -1;
    return numLabels++;
  }

  public void mark(int label)
  {
    labels[label] = size;
  }

  /**
   * Add a branch instruction to a label marked before or after.
   */
  public void jump(int opcode, int label)
  {
    if (numFixups == fixups.length) fixups = grow(fixups);
    // The pc goes in the high 16 bits and the label in the low 16, so both must stay under 65536.
    fixups[numFixups++] = (size << 16) | label;
    u1(opcode);
    u2(0);
  }

////////////////////////////////////////////////////////////////
// Result
////////////////////////////////////////////////////////////////

  /**
   * Return the code with all branch offsets patched in.
   */
  public byte[] toByteArray()
  {
    for(int i=0; i<numFixups; ++i)
    {
      int pc = fixups[i] >>> 16;
      int target = labels[fixups[i] & 0xFFFF];
      // The offset is counted from the branch opcode's own address. A branch at 10 to a label at 4
      // gives -6.
      int offset = target - pc;
      // A negative target is a label that was never marked. An offset outside the short range
      // cannot be encoded.
      if (target < 0 || offset != (short)offset)
        throw new IllegalStateException("Bad branch: label " + (fixups[i] & 0xFFFF));
      code[pc+1] = (byte)(offset >> 8);
      code[pc+2] = (byte)offset;
    }
    byte[] r = new byte[size];
    System.arraycopy(code, 0, r, 0, size);
    return r;
  }

  /**
   * The caller sets these; CodeGen does not compute them.
   */
  public int maxStack;
  public int maxLocals;

////////////////////////////////////////////////////////////////
// Bytes
////////////////////////////////////////////////////////////////

  private void u1(int b)
  {
    if (size == code.length)
    {
      byte[] x = new byte[size*2];
      System.arraycopy(code, 0, x, 0, size);
      code = x;
    }
    code[size++] = (byte)b;
  }

  private void u2(int v)
  {
    u1(v >> 8);
    u1(v);
  }

  private static int[] grow(int[] a)
  {
    int[] x = new int[a.length*2];
    System.arraycopy(a, 0, x, 0, a.length);
    return x;
  }

  private byte[] code = new byte[256];
  private int size;
  private int[] labels = new int[64];
  private int numLabels;
  private int[] fixups = new int[64];
  private int numFixups;
}
