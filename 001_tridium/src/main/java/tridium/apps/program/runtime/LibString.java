/*
 * String helpers that call the matching java.lang.String method on the first argument; the
 * substring and charAt helpers turn an out-of-range index into an empty string instead of an
 * exception.
 */
package tridium.apps.program.runtime;

public final class LibString
{
  
//////////////////////////////////////////////////////////////////////////
// String
//////////////////////////////////////////////////////////////////////////

  public static final String concat(String a, String b)
  {
    // This is Java concatenation, so a null on either side becomes the text "null".
    return a + b;
  }
  
  public static final boolean startsWith(String a, String b)
  {
    return a.startsWith(b);
  }
  
  public static final boolean endsWith(String a, String b)
  {
    return a.endsWith(b);
  }
  
  public static final int indexOf(String a, String b)
  {
    // Returns -1 when b does not occur in a.
    return a.indexOf(b);
  }
  
  public static final int indexOf(String a, String b, int off)
  {
    return a.indexOf(b, off);
  }
  
  public static final int lastIndexOf(String a, String b)
  {
    return a.lastIndexOf(b);
  }
  
  public static final int lastIndexOf(String a, String b, int off)
  {
    return a.lastIndexOf(b, off);
  }
  
  public static final String substring(String a, int i)
  {
    // Any exception, such as i past the end, yields "" rather than propagating.
    try
    {
      return a.substring(i);
    }
    catch(Exception e)
    {
      return "";
    }
  }
  
  public static final String substring(String a, int i, int j)
  {
    try
    {
      return a.substring(i, j);
    }
    catch(Exception e)
    {
      return "";
    }
  }
 
  public static final int length(String a)
  {
    return a.length();
  }
  
  public static final String toLowerCase(String a)
  {
    return a.toLowerCase();
  }
  
  public static final String toUpperCase(String a)
  {
    return a.toUpperCase();
  }
  
  public static final boolean equalsIgnoreCase(String a, String b)
  {
    return a.equalsIgnoreCase(b);
  }
    
  public static final String charAt(String a, int i)
  {
    // The range check returns "" before charAt could throw, so both index -1 and index length give
    // "".
    if(i<0 || i>= a.length())
      return "";
    try
    {
      return String.valueOf(a.charAt(i));
    }
    catch(Exception e)
    {
      return "";
    }
  }
  
  public static final String toHexString(int i)
  {
    return Integer.toHexString(i);
  }

}
