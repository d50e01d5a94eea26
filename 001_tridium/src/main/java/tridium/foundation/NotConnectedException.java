package tridium.foundation;

/**
 * NotConnectedException is thrown if network connectivity is lost.
 *
 */
public class NotConnectedException
  extends RuntimeException
{
}
