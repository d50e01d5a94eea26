/*
 * Float and int math helpers, most of which widen their arguments to double, call java.lang.Math
 * and narrow the result to float.
 */
package tridium.apps.program.runtime;

public final class LibMath
{  
  
//////////////////////////////////////////////////////////////////////////
// Math
//////////////////////////////////////////////////////////////////////////
  
  public static final float pi()
  {
    return (float)Math.PI;
  }
  
  public static final float e()
  {
    return (float)Math.E;
  }

  public static final float sin(float f)
  {
    return (float)Math.sin((double)f);
  }

  public static final float cos(float f)
  {
    return (float)Math.cos((double)f);
  }

  public static final float tan(float f)
  {
    return (float)Math.tan((double)f);
  }

  public static final float asin(float f)
  {
    return (float)Math.asin((double)f);
  }

  public static final float acos(float f)
  {
    return (float)Math.acos((double)f);
  }

  public static final float atan(float f)
  {
    return (float)Math.atan((double)f);
  }

  public static final int max(int a, int b)
  {
    // On a tie the first argument is returned; min behaves the same way.
    return a >= b ? a : b;
  }

  public static final float max(float a, float b)
  {
    return Math.max(a, b);
  }

  public static final int min(int a, int b)
  {
    return a <= b ? a : b;
  }

  public static final float min(float a, float b)
  {
    return Math.min(a, b);
  }

  public static final int abs(int a)
  {
    return a < 0 ? -a : a;
  }

  public static final float abs(float a)
  {
    return Math.abs(a);
  }

  public static final float ceil(float a)
  {
    return (float)Math.ceil(a);
  }

  public static final float floor(float a)
  {
    return (float)Math.floor(a);
  }

  public static final int round(float a)
  {
    // Math.round rounds halves upward: 2.5 gives 3 and -2.5 gives -2.
    return Math.round(a);
  }

  public static final float sqrt(float a)
  {
    try
    {
      return (float)Math.sqrt((double)a);
    }
    catch(Exception e)
    {
      return Float.NaN;
    }
  }

  public static final float pow(float a, float b)
  {
    try
    {
      return (float)Math.pow((double)a, (double)b);
    }
    catch(Exception e)
    {
      return Float.NaN;
    }
  }

  public static final float log(float f)
  {
    try
    {   
      // Gives the base-10 logarithm by scaling the natural log by log10(e): for 100, 4.60517 times
      // 0.434294 is about 2.0.
      return (float)(Math.log((double)f) * LOG10E);
    }
    catch(Exception e)
    {
      return Float.NaN;
    }
  }

  public static final float exp(float f)
  {
    try
    {
      return (float)Math.exp((double)f);
    }
    catch(Exception e)
    {
      return Float.NaN;
    }
  }

  public static final float ln(float f)
  {
    // Natural logarithm; following Math.log, zero gives negative infinity and a negative argument
    // gives NaN.
    return (float)Math.log((double)f);
  }

  public static final float random()
  {
    return (float)Math.random();
  }

  public static final float random(float a, float b)
  {
    // Swapping makes the bounds order-free: random(5, 2) returns a value between 2 and 5.
    if(a>b)
    {
      float tmp = a;
      a = b;
      b = tmp;
    }
    return (float)(Math.random() * (b-a) + a);
  }

  public static final int remainder(int numerator, int denominator)
  {
    try
    {
      // The sign follows the numerator, so -7 and 3 give -1; a zero denominator throws
      // ArithmeticException, which is caught here to return -1.
      return numerator % denominator;
    }
    catch(Exception e)
    {
      return -1;
    }
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  private static final double LOG10E = 0.4342944819018;
}
