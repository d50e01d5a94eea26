// Stand-in for javax.comm (the serial port API), written from its caller (TCommSerialHelper).
package javax.comm;

public class NoSuchPortException extends Exception
{
  public NoSuchPortException(String msg) { super(msg); }
}
