// Stand-in for the platform layer (tridium.nre.net), written from its caller
// (THttpServletResponse): HTTP/1.1 chunked transfer coding over the connection's stream.
package tridium.nre.net;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffers up to maxChunkSize bytes and writes them as one chunk. close() ends the body but leaves
 * the underlying stream open (it is the keep-alive connection).
 */
public class ChunkedOutputStream extends OutputStream
{
  public ChunkedOutputStream(OutputStream out, int maxChunkSize)
  {
    this.out = out;
    this.buf = new byte[maxChunkSize];
  }

  public void write(int b)
    throws IOException
  {
    if (count == buf.length) writeChunk();
    buf[count++] = (byte)b;
  }

  public void write(byte[] b, int off, int len)
    throws IOException
  {
    while (len > 0)
    {
      if (count == buf.length) writeChunk();
      int n = Math.min(len, buf.length - count);
      System.arraycopy(b, off, buf, count, n);
      count += n;
      off += n;
      len -= n;
    }
  }

  /** Send the pending chunk and flush the connection. */
  public void flush()
    throws IOException
  {
    writeChunk();
    out.flush();
  }

  /** Send the pending chunk and the last (empty) chunk. */
  public void close()
    throws IOException
  {
    writeChunk();
    out.write(LAST_CHUNK);
    out.flush();
  }

  private void writeChunk()
    throws IOException
  {
    if (count == 0) return;
    out.write((Integer.toHexString(count) + "\r\n").getBytes("ISO-8859-1"));
    out.write(buf, 0, count);
    out.write(CRLF);
    count = 0;
  }

  private static final byte[] CRLF = { '\r', '\n' };
  private static final byte[] LAST_CHUNK = { '0', '\r', '\n', '\r', '\n' };

  private final OutputStream out;
  private final byte[] buf;
  private int count;
}
