// Stand-in for javax.comm (the serial port API), written from its caller (TCommSerialHelper): the
// base type of an opened port. Closing it gives the port back, so it can be opened again.
package javax.comm;

public abstract class CommPort
{
  public void close()
  {
    if (id != null) id.release();
    id = null;
  }

  CommPortIdentifier id;
}
