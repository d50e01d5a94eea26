// Stand-in for the platform layer (tridium.nre.net), written from its callers: the socket manager
// throws it when asked for a protocol it cannot serve ("ssl" without a key store).
package tridium.nre.net;

import java.io.IOException;

public class UnsupportedProtocolException extends IOException
{
  public UnsupportedProtocolException(String msg)
  {
    super(msg);
  }
}
