/*
 * Carries one time query result: the measured round trip and its half, the local and corrected
 * server times in Unix milliseconds, their difference (positive when the server is ahead), and the
 * raw reply bytes; dump prints them all.
 */
package tridium.services.timesync;

import java.util.Date;

import tridium.nre.util.HexDump;

public class
TimeReport
{
  public long roundTrip;
  public long oneWayTrip;

  public long myTime;
  public long serverTime;
  public long delta;

  public byte[] buf;

  public void
  dump()
  {
    System.out.println("TimeReport");
    System.out.println("  roundTrip:  " + roundTrip  + "ms");
    System.out.println("  oneWayTrip: " + oneWayTrip + "ms");
    System.out.println("  myTime:     " + new Date(myTime));
    System.out.println("  serverTime: " + new Date(serverTime));
    System.out.println("  delta:      " + delta  + "ms");

    if(buf != null)
    {
      System.out.print("  buf:      ");
      HexDump.dump(buf);
    }
  }
}
