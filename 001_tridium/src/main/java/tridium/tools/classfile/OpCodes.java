package tridium.tools.classfile;

/**
 * JVM instruction opcodes, by their mnemonics (only those the program compiler emits).
 */
public interface OpCodes
{
  /**
   * These values are the JVM's own opcode numbers. Changing one changes the bytes that are
   * written.
   */
  public static final int ACONST_NULL   = 1;
  public static final int ICONST_M1     = 2;
  public static final int ICONST_0      = 3;
  public static final int ICONST_1      = 4;
  public static final int FCONST_0      = 11;
  public static final int FCONST_1      = 12;
  public static final int FCONST_2      = 13;
  public static final int BIPUSH        = 16;
  public static final int SIPUSH        = 17;
  public static final int LDC           = 18;
  public static final int LDC_W         = 19;
  public static final int ILOAD_1       = 27;
  public static final int ALOAD_0       = 42;
  public static final int POP           = 87;
  public static final int POP2          = 88;
  public static final int DUP           = 89;
  public static final int DUP2_X1       = 93;
  public static final int SWAP          = 95;
  public static final int IADD          = 96;
  public static final int FADD          = 98;
  public static final int ISUB          = 100;
  public static final int FSUB          = 102;
  public static final int IMUL          = 104;
  public static final int FMUL          = 106;
  public static final int IDIV          = 108;
  public static final int FDIV          = 110;
  public static final int INEG          = 116;
  public static final int FNEG          = 118;
  public static final int IAND          = 126;
  public static final int IOR           = 128;
  public static final int IXOR          = 130;
  public static final int I2F           = 134;
  public static final int I2D           = 135;
  public static final int F2I           = 139;
  public static final int F2D           = 141;
  public static final int D2I           = 142;
  public static final int D2F           = 144;
  /**
   * fcmpl and fcmpg differ only on NaN: fcmpl pushes -1 and fcmpg pushes 1.
   */
  public static final int FCMPL         = 149;
  public static final int FCMPG         = 150;
  /**
   * The IF opcodes compare one int with zero. The IF_ICMP opcodes compare two ints. Both kinds
   * take a 16 bit offset, filled in by CodeGen.jump.
   */
  public static final int IFEQ          = 153;
  public static final int IFNE          = 154;
  public static final int IFLT          = 155;
  public static final int IFGE          = 156;
  public static final int IFGT          = 157;
  public static final int IFLE          = 158;
  public static final int IF_ICMPEQ     = 159;
  public static final int IF_ICMPNE     = 160;
  public static final int IF_ICMPLT     = 161;
  public static final int IF_ICMPGE     = 162;
  public static final int IF_ICMPGT     = 163;
  public static final int IF_ICMPLE     = 164;
  public static final int GOTO          = 167;
  public static final int RETURN        = 177;
  public static final int GETFIELD      = 180;
  public static final int PUTFIELD      = 181;
  public static final int INVOKEVIRTUAL = 182;
  public static final int INVOKESPECIAL = 183;
  public static final int INVOKESTATIC  = 184;
  public static final int NEW           = 187;
  public static final int CHECKCAST     = 192;

  public static final int ACC_PUBLIC    = 0x0001;
  /**
   * Marks the class for the current invokespecial rules.
   */
  public static final int ACC_SUPER     = 0x0020;
}
