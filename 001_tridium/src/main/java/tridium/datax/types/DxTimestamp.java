/*
 * Wraps a millisecond count, ordering it against another object's timestamp and rendering it as
 * text through one lazily built formatter shared across instances. Persistence writes and reads
 * that count as a single long.
 */
package tridium.datax.types;

import java.io.IOException;
import java.text.SimpleDateFormat;

import tridium.datax.DxObject;
import tridium.datax.DxTypeMismatchException;
import tridium.datax.io.DxInputStream;
import tridium.datax.io.DxOutputStream;

public final class DxTimestamp
  extends DxObject
{
  /* Comparison */

  public final int compareTo(DxObject obj) throws DxTypeMismatchException
  {
    long ts = obj.getTimestamp();
    if (ts == this.millis) return 0;
    // A later other timestamp gives -1; for example, this at 100 and the other at 200 returns -1.
    return ts > this.millis ? -1 : 1;
  }

  /* Internal Data */

  public final long getTimestamp() { return this.millis; }

  public final String getString()
  {
    // SimpleDateFormat keeps mutable state, so the class lock covers both creating and using the
    // shared instance.
    synchronized (DxTimestamp.class)
    {
      if (format == null)
      {
        format = new SimpleDateFormat("HH:mm:ss dd-MMM-yyyy zzz");
        // The default zone is captured only on the first call, so later changes to the default
        // zone are not picked up.
        format.setTimeZone(java.util.TimeZone.getDefault());
      }
      return format.format(new java.util.Date(millis));
    }
  }

  public final void setTimestamp(long millis) { this.millis = millis; }

  /* Persistence */

  public final void writeExternal(DxOutputStream out)
    throws IOException { out.writeLong(millis); }

  /**
   * Must read exactly the one long that writeExternal writes, in the same order.
   */
  public final void readExternal(DxInputStream in)
    throws IOException { millis = in.readLong(); }

//////////////////////////////////////////////////////////////////////////
// DxTimestamp
//////////////////////////////////////////////////////////////////////////

  public DxTimestamp()
  {
    super(10);
  }

  public DxTimestamp(long millis)
  {
    super(10);
    this.millis = millis;
  }

  public DxTimestamp(java.util.Date date)
  {
    super(10);
    this.millis = date.getTime();
  }


////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static SimpleDateFormat format;
  private long millis;
}
