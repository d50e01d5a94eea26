// Stand-in for the platform layer (tridium.nre.drivers), written from its caller
// (TCommSerialHelper): the serial port registry. A port exists only if the system property
// nre.comm.ports names its device file (comma separated, e.g. "/dev/ttyS0,/dev/ttyUSB0").
package tridium.nre.drivers;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;

/**
 * TCommDriver lists the serial ports named by nre.comm.ports whose device files exist.
 */
public class TCommDriver
{
  public synchronized Enumeration getPortIdentifiers()
  {
    Vector v = new Vector();
    StringTokenizer st = new StringTokenizer(System.getProperty("nre.comm.ports", ""), ",");
    while (st.hasMoreTokens())
    {
      String name = st.nextToken().trim();
      if (!new File(name).exists()) continue;
      CommPortIdentifier id = (CommPortIdentifier)ports.get(name);
      if (id == null) ports.put(name, id = new CommPortIdentifier(name, CommPortIdentifier.PORT_SERIAL));
      v.addElement(id);
    }
    return v.elements();
  }

  public CommPortIdentifier getPortIdentifier(String name)
    throws NoSuchPortException
  {
    Enumeration e = getPortIdentifiers();
    while (e.hasMoreElements())
    {
      CommPortIdentifier id = (CommPortIdentifier)e.nextElement();
      if (id.getName().equals(name)) return id;
    }
    throw new NoSuchPortException("No serial port '" + name + "'");
  }

  // identifiers are kept so their owner survives between calls
  private final Hashtable ports = new Hashtable();
}
