package tridium.foundation.util;

import java.util.Vector;

import tridium.foundation.DataSpecies;
import tridium.foundation.DsConst;
import tridium.foundation.ErrorCodes;
import tridium.foundation.IllegalNameException;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsDate;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.dataspecies.DsDecimalFormat;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsTime;
import tridium.nre.util.NreTextUtil;

/**
 *  TextUtil is facade class for various text utilities for converting
 *  Java data types to/from text including numbers, arrays, and strings.
 *
 */
public class TextUtil
  extends NreTextUtil
  implements ErrorCodes, DsConst
{

//////////////////////////////////////////////////////////////////////////
// Boolean
//////////////////////////////////////////////////////////////////////////

  public static String formatBoolean(boolean z)
  {
    if (z)
      return "true";
    else
      return "false";
  }

  public static boolean parseBoolean(String s)
  {
    if (s.equals("true")) return true;
    if (s.equals("false")) return false;
    throw new TextException(801, s);
  }

  public static boolean parseBoolean(char[] buf, int offset, int len)
  {
    return parseBoolean(new String(buf, offset, len));
  }

//////////////////////////////////////////////////////////////////////////
// Char
//////////////////////////////////////////////////////////////////////////

  public static String formatChar(char c)
  {
    return String.valueOf(c);
  }

  public static char parseChar(String s)
  {
    if (s.length() != 1) throw new TextException(802, s);
    return s.charAt(0);
  }

  public static char parseChar(char[] buf, int offset, int len)
  {
    if (len != 1) throw new TextException(802, buf, offset, len);
    return buf[offset];
  }

//////////////////////////////////////////////////////////////////////////
// Byte
//////////////////////////////////////////////////////////////////////////

  public static String formatByte(byte b, int radix)
  {
    int x = b;
    return Integer.toString(x & 0xff, radix);
  }

  public static byte parseByte(String s, int radix)
  {
    try
    {
      return (byte) parseInt(s, radix);
    }
    catch (Exception e)
    {
      throw new TextException(803, s);
    }
  }

  public static byte parseByte(char[] buf, int offset, int len, int radix)
  {
    return parseByte(new String(buf, offset, len), radix);
  }

//////////////////////////////////////////////////////////////////////////
// Short
//////////////////////////////////////////////////////////////////////////

  public static String formatShort(short s, int radix)
  {
    int x = s;
    return Integer.toString(x & 0xffff, radix);
  }

  public static short parseShort(String s, int radix)
  {
    try
    {
      return (short) parseInt(s, radix);
    }
    catch (Exception e)
    {
      throw new TextException(804, s);
    }
  }

  public static short parseShort(char[] buf, int offset, int len, int radix)
  {
    return parseShort(new String(buf, offset, len), radix);
  }

//////////////////////////////////////////////////////////////////////////
// Int
//////////////////////////////////////////////////////////////////////////

  public static String formatInt(int i)
  {
    return Integer.toString(i, 10);
  }

  public static String formatInt(int i, int radix)
  {
    return Integer.toString(i, radix);
  }

  public static int parseInt(String s)
  {
    try
    {
      return Integer.parseInt(s, 10);
    }
    catch (Exception e)
    {
      throw new TextException(805, s);
    }
  }

  public static int parseInt(String s, int radix)
  {
    try
    {
      return Integer.parseInt(s, radix);
    }
    catch (Exception e)
    {
      throw new TextException(805, s);
    }
  }

  public static int parseInt(char[] buf, int offset, int len, int radix)
  {
    return parseInt(new String(buf, offset, len), radix);
  }

//////////////////////////////////////////////////////////////////////////
// Long
//////////////////////////////////////////////////////////////////////////

  public static String formatLong(long l, int radix)
  {
    return Long.toString(l, radix);
  }

  public static long parseLong(String s, int radix)
  {
    try
    {
      return Long.parseLong(s, radix);
    }
    catch (Exception e)
    {
      throw new TextException(806, s);
    }
  }

  public static long parseLong(char[] buf, int offset, int len, int radix)
  {
    return parseLong(new String(buf, offset, len), radix);
  }

//////////////////////////////////////////////////////////////////////////
// Float
//////////////////////////////////////////////////////////////////////////

  public static String formatFloat(float f)
  {
    return formatFloat((DsDecimalFormat)null, f);
  }

  public static String formatFloat(DsDecimalFormat f, float n)
  {
    if (Float.isNaN(n)) return "NaN";
    if (n == Float.NEGATIVE_INFINITY) return "-Inf";
    if (n == Float.POSITIVE_INFINITY) return "+Inf";

    if (f == null)
      return Float.toString(n);

    return formatDecimal(f, Float.toString(n));
  }

  public static float parseFloat(String s)
  {
    try
    {
      if (s.equals("NaN")) return Float.NaN;
      if (s.equals("+Inf")) return Float.POSITIVE_INFINITY;
      if (s.equals("-Inf")) return Float.NEGATIVE_INFINITY;
      return Float.valueOf(s).floatValue();
    }
    catch (Exception e)
    {
      throw new TextException(807, s);
    }
  }

  public static float parseFloat(char[] buf, int offset, int len)
  {
    return parseFloat(new String(buf, offset, len));
  }

//////////////////////////////////////////////////////////////////////////
// Double
//////////////////////////////////////////////////////////////////////////

  public static String formatDouble(double d)
  {
    return formatDouble(null, d);
  }

  public static String formatDouble(DsDecimalFormat f, double n)
  {
    if (Double.isNaN(n)) return "NaN";
    if (n == Double.NEGATIVE_INFINITY) return "-Inf";
    if (n == Double.POSITIVE_INFINITY) return "+Inf";

    if (f == null)
      return Double.toString(n);

    return formatDecimal(f, Double.toString(n));
  }

  public static double parseDouble(String s)
  {
    try
    {
      if (s.equals("NaN")) return Double.NaN;
      if (s.equals("+Inf")) return Double.POSITIVE_INFINITY;
      if (s.equals("-Inf")) return Double.NEGATIVE_INFINITY;
      return Double.valueOf(s).doubleValue();
    }
    catch (Exception e)
    {
      throw new TextException(808, s);
    }
  }

  public static double parseDouble(char[] buf, int offset, int len)
  {
    return parseDouble(new String(buf, offset, len));
  }

//////////////////////////////////////////////////////////////////////////
// Decimal
//////////////////////////////////////////////////////////////////////////

  public static String formatDecimal(DsDecimalFormat f, String s)
  {
    try
    {
      // parse text into DigitArray
      StringBuffer out = new StringBuffer(32);
      DigitArray array = new DigitArray(s);

      // determine if we need decimal point
      int precision = f.getPrecision();
      int numDigits = 0;
      boolean hasDecimal = false;

      // round our digit array to the decimal format
      array.roundTo(f.getPrecision());

      // handle sign
      if (array.isNegative && array.count > 0)
      {
        out.append('-');
      }
      else if (f.isForceSign())
      {
        out.append('+');
      }

      // handle implied 0 place
      if (array.decimalAt <= 0)
      {
        out.append('0');
        if (precision > 0) out.append('.');
        hasDecimal = true;
        int d = array.decimalAt;
        while (d < 0) { d++; numDigits++; out.append('0'); }
      }

      // write out significant digits
      for (int i=0; i<array.count; i++)
      {
        if (i == array.decimalAt && array.decimalAt > 0)
        {
          out.append('.');
          hasDecimal = true;
        }
        out.append((char)('0' + array.digits[i]));
        if (hasDecimal) numDigits++;
      }

      // write out trailing zeros
      for (int i=0; i<array.decimalAt-array.count; i++)
        out.append('0');

      // handle implied 0 in fraction
      if (numDigits < precision)
      {
        if (!hasDecimal) out.append('.');
        for (int i=0; i<precision-numDigits; i++)
          out.append('0');
      }

      return out.toString();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return s;
    }
  }

//////////////////////////////////////////////////////////////////////////
// String
//////////////////////////////////////////////////////////////////////////

  public static String formatStringForXml(String s)
  {
    char[] chars = s.toCharArray();
    int charsLen = chars.length;
    int escapes = 0;

    // first pass, count number of characters we need to escape
    for (int i = 0; i < charsLen; i++)
    {
      char ch = chars[i];
      // a backslash before 'u' would read back as an escape, so it is escaped itself
      if (ch == '<' || ch == '>' || ch == '&' || ch == '\r' || !isAscii(ch) ||
          (ch == '\\' && i+1 < charsLen && chars[i+1] == 'u'))
        escapes++;
    }

    // check for early exit
    if (escapes == 0) return s;

    // convert characters to escaped version
    char[] buf = new char[charsLen + escapes * 8];
    int bufIndex = 0;
    for (int i = 0; i < charsLen; ++i)
    {
      char ch = chars[i];

      if (!isAscii(ch) || (ch == '\\' && i+1 < charsLen && chars[i+1] == 'u'))
      {
        int cp = ch; // codepoint
        // control characters and that backslash get java escapes, everything else xml character references
        boolean usePound = cp >= 0x20 && cp != '\\';
        if (usePound)
        {
          buf[bufIndex++] = '&';
          buf[bufIndex++] = '#';
          buf[bufIndex++] = 'x';
        }
        else
        {
          buf[bufIndex++] = '\\';
          buf[bufIndex++] = 'u';
        }
        buf[bufIndex++] = HEX_CHARS[(cp >> 12) & 0x0F];
        buf[bufIndex++] = HEX_CHARS[(cp >> 8) & 0x0F];
        buf[bufIndex++] = HEX_CHARS[(cp >> 4) & 0x0F];
        buf[bufIndex++] = HEX_CHARS[(cp >> 0) & 0x0F];
        if (usePound)
          buf[bufIndex++] = ';';
      }
      else if (ch == '<')
      {
        buf[bufIndex++] = '&';
        buf[bufIndex++] = 'l';
        buf[bufIndex++] = 't';
        buf[bufIndex++] = ';';
      }
      else if (ch == '>')
      {
        buf[bufIndex++] = '&';
        buf[bufIndex++] = 'g';
        buf[bufIndex++] = 't';
        buf[bufIndex++] = ';';
      }
      else if (ch == '&')
      {
        buf[bufIndex++] = '&';
        buf[bufIndex++] = 'a';
        buf[bufIndex++] = 'm';
        buf[bufIndex++] = 'p';
        buf[bufIndex++] = ';';
      }
      else if (ch == '\r')
      {
        try
        {
          if (!(chars[i-1] == '\n' || chars[i+1] == '\n'))
            buf[bufIndex++] = '\n';
        }
        catch (Exception e)
        {
        }
      }
      else
      {
        buf[bufIndex++] = ch;
      }
    }

    return new String(buf, 0, bufIndex);
  }

  /**
   * Return if the char is supported by formatStringForXml
   * or needs converted to java escapes.
   */
  public static boolean isAscii(char ch)
  {
    if (ch > 127)        return false;
    if (ch >= 32)        return true;
    if (ch == '\n')      return true; // newline
    if (ch == '\r')      return true; // carriage return
    if (ch == '\t')      return true; // tab
    return false;
  }

  public static String parseStringFromXml(String s)
  {
    StringBuffer buf = new StringBuffer(s.length());
    char c;
    char prev = 0;
    int len = s.length();
    boolean all = true;
    for (int i=0; i<len; ++i)
    {
      c = s.charAt(i);
      if (c == 'u' && prev == '\\')
      {
        buf.setLength(buf.length()-1);
        int a = hexDigit(s.charAt(++i));
        int a1 = hexDigit(s.charAt(++i));
        int a2 = hexDigit(s.charAt(++i));
        int a3 = hexDigit(s.charAt(++i));
        c = (char) ((a << 12) | (a1 << 8) | (a2 << 4) | (a3 << 0));
        all = false;
        buf.append(c);
        prev = 0;
        continue;
      }
      prev = c;
      buf.append(c);
    }
    if (all) return s;
    return buf.toString();
  }

//////////////////////////////////////////////////////////////////////////
// Enum
//////////////////////////////////////////////////////////////////////////

  public static String formatEnum(tridium.foundation.Enum e)
  {
    return e.tag;
  }

  public static tridium.foundation.Enum parseEnum(String s, tridium.foundation.Enum valueOf)
  {
    return valueOf.valueOfTag(s);
  }

  public static String formatEnumArray(tridium.foundation.Enum[] list)
  {
    StringBuffer buf = new StringBuffer(list.length * 20);
    for(int i=0; i<list.length; ++i)
    {
      if (i > 0)
        buf.append(',');
      buf.append(list[i].tag);
    }
    return buf.toString();
  }

  public static tridium.foundation.Enum[] parseEnumArray(String s, tridium.foundation.Enum valueOf)
  {
    Vector v = new Vector();
    java.util.StringTokenizer t = new java.util.StringTokenizer(s, ",");
    while(t.hasMoreTokens())
      v.addElement(parseEnum(t.nextToken().trim(), valueOf));
    tridium.foundation.Enum[] list = new tridium.foundation.Enum[v.size()];
    v.copyInto(list);
    return list;
  }

//////////////////////////////////////////////////////////////////////////
// Byte Array
//////////////////////////////////////////////////////////////////////////

  public static String formatByteArray(byte[] array)
  {
    char[] temp = new char[array.length*2];
    for(int i=0; i<array.length; ++i)
    {
      int b = array[i];
      int hi = (b&0xf0)>>4;
      int lo = (b&0xf);
      temp[(i<<1)+0] = (char)(hi < 10 ? '0'+hi : 'A'+ (hi-10));
      temp[(i<<1)+1] = (char)(lo < 10 ? '0'+lo : 'A'+ (lo-10));
    }
    return new String(temp);
  }

  public static byte[] parseByteArray(String str)
  {
    char[] chars = str.toCharArray();
    return parseByteArray(chars, 0, chars.length);
  }

  public static byte[] parseByteArray(char[] chars, int off, int len)
  {
    if (len%2 == 0)
    {
      try
      {
        char a, a1;
        byte[] bytes = new byte[len/2];
        for(int i=0; i<bytes.length; ++i)
        {
          a  = chars[(i<<1)+off+0];
          a1 = chars[(i<<1)+off+1];
          bytes[i] = (byte) ( (hexDigit(a) << 4) | hexDigit(a1) );
        }
        return bytes;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    throw new TextException(812, chars, off, len);
  }

//////////////////////////////////////////////////////////////////////////
// Int Array
//////////////////////////////////////////////////////////////////////////

  public static String formatIntArray(int[] array)
  {
    StringBuffer s = new StringBuffer(array.length*10);
    if (array.length > 0) s.append(array[0]);
    for(int i=1; i<array.length; ++i)
    {
      s.append(',').append(array[i]);
    }
    return s.toString();
  }

  public static int[] parseIntArray(String str)
  {
    char[] chars = str.toCharArray();
    return parseIntArray(chars, 0, chars.length);
  }

  public static int[] parseIntArray(char[] chars, int off, int len)
  {
    try
    {
      int[] temp = new int[(len/2)+1];
      int s = off;
      int count = 0;

      for (int i=off; i<off+len; ++i)
      {
        if (chars[i] == ',')
        {
          temp[count++] = parseInt(chars, s, i-s, 10);
          s = i+1;
        }
      }
      if (s < off+len)
        temp[count++] = parseInt(chars, s,  off+len-s, 10);

      int[] r = new int[count];
      System.arraycopy(temp, 0, r, 0, count);
      return r;
    }
    catch (Exception e)
    {
      throw new TextException(813, chars, off, len);
    }
  }

//////////////////////////////////////////////////////////////////////////
// Float Array
//////////////////////////////////////////////////////////////////////////

  public static String formatFloatArray(float[] array)
  {
    StringBuffer s = new StringBuffer(array.length*10);
    if (array.length > 0) s.append(array[0]);
    for(int i=1; i<array.length; ++i)
    {
      s.append(',').append(formatFloat(array[i]));
    }
    return s.toString();
  }

  public static float[] parseFloatArray(String str)
  {
    char[] chars = str.toCharArray();
    return parseFloatArray(chars, 0, chars.length);
  }

  public static float[] parseFloatArray(char[] chars, int off, int len)
  {
    try
    {
      float[] temp = new float[(len/2)+1];
      int s = off;
      int count = 0;

      for (int i=off; i<off+len; ++i)
      {
        if (chars[i] == ',')
        {
          temp[count++] = parseFloat(chars, s, i-s);
          s = i+1;
        }
      }
      if (s < off+len)
        temp[count++] = parseFloat(chars, s,  off+len-s);

      float[] r = new float[count];
      System.arraycopy(temp, 0, r, 0, count);
      return r;
    }
    catch (Exception e)
    {
      throw new TextException(813, chars, off, len);
    }
  }

//////////////////////////////////////////////////////////////////////////
// String Array
//////////////////////////////////////////////////////////////////////////

  public static String formatStringArray(String[] array)
  {
    StringBuffer s = new StringBuffer(array.length*50);
    for(int i=0; i<array.length; ++i)
    {
      String t = array[i];
      if (t.indexOf(',') >= 0)
        t = t.replace(',', '.');
      if (i>0) s.append(',');
      s.append(t);
    }
    return s.toString();
  }

  public static String formatStringArrayForXml(String[] array)
  {
    String[] temp = new String[array.length];
    for(int i=0; i<temp.length; ++i)
      temp[i] = formatStringForXml(array[i]);
    return formatStringArray(temp);
  }

  public static String[] parseStringArray(String s)
  {
    Vector list = new Vector();
    java.util.StringTokenizer t = new java.util.StringTokenizer(s, ",");
    while(t.hasMoreTokens())
      list.addElement(t.nextToken().trim());
    String[] array = new String[list.size()];
    list.copyInto(array);
    return array;
  }

//////////////////////////////////////////////////////////////////////////
// Date
//////////////////////////////////////////////////////////////////////////

  public static String formatDate(DsDate date)
  {
    StringBuffer s = new StringBuffer(16);
    formatDate(s, date);
    return s.toString();
  }

  public static void formatDate(StringBuffer s, DsDate date)
  {
    int year = date.getYear();
    int month = date.getMonthOfYear();
    int day = date.getDayOfMonth();

    if (year == 0xff) s.append("****");
    else s.append(formatInt(year));

    s.append('-');
    if (month == 0xff) s.append("**");
    else if (month < 9) s.append('0').append(formatInt(month+1));
    else s.append(formatInt(month+1));

    s.append('-');
    if (day == 0xff) s.append("**");
    else if (day < 10) s.append('0').append(formatInt(day));
    else s.append(formatInt(day));
  }

  public static DsDate parseDate(String str)
  {
    char[] chars = str.toCharArray();
    return parseDate(chars, 0, chars.length);
  }

  public static DsDate parseDate(char[] chars, int off, int len)
  {
    try
    {
      if (len < 10) throw new IllegalArgumentException();
      if (chars[4+off] != '-' || chars[7+off] != '-')
        throw new IllegalArgumentException();

      // year/month/day
      int year = 255;
      if (chars[0+off] != '*')
        year  = (digit(chars[0+off]) * 1000)
              + (digit(chars[1+off]) * 100)
              + (digit(chars[2+off]) * 10)
              + (digit(chars[3+off]));
      int month = 255;
      if (chars[5+off] != '*')
        month = (digit(chars[5+off]) * 10)
              + (digit(chars[6+off]) - 1);
      int day = 255;
      if (chars[8+off] != '*')
        day =   (digit(chars[8+off]) * 10)
              + (digit(chars[9+off]));

      // make date
      return new DsDate(year, month, day);
    }
    catch (Exception ex)
    {
      throw new TextException(809, chars, off, len);
    }
  }

//////////////////////////////////////////////////////////////////////////
// Time
//////////////////////////////////////////////////////////////////////////

  public static String formatTime(DsTime time)
  {
    StringBuffer s = new StringBuffer(24);
    formatTime(s, time);
    return s.toString();
  }

  public static void formatTime(StringBuffer s, DsTime time)
  {
    int hour = time.getHour();
    int minute = time.getMinute();
    int second = time.getSecond();
    int hundredth = time.getHundredth();

    if (hour == 255) s.append("**");
    else if (hour < 10) s.append('0').append(formatInt(hour));
    else s.append(formatInt(hour));

    s.append(':');
    if (minute == 255) s.append("**");
    else if (minute < 10) s.append('0').append(formatInt(minute));
    else s.append(formatInt(minute));

    if (second == 0 && hundredth == 0) return;
    s.append(':');
    if (second == 255) s.append("**");
    else if (second < 10) s.append('0').append(formatInt(second));
    else s.append(formatInt(second));

    if (hundredth == 0) return;
    s.append('.');
    if (hundredth == 255) s.append("**");
    else if (hundredth < 10) s.append('0').append(formatInt(hundredth));
    else s.append(formatInt(hundredth));
  }

  public static DsTime parseTime(String str)
  {
    char[] chars = str.toCharArray();
    return parseTime(chars, 0, chars.length, null);
  }

  public static DsTime parseTime(char[] chars, int off, int len)
  {
    return parseTime(chars, off, len, null);
  }

  public static DsTime parseTime(char[] chars, int off, int len, DsInteger end)
  {
    try
    {
      // hour/min/sec/hundredth
      if (len < 5 || chars[2+off] != ':')
        throw new IllegalArgumentException();
      int hour = 255;
      if (chars[0+off] != '*')
        hour   = (digit(chars[0+off]) * 10)
              + (digit(chars[1+off]));
      int min = 255;
      if (chars[3+off] != '*')
        min   = (digit(chars[3+off]) * 10)
              + (digit(chars[4+off]));

      int sec = 0;
      if (len == 5 || chars[5+off] == '-' || chars[5+off] == '+')
      {
        if (end != null) end.setInt(5+off);
        return new DsTime(hour, min, 0, 0);
      }
      if (len < 8 || chars[5+off] != ':')
        throw new IllegalArgumentException();
      if (chars[6+off] != '*')
        sec   = (digit(chars[6+off]) * 10)
              + (digit(chars[7+off]));

      int hunds = 0;
      if (len == 8 || chars[8+off] == '-' || chars[8+off] == '+')
      {
        if (end != null) end.setInt(8+off);
        return new DsTime(hour, min, sec, 0);
      }
      if (len < 11 || chars[8+off] != '.')
        throw new IllegalArgumentException();
      if (chars[9+off] != '*')
        hunds = (digit(chars[9+off]) * 10)
              + (digit(chars[10+off]));

      // make time
      if (end != null) end.setInt(11+off);
      return new DsTime(hour, min, sec, hunds);
    }
    catch (Exception ex)
    {
      throw new TextException(811, chars, off, len);
    }
  }

//////////////////////////////////////////////////////////////////////////
// DateTime
//////////////////////////////////////////////////////////////////////////

  public static String formatDateTime(DsDateTime datetime)
  {
    StringBuffer s = new StringBuffer(32);
    formatDateTime(s, datetime);
    return s.toString();
  }

  public static String formatDateTime(long time)
  {
    return formatDateTime(new DsDateTime(time));
  }

  public static void formatDateTime(StringBuffer s, DsDateTime dt)
  {
    formatDate(s, dt.getDate());
    s.append('T');
    formatTime(s, dt.getTime());

    int total  = dt.getTimeZoneOffset();
    int hour   = total / MILLIS_IN_HOUR;
    int min    = Math.abs((total % MILLIS_IN_HOUR) / MILLIS_IN_MIN);

    if (hour == 0) s.append("+0");
    else if(hour > 0) s.append("+").append(hour);
    else s.append(hour);

    if (min > 0) s.append(":").append(min);
  }

  public static DsDateTime parseDateTime(String str)
  {
    char[] chars = str.toCharArray();
    return parseDateTime(chars, 0, chars.length);
  }

  public static DsDateTime parseDateTime(char[] chars, int off, int len)
  {
    try
    {
      if (len < 16 || chars[10+off] != 'T')
        throw new IllegalArgumentException();

      DsInteger endOfTime = new DsInteger(-1);
      int end = off + len;
      DsDate date = parseDate(chars, off, 10);
      DsTime time = parseTime(chars, off+11, len-11, endOfTime);

      // handle missing time zone
      if (endOfTime.value < 0 || endOfTime.value >= end)
      {
        System.out.println("  WARNING: Missing timezone, assuming "+Sys.getTimeZone().getID()+
                          ": " + new String(chars, off, len));
        return new DsDateTime(date, time);
      }
      off = endOfTime.value;

      // timezone sign; zones ahead of UTC get their offset subtracted
      boolean neg;
      if (chars[off] == '+')
        neg = true;
      else if (chars[off] == '-')
        neg = false;
      else throw new IllegalArgumentException();

      // timezone hours
      int zoneHour, zoneMin=0;
      zoneHour = digit(chars[++off]);
      if (off+1 < end && chars[off+1] != ':')
        zoneHour = zoneHour*10 + digit(chars[++off]);

      // timezone min
      if (off+1 < end)
      {
        if (chars[off+1] != ':')
          throw new IllegalArgumentException();
        zoneMin = (10 * digit(chars[off+2])) + digit(chars[off+3]);
      }

      // assume in UTC time zone
      DsDateTime dt = new DsDateTime(date, time, Sys.getUTCTimeZone());

      // now determine millis offset
      int timeOff = (zoneHour * MILLIS_IN_HOUR) + (zoneMin * MILLIS_IN_MIN);
      if (neg) timeOff = -timeOff;

      // adjust the absolute millis to our actual zone
      dt.setTimeMillis(dt.getTimeMillis() + timeOff);
      return dt;
    }
    catch (Exception ex)
    {
      throw new TextException(810, chars, off, len);
    }
  }

//////////////////////////////////////////////////////////////////////////
// TimeStamp
//////////////////////////////////////////////////////////////////////////

  public static String formatTimeStamp()
  {
    return formatDateTime(DsDateTime.currentDateTime());
  }

//////////////////////////////////////////////////////////////////////////
// DateOrTime
//////////////////////////////////////////////////////////////////////////

  public static DataSpecies parseDateOrTime(String x)
  {
    x = x.trim();
    if (x.length() == 0) return null;

    // parse state: 30 = date, 60 = time, 32 = date and time
    int state = -1;
    int year = 255;
    int month = 255;
    int day = 255;
    int hour = 0;
    int minute = 0;
    int second = 0;
    int hundredth = 0;

    // setup tokenizer
    TextTokenizer tk = new TextTokenizer(810, x);

    // first argument
    int a = 255;
    if (!tk.matchAll("*")) a = tk.getInt();

    // check prefix
    int delimiter = tk.matchSingle("-:");
    if (delimiter == '-')
    {
      year = a;
      state = 30;
      if (year != 255 && year < 1000)
        throw new TextException(809, x);
    }
    else if (delimiter == ':')
    {
      hour = (a == 255) ? 255 : a;
      state = 60;
    }
    else
    {
      if (tk.isComplete())
        return new DsDate(a, month, day);
      throw new TextException(809, x);
    }

    // parse date
    if (state == 30)
    {
      // month
      if (!tk.matchAll("*"))
        month = tk.getInt() - 1;

      // day
      if (!tk.isComplete())
      {
        tk.match('-');
        if (!tk.matchAll("*"))
          day = tk.getInt();
      }

      // if we have a 'T' we have a date then parse time below
      if (!tk.isComplete())
      {
        tk.match('T');
        state = 32;

        if (!tk.matchAll("*"))
          hour = tk.getInt();
        else
          hour = 255;
        tk.match(':');
      }
    }

    // parse time
    if (state == 60 || state == 32)
    {
      // min
      if (!tk.matchAll("*"))
        minute = tk.getInt();
      else
        minute = 255;

      // second
      if (!tk.isComplete())
      {
        tk.match(':');
        if (!tk.matchAll("*"))
          second = tk.getInt();
        else
          second = 255;
      }

      // hundredth
      if (!tk.isComplete())
      {
        tk.match('.');
        if (!tk.matchAll("*"))
          hundredth = tk.getInt();
        else
          hundredth = 255;
      }
    }

    // return data species according to our state
    switch (state)
    {
      case 30:
        return new DsDate(year, month, day);
      case 60:
        return new DsTime(hour, minute, second, hundredth);
      case 32:
        return new DsDateTime(new DsDate(year, month, day), new DsTime(hour, minute, second, hundredth));
      default:
        throw new TextException(810, x);
    }
  }

//////////////////////////////////////////////////////////////////////////
// Validation and escaping
//////////////////////////////////////////////////////////////////////////

  public static void checkForValidName(String str, String allowed)
    throws IllegalNameException
  {
    char[] s = str.toCharArray();
    if (s.length < 1)
      throw new IllegalNameException(410);
    if (!Character.isLetter(s[0]))
      throw new IllegalNameException(413);
    for(int i = 0; i < s.length; ++i)
    {
      char c = s[i];
      if ((Character.isLetterOrDigit(c) && c < 127) || allowed.indexOf(c) >= 0)
        ;
      else if (c == ' ')
        throw new IllegalNameException(411);
      else
        throw new IllegalNameException(412, String.valueOf(c));
    }
  }

  public static String escapeXml(String text)
  {
    StringBuffer out = new StringBuffer();
    for(int i=0; i<text.length(); ++i)
    {
      char c = text.charAt(i);
      if (c == '<' || c == '>' || c == '&' || c > 127)
        out.append("&#x").append(Integer.toHexString(c)).append(';');
      else
        out.append(c);
    }
    return out.toString();
  }

  public static String escape(String s)
  {
    int len = s.length();
    if (len == 0) return s;

    char[] temp = null;
    int ti = 0;

    // check first character
    int cap = len * 6; // worst case
    char ch = s.charAt(0);
    if (ch >= 128 || (charMap[ch] & CM_START) == 0)
    {
      temp = new char[cap];
      ti = escape(ch, temp, ti);
    }

    // check rest of string
    for(int i=1; i<len; ++i)
    {
      ch = s.charAt(i);
      if (ch >= 128 || (charMap[ch] & CM_PART) == 0)
      {
        if (temp == null)
        {
          temp = new char[len * 6]; // worst case
          s.getChars(0, i, temp, 0);
          ti = i;
        }
        ti = escape(ch, temp, ti);
      }
      else
      {
        if (temp != null)
          temp[ti++] = ch;
      }
    }

    // if we don't have any escapes, return original
    if (temp == null) return s;

    // return escaped string
    return new String(temp, 0, ti);
  }

  public static String unescape(String s)
  {
    char[] temp = null;
    int ti = 0;

    int len = s.length();
    for(int i=0; i<len; ++i)
    {
      char ch = s.charAt(i);

      if (ch == '$')
      {
        // check for escape sequence
        if (temp == null)
        {
          temp = new char[len];
          s.getChars(0, i, temp, 0);
          ti = i;
        }

        ch = s.charAt(++i);
        if (ch != 'u')
        {
          // 2 digit hex
          int a = hexCharToInt(ch);
          int a1 = hexCharToInt(s.charAt(++i));
          temp[ti++] = (char) ((a << 4) | a1);
        }
        else
        {
          // 4 digit hex
          int a = hexCharToInt(s.charAt(++i));
          int a1 = hexCharToInt(s.charAt(++i));
          int a2 = hexCharToInt(s.charAt(++i));
          int a3 = hexCharToInt(s.charAt(++i));
          temp[ti++] = (char) ((a << 12) | (a1 << 8) | (a2 << 4) | (a3));
        }
      }
      else
      {
        // copy plain character
        if (temp != null)
          temp[ti++] = ch;
      }
    }

    // if we don't have any escapes, return original
    if (temp == null) return s;

    // return unescaped string
    return new String(temp, 0, ti);
  }

  private static final int escape(char ch, char[] temp, int ti)
  {
    String hex =  Integer.toHexString(ch);
    temp[ti++] = '$';
    if (ch < 16)
    {
      temp[ti++] = '0';
      temp[ti++] = hex.charAt(0);
    }
    else if (ch < 256)
    {
      temp[ti++] = hex.charAt(0);
      temp[ti++] = hex.charAt(1);
    }
    else if (ch <  4096)
    {
      temp[ti++] = 'u';
      temp[ti++] = '0';
      temp[ti++] = hex.charAt(0);
      temp[ti++] = hex.charAt(1);
      temp[ti++] = hex.charAt(2);
    }
    else
    {
      temp[ti++] = 'u';
      temp[ti++] = hex.charAt(0);
      temp[ti++] = hex.charAt(1);
      temp[ti++] = hex.charAt(2);
      temp[ti++] = hex.charAt(3);
    }
    return ti;
  }

  public static int hexCharToInt(char ch)
  {
    int n;

    // 0-9
    if ((n = (ch - '0')) >= 0 && n <= 9)
      return n;

    // A-F
    if ((n = (ch - 'A' + 10)) >= 10 && n <= 15)
      return n;

    // a-f
    if ((n = (ch - 'a' + 10)) >= 10 && n <= 15)
      return n;

    // unknown character
    throw new IllegalArgumentException("'"+ch+"'");
  }

  static boolean isStart(int ch)
  {
    return ch < CM_LENGTH && (charMap[ch] & CM_START) != 0;
  }

  static boolean isPart(int ch)
  {
    return ch < CM_LENGTH && (charMap[ch] & CM_PART) != 0;
  }

  private static final char[] HEX_CHARS = new char[] {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

  private static final int CM_LENGTH = 128;
  private static final int CM_START = 1;
  private static final int CM_PART = 2;
  private static final int CM_HEX = 4;
  private static byte[] charMap = new byte[CM_LENGTH];
  static
  {
    // a-z
    for (int i=97; i<='z'; ++i) charMap[i] = (byte)(CM_START | CM_PART);

    // A-Z
    for (int i=65; i<='Z'; ++i) charMap[i] = (byte)(CM_START | CM_PART);

    // 0-9
    for (int i=48; i<='9'; ++i) charMap[i] = (byte)(CM_PART | CM_HEX);

    // a-f
    for (int i=97; i<='f'; ++i) charMap[i] |= CM_HEX;

    // A-F
    for (int i=65; i<='F'; ++i) charMap[i] |= CM_HEX;

    // _
    charMap['_'] = CM_PART;
  }

  public static int MILLIS_IN_HOUR = 1000*60*60;
  public static int MILLIS_IN_MIN = 1000*60;

  public static void main(String[] v)
  {
    String s1 = "abc\u0001\uabcd\u1234";
    String s2 = formatStringForXml(s1);
    String s3 = parseStringFromXml(s2);

    System.out.println("s2: \""+s2+"\"");
    System.out.println("s1.length: "+s1.length());
    System.out.println("s3.length: "+s3.length());
    for(int i=0; i<s1.length(); ++i)
      System.out.println(Integer.toHexString(s1.charAt(i)) + " " + Integer.toHexString(s3.charAt(i)));
  }

}
