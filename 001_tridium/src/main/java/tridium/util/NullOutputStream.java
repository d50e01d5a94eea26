package tridium.util;

import java.io.OutputStream;

/**
 * An OutputStream that discards everything written to it, e.g. System.out under /nostdout.
 */
public class NullOutputStream extends OutputStream
{

  public void write(int b)
  {
  }

}
