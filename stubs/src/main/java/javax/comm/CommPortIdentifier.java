// Stand-in for javax.comm (the serial port API), written from its caller (TCommSerialHelper): a
// port's name, type and current owner. Opening it hands the port to one owner.
package javax.comm;

public class CommPortIdentifier
{
  public static final int PORT_SERIAL = 1;

  public CommPortIdentifier(String name, int type)
  {
    this.name = name;
    this.type = type;
  }

  public String getName() { return name; }

  public int getPortType() { return type; }

  public synchronized boolean isCurrentlyOwned() { return owner != null; }

  public synchronized String getCurrentOwner() { return owner; }

  /** Gives the port to appName; throws PortInUseException if it has an owner. */
  public synchronized CommPort open(String appName, int timeout)
    throws PortInUseException
  {
    // The timeout is ignored: an owned port throws at once, where javax.comm waits up to that many
    // ms for a release.
    if (owner != null) throw new PortInUseException("'" + name + "' is owned by " + owner);
    owner = appName;
    SerialPort port = new SerialPort();
    port.id = this;
    return port;
  }

  synchronized void release() { owner = null; }

  private final String name;
  private final int type;
  private String owner;
}
