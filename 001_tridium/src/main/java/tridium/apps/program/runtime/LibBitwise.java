/*
 * Static wrappers over Java's int bit operators.
 */
package tridium.apps.program.runtime;

public final class LibBitwise
{

  public static final int bitwiseLeftShift(int v, int s)
  {
    return v << s;
  }

  public static final int bitwiseRightShift(int v, int s)
  {
    // Arithmetic shift keeps the sign, so -8 shifted by 1 gives -4; Java uses only the low five
    // bits of s.
    return v >> s;
  }
  
  public static final int bitwiseAnd(int a, int b)
  {
    return a & b;
  }

  public static final int bitwiseOr(int a, int b)
  {
    return a | b;
  }

  public static final int bitwiseXor(int a, int b)
  {
    return a ^ b;
  }

  public static final int bitwiseNot(int a)
  {
    return ~a;
  }

}
