/*
 * Converts between byte arrays and hex text, either packed or with a separator character between
 * bytes. Each decoder reads the layout written by the matching encoder.
 */
package tridium.util;

import java.io.CharArrayWriter;

/**
 * ByteStringUtil converts byte arrays to Strings, and back again.
 * Likewise, Strings of formatted byte data can be converted to byte
 * arrays.
 */
public class ByteStringUtil
{
  public static String byteArrayToString(byte[] bytes)
  {
    if (bytes == null)
    {
      return null;
    }

    CharArrayWriter contents = new CharArrayWriter();
    FormattedPrintWriter out = new FormattedPrintWriter(contents);

    // Uppercase, padded output at width 2 gives fixed-size fields, which the decoders rely on when
    // cutting the text.
    out.setDefaultUpperCase(true);
    out.setDefaultPadNumbers(true);
    out.reset();

    for (int i = 0; i < bytes.length; i++)
    {
      out.hex().setWidth(2).print(bytes[i]);
    }

    return contents.toString();
  }

  public static byte[] stringToByteArray(String chars)
  throws IllegalArgumentException
  {
    if (chars == null)
    {
      return null;
    }

    if ((chars.length() % 2) != 0)
    {
      throw new IllegalArgumentException("Invalid string length");
    }

    byte[] bytes = new byte[chars.length() / 2];

    for (int b = 0; b < bytes.length; b++)
    {
      // Each pair is parsed as base 16 and narrowed to a byte, so FF becomes 255 and then -1.
      bytes[b] = (byte)Integer.parseInt(chars.substring(b * 2, (b * 2) + 2), 16);
    }

    return bytes;
  }

  public static String byteArrayToString(byte[] bytes, char space)
  {
    if (bytes == null)
    {
      return null;
    }

    CharArrayWriter contents = new CharArrayWriter();
    FormattedPrintWriter out = new FormattedPrintWriter(contents);

    out.setDefaultUpperCase(true);
    out.setDefaultPadNumbers(true);
    out.reset();

    // The first byte has no separator in front of it; each later byte is preceded by one.
    out.hex().setWidth(2).print(bytes[0]);

    for (int i = 1; i < bytes.length; i++)
    {
      out.print(space);
      out.hex().setWidth(2).print(bytes[i]);
    }

    return contents.toString();
  }

  public static byte[] stringToByteArray(String chars, char space)
      throws IllegalArgumentException
  {
    // The text null also maps to a null array. n bytes take 3n-1 characters, so "0A:1B" has length
    // 5 and gives (5+1)/3 = 2 bytes. The separator positions are skipped, not checked.
    if ((chars == null) || chars.equals("null"))
    {
      return null;
    }

    if (((chars.length() + 1) % 3) != 0)
    {
      throw new IllegalArgumentException("Invalid string length");
    }

    byte[] bytes = new byte[(chars.length() + 1) / 3];
    bytes[0] = (byte)Integer.parseInt(chars.substring(0, 2), 16);

    for (int b = 1; b < bytes.length; b++)
    {
      bytes[b] = (byte)Integer.parseInt(chars.substring(b * 3, (b * 3) + 2), 16);
    }

    return bytes;
  }
}
