// Stand-in for javax.comm (the serial port API), written from its caller (TCommSerialHelper), which
// catches it; the stand-in port never throws it.
package javax.comm;

public class UnsupportedCommOperationException extends Exception
{
}
