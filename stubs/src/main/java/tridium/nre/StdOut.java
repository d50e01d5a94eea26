// Stand-in for the platform layer (tridium.nre), written from its caller (DebugServlet's stdout and
// stderr pages): a console stream that also keeps the last bytes written to it.
package tridium.nre;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * StdOut copies everything to the original console stream and keeps the last 64 KB.
 */
public class StdOut extends PrintStream
{
  public StdOut(PrintStream console)
  {
    this(new Ring(console));
  }

  private StdOut(Ring ring)
  {
    super(ring, true);
    this.ring = ring;
  }

  /** A copy of the kept bytes, oldest first. */
  public byte[] getBuffer()
  {
    return ring.copy();
  }

  private final Ring ring;

////////////////////////////////////////////////////////////////
// Ring
////////////////////////////////////////////////////////////////

  static class Ring extends OutputStream
  {
    Ring(OutputStream out) { this.out = out; }

    public synchronized void write(int b) throws IOException
    {
      out.write(b);
      buf[pos++] = (byte)b;
      if (pos == buf.length) { pos = 0; full = true; }
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException
    {
      out.write(b, off, len);
      for (int i = 0; i < len; ++i)
      {
        buf[pos++] = b[off + i];
        if (pos == buf.length) { pos = 0; full = true; }
      }
    }

    public void flush() throws IOException { out.flush(); }

    synchronized byte[] copy()
    {
      if (!full) return java.util.Arrays.copyOf(buf, pos);
      byte[] r = new byte[buf.length];
      System.arraycopy(buf, pos, r, 0, buf.length - pos);
      System.arraycopy(buf, 0, r, buf.length - pos, pos);
      return r;
    }

    private final OutputStream out;
    private final byte[] buf = new byte[64 * 1024];
    private int pos;
    private boolean full;
  }
}
