// Stand-in for javax.comm (the serial port API), written from its caller (TCommSerialHelper).
package javax.comm;

public class UnsupportedCommOperationException extends Exception
{
  public UnsupportedCommOperationException(String msg) { super(msg); }
}
