/*
 * Lets any OutputStream serve as a ServletOutputStream by passing every write and flush straight
 * to it with no buffering; close is inherited and does not reach the wrapped stream.
 */
package tridium.foundation.net;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

public class TServletOutputStream extends ServletOutputStream
{

   public void write(int b) 
      throws IOException
   {
      out.write(b);
   }

   public void write(byte b[], int off, int len)
     throws IOException
   {
      out.write(b, off, len);
   }

   public void write(byte b[]) 
      throws IOException
   {
      out.write(b, 0, b.length);
   }

   public void flush()
      throws IOException
   {
      out.flush();
   }

   public TServletOutputStream(OutputStream out) { this.out = out; }
   
   private OutputStream out;

} // TServletOutputStream
