/*
 * Parses decimal text, with optional sign, point and exponent, into up to 32 significant digits
 * plus the position of the decimal point, then rounds that value half up to a given number of
 * fraction digits. The constructor sets digits, count, isNegative and decimalAt, which roundTo
 * then changes in place.
 */
package tridium.foundation.util;

public final class DigitArray
{
  public byte[] digits = new byte[32];
  
  public int count;
  
  public boolean isNegative;
  
  /**
   * Number of digits before the point; it can be negative or exceed count, e.g. digits 12 with
   * decimalAt -2 is 0.0012.
   */
  public int decimalAt;

  public final void roundTo(int maxDigits)
  {
    // e counts fraction digits beyond maxDigits: for 1.25 (digits 125, decimalAt 1) and maxDigits
    // 1, e is 1 and digits[2] decides the rounding, giving 1.3.
    int e = (count - decimalAt) - maxDigits;
    if (e > 0)
    {
      int n = count - e;
      if (n < 0)
      {
        // way too small to encode on maxDigits
        isNegative = false;
        count = 0;
        decimalAt = 0;
        return;
      }
      
      if (digits[n] >= 5)
      {
        if (n == 0)
        {
          digits[0] = 1;
          count = 1;
          decimalAt++;
          return;
        }
        
        n--;
        while (n >= 0)
        {
          if (digits[n] != 9)
          {
            digits[n]++;
            break;
          }
          else
          {
            digits[n] = 0;
            if (n == 0)
            {
              // Every kept digit was 9, so shift right and lead with 1: 9.95 to one place becomes
              // digits 10 with decimalAt 2.
              System.arraycopy(digits, 0, digits, 1, count - e);
              digits[0] = 1;
              decimalAt++;
              break;
            }
          }
          n--;
        }        
      }
      
      count -= e;
      
      while (count > 0 && count > decimalAt && digits[count-1] == 0)
        count--;                    
    }    
  }

  public final String toString()
  {
    String s = isNegative ? "-" : "+";
    for(int i=0; i<count; ++i)
      s += (char)('0' + digits[i]);
    return s + " dot=" + decimalAt;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Initialization
  ///////////////////////////////////////////////////////////////////////////

  public DigitArray(String text)
    throws TextException
  {
    // verify sign and start index
    char[] a = text.toCharArray();
    isNegative = a[0] == '-';
    int i = isNegative || a[0] == '+' ? 1 : 0;

    // encode digits
    count = 0;
    decimalAt = -1;
    int exp = 0;
    boolean foundSig = false;
    int zeroes = 0;
    int dropped = 0;
    while(i < a.length)
    {
      char ch = a[i];
      
      // special cases
      if (ch == '.') 
      {
        // Dropped integer digits still count here, so decimalAt stays right once the buffer is
        // full.
        decimalAt = count + dropped;
      }
      else if (ch == 'e' || ch == 'E')
      {
        exp = Integer.valueOf(text.substring(i+1));
        break;
      }

      // normal encoding (skip leading zeros)
      else if (digits.length > count)
      {
        if (!foundSig)
        {
          foundSig = ch != '0';
          // Zeroes between the point and the first significant digit are subtracted from decimalAt
          // afterwards.
          if (!foundSig && decimalAt != -1)
            zeroes++;
        }
        if (foundSig)
          digits[count++] = (byte)(ch - '0');          
      }
      else if (decimalAt == -1)
      {
        dropped++;
      }

      i++;
    }    

    if (decimalAt == -1) decimalAt = count + dropped;
    // For 0.0012 the point sits at 0 with two such zeroes, so decimalAt becomes -2.
    decimalAt += exp - zeroes;

    // strip trailing zeroes
    while (count > 0 && count > decimalAt && digits[count-1] == 0)
      count--;            
  }
}
