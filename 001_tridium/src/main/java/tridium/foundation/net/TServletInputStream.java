/*
 * Reads a request body from a raw stream, either stopping at a content length or decoding HTTP
 * chunked transfer encoding. read() checks the length cap, then reads from the raw stream or from
 * chunkRead(). chunkRead() parses a hex size line, buffers that chunk and hands out its bytes one
 * at a time. A zero-size chunk ends the body, and the trailer headers after it are read into
 * entityHeaders.
 */
package tridium.foundation.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.servlet.ServletInputStream;

import tridium.nre.net.HttpUtil;

public class TServletInputStream extends ServletInputStream
{

   public int read() 
      throws IOException
   {
      if (finiteLength) 
      {
      	// Once maxBytes bytes have been counted, end of stream is reported without reading the raw
      	// stream again.
      	if (bytesRead == maxBytes) 
      	{
      		return -1;
      	}
      }

		int ret;
      if (!chunked) ret = in.read();
      else ret = chunkRead();
				
		if (finiteLength)
			bytesRead++;
			
		return ret;
   }
   
   protected int chunkRead() throws IOException
   {
		// chunk is null between chunks, so a new size line is parsed here; "1a" gives 26 bytes,
		// and a line that is not plain hex makes parseInt throw NumberFormatException.
		if (chunk == null)
		{
			StringBuffer b = new StringBuffer(8);
			int c = in.read();
			while (c != -1 && c != '\r')
			{
				b.append((char)c);
				c = in.read();
			}
			match(c, '\r');
			c = in.read();
			match(c, '\n');
			
			int len = Integer.parseInt(b.toString(), 16);
			if (len < 0)
			{
				throw new IOException("Invalid chunk size: " + b + ".");
			}
			chunkOffset = 0;
			if (len == 0)
			{
				// The empty array marks the end of the body, so later calls return -1 at the
				// offset check without reading again.
				chunk = new byte[0];
				readFooter();
				return -1;
			}
			else
			{
				// buffer only as much as actually arrives
				byte[] tmp = new byte[Math.min(len, 8192)];
				ByteArrayOutputStream buf = new ByteArrayOutputStream(tmp.length);
				int tot = 0;
				int ret;
				do
				{
					// Reads never go past len, so bytes after the chunk stay in the raw stream; if
					// the stream ends early, the CRLF check below gets -1 and throws.
					ret = in.read(tmp, 0, Math.min(tmp.length, len - tot));
					if (ret != -1)
					{
						buf.write(tmp, 0, ret);
						tot += ret;
					}
				}
				while (ret != -1 && tot < len);
				chunk = buf.toByteArray();
				
				// from the spec, a CRLF must end the chunk
				c = in.read();
				match(c, '\r');
				c = in.read();
				match(c, '\n');
			}
		}
		
		// see if we're done with the chunk first...
		if (chunkOffset == chunk.length) return -1;
				
		// lop off the sign bit
		int ret = 0xFF & chunk[chunkOffset++];
			
		// After the last byte of a non-empty chunk, chunk is cleared so the next call parses the
		// next size line.
		if (chunk.length != 0 && chunkOffset == chunk.length) 
			chunk = null;
			
		return ret;
   }
   
   protected void readFooter() throws IOException
   {
   	entityHeaders = HttpUtil.readHeaderFields(in);
   }
 		

	protected void match(int take, int expect) throws IOException
	{
		if (take != expect)
		{
			throw new IOException("Expecting " + expect + " but got " + take + ".");
		}
	}
		   
	private final String charToString(int c)
	{
		if (c == '\r') return "\\n";
		if (c == '\n') return "\\r";
		return "" + (char)c;
	}
			
	/**
	 * Creates a stream that reads at most contentLength bytes;
	 * a negative length means no limit.
	 */
	public TServletInputStream(InputStream in, int contentLength)
	{
		super();
		this.in = in;
		this.maxBytes = contentLength;
		this.finiteLength = contentLength >= 0;
		this.chunked = false;		
	}
	
	/**
	 * Creates a stream without a length limit, optionally decoding
	 * chunked transfer encoding.
	 */
	public TServletInputStream(InputStream in, boolean chunked)
	{
		super();
		this.in = in;
		this.chunked = chunked;
		this.finiteLength = false; 
	}	

	private InputStream in;
	private boolean finiteLength;
	private boolean chunked;
	private int maxBytes;
	private int bytesRead;
	private byte[] chunk;
	private int chunkOffset;
	private Hashtable entityHeaders;

} // TServletInputStream
