// Stand-in for javax.comm (the serial port API), written from its caller (TCommSerialHelper): an
// open serial port on a device file. The line settings are kept; the device itself is not set up.
package javax.comm;

public class SerialPort extends CommPort
{
  SerialPort(String name)
  {
    this.name = name;
  }

  public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity)
    throws UnsupportedCommOperationException
  {
    this.baud = baud;
    this.dataBits = dataBits;
    this.stopBits = stopBits;
    this.parity = parity;
  }

  public void setFlowControlMode(int mode)
    throws UnsupportedCommOperationException
  {
    this.flowControl = mode;
  }

  public String toString()
  {
    return name + " " + baud + "," + dataBits + "," + parity + "," + stopBits + " flow " + flowControl;
  }

  private final String name;
  private int baud, dataBits, stopBits, parity, flowControl;
}
