// Stand-in for the platform layer (tridium.nre.util), written from its callers: standard Base64
// with '=' padding and no line breaks (HTTP Basic credentials, the "ducat" cookie, URL values).
package tridium.nre.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64Encoder encodes and decodes Base64 text; strings travel as ISO-8859-1 bytes.
 */
public class Base64Encoder
{
  public static String encode(byte[] bytes)
  {
    return Base64.getEncoder().encodeToString(bytes);
  }

  public static String encode(String s)
  {
    return encode(s.getBytes(StandardCharsets.ISO_8859_1));
  }

  /** Decode, skipping characters outside the alphabet (as MIME readers do). */
  public static byte[] decode(String s)
  {
    return Base64.getMimeDecoder().decode(s);
  }

  public static String decodeToString(String s)
  {
    return new String(decode(s), StandardCharsets.ISO_8859_1);
  }
}
