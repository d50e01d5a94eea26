// Stand-in for javax.comm (the serial port API), written from its caller (TCommSerialHelper).
package javax.comm;

public class PortInUseException extends Exception
{
  public PortInUseException(String msg) { super(msg); }
}
