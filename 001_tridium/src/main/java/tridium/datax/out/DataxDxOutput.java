/*
 * Writes a DxSet in the DataX binary form by wrapping the stream with DxIOUtil and letting the set
 * serialize itself.
 */
package tridium.datax.out;

import java.io.IOException;
import java.io.OutputStream;

import tridium.datax.DxException;
import tridium.datax.DxSet;
import tridium.datax.io.DxIOUtil;
import tridium.datax.io.DxOutputStream;

/**
 * DataxOutput outputs the DataX native binary format.
 *
 */
public class DataxDxOutput
  implements DxOutput
{
  public String getFileExtension()
  {
    return "dx";
  }

  public void write(OutputStream out, DxSet set)
    throws IOException, DxException
  {
    DxOutputStream dout = DxIOUtil.createOutput(out);
    set.writeExternal(dout);
    // Flushing pushes buffered bytes through to the caller's stream, which stays open.
    dout.flush();
  }
}
