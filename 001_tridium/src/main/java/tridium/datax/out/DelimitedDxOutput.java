/*
 * Writes each row as one line of element texts, joined by the delimiter passed to the constructor.
 * Timestamps are formatted by TextUtil.formatDateTime. A tag found for a boolean or integer
 * element becomes an extra field right after its value, so such rows have more fields than the set
 * has columns.
 */
package tridium.datax.out;

import java.io.OutputStream;
import java.io.PrintWriter;

import tridium.datax.DxException;
import tridium.datax.DxObject;
import tridium.foundation.util.TextUtil;

/**
 * DelimitedDxOutput simplies writing a DxSet in a simple delimited-
 * based format.  The timestamp column is output as a string using the
 * formatDateTime() routine.
 *
 */
public abstract class DelimitedDxOutput
  extends AbstractDxOutput
{
  public void startSet(OutputStream out)
  {
    // The PrintWriter buffers, so nothing reaches the stream until endSet flushes.
    out_ = new PrintWriter(out);
  }

  public void endSet()
  {
    // The writer is only flushed, never closed, so the caller keeps ownership of the stream.
    out_.flush();
    out_ = null;
  }

  public void startRow()
  {
    // Resetting this per row keeps the first field of each line free of a leading delimiter.
    first_ = true;
  }

  public void endRow()
  {
    // Every row ends with a bare line feed.
    out_.print("\n");
  }

  public void writeElement(int index, DxObject element, String tags)
    throws DxException
  {
    writeElement(element.toString());
    if (tags != null)
      writeElement(tags);
  }

  public void writeTimestamp(int index, DxObject element)
    throws DxException
  {
    String val = TextUtil.formatDateTime(element.getTimestamp());
    writeElement(val);
  }

  /**
   * Field text is printed unquoted, so a value containing the delimiter or a newline is not
   * escaped.
   */
  public void writeElement(String val)
  {
    if (first_)
      first_ = false;
    else
      out_.print(delimit_);
    out_.print(val);
  }

  public abstract String getFileExtension();

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public DelimitedDxOutput(String delimiter)
  {
    this.delimit_ = delimiter;
  }
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private String delimit_;
  private boolean first_;
  private PrintWriter out_;
}
