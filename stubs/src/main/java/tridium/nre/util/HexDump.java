// Stand-in for the platform layer (tridium.nre.util), written from its callers: debug hex dumps,
// 16 bytes a line with the offset in front and the printable characters behind.
package tridium.nre.util;

import java.io.PrintWriter;

/**
 * HexDump prints byte buffers in hex.
 */
public class HexDump
{
  /** Dump the whole buffer to System.out. */
  public static void dump(byte[] buf)
  {
    dump(new PrintWriter(System.out), buf, buf.length);
  }

  /** Dump the first len bytes of buf to out. */
  public static void dump(PrintWriter out, byte[] buf, int len)
  {
    for (int off = 0; off < len; off += 16)
    {
      StringBuffer line = new StringBuffer(String.format("%04x: ", off));
      StringBuffer text = new StringBuffer();
      for (int i = off; i < off + 16; ++i)
      {
        if (i < len)
        {
          int b = buf[i] & 0xFF;
          line.append(String.format("%02x ", b));
          text.append((b >= 0x20 && b < 0x7F) ? (char)b : '.');
        }
        else line.append("   ");
      }
      out.println(line.append(' ').append(text));
    }
    out.flush();
  }
}
