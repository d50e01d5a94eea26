/*
 * Periodically multicasts a discovery announcement built from the station node's settings, on a
 * thread of its own. start launches the loop; stop clears the flag and interrupts any sleep. Each
 * pass rereads the interval bounds, sends only when the station's enable flag is set, then sleeps
 * for a random time between the bounds.
 */
package tridium.foundation.prism;

import java.io.IOException;
import java.net.MulticastSocket;
import java.util.Random;

import tridium.foundation.Alert;
import tridium.foundation.Sys;
import tridium.foundation.node.Node;
import tridium.nre.Nre;

public class DiscoverySender implements Runnable, DiscoveryConst
{
  private MulticastSocket udp = new MulticastSocket(MULTICAST_PORT);
  private Thread thread;
  private boolean isAlive;
  private Random r = new Random(Nre.ticks());

  public void update() throws IOException
  {
  }

  public void start()
  {
    isAlive = true;
    thread = new Thread(this, "DiscoverySender");
    thread.start(); 
  }

  public void stop()
  {
    isAlive = false;
    thread.interrupt();
    thread = null;
  }

  public void run()
  {
    // The station's defaults, used until the station can be read.
    long minTime = 55000;
    long maxTime = 65000;
    while(isAlive)
    {
      try {
        minTime = ((Node)Sys.station()).getInt(36);
        maxTime = ((Node)Sys.station()).getInt(37);
        if (((Node)Sys.station()).getBoolean(35))
        {
          String myLabel = ((Node)Sys.station()).getName();
          String myDesc = ((Node)Sys.station()).getString(4);
          String myGroups = ((Node)Sys.station()).getString(33);

          DiscoveryAnnouncement da = 
            DiscoveryAnnouncement.newOutgoing(
              myLabel,
              ((Node)Sys.station()).getInt(10),
              myGroups,
              myDesc);
          udp.setTTL((byte)
              ((Node)Sys.station()).getInt(34));
          udp.send(da.packet);
        }
        // The sleep is spread uniformly between minTime and maxTime; with 55000 and 65000 and a
        // draw of 0.5 it is 60000 ms.
        Thread.sleep(minTime + (long)((maxTime - minTime) * r.nextFloat()));
      }
      catch(InterruptedException ie) {}
      catch(Exception e)
      {
        // On any other failure an alert is raised and the loop still waits a random interval, so
        // repeated errors do not spin.
        Sys.alert(new Alert(4, "DiscoverySender", "run", e));
        try {
          Thread.sleep(minTime + (long)((maxTime - minTime) * r.nextFloat()));
        }
        catch(InterruptedException ie) {}
      }
    }
  }

  public DiscoverySender() throws IOException
  {
  }
}
