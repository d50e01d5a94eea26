package tridium.datax.out;

import java.io.IOException;
import java.io.OutputStream;

import tridium.datax.DxException;
import tridium.datax.DxSet;

/**
 * DxOutput is used to write a DxSet to file in various formats.
 *
 */
public interface DxOutput
{

  /**
   * Get the recommended file extension to use to save the content 
   * directly written directly MimeType of this DxOutput.
   */
  public abstract String getFileExtension();
  
  /**
   * Write the specified set or rows to the output stream specified.
   * Sets may be subparts of another DxSet.
   */
  public abstract void write(OutputStream out, DxSet set)
    throws IOException, DxException;
}
