// Stand-in for javax.comm (the serial port API), written from its caller (TCommSerialHelper): the
// base type of an opened port.
package javax.comm;

public abstract class CommPort
{
}
