// Stand-in for javax.comm (the serial port API), written from its caller (TCommSerialHelper): an
// open serial port on a device file. The device itself is not set up.
package javax.comm;

public class SerialPort extends CommPort
{
  /**
   * Ignored here; javax.comm applies these to the port.
   */
  public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity)
    throws UnsupportedCommOperationException
  {
  }

  public void setFlowControlMode(int mode)
    throws UnsupportedCommOperationException
  {
  }
}
