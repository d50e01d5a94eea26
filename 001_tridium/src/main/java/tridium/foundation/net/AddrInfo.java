package tridium.foundation.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A host and port pair.
 */
public class AddrInfo
{

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

private String host;
private int    port;

//////////////////////////////////////////////////////////////////////////
// Public Methods
//////////////////////////////////////////////////////////////////////////

/**
 * Return the host.
 *
 * @return the host
 */
public String getHost() { return host; }

/**
 * Return the port.
 *
 * @return the port
 */
public int getPort() { return port; }

/**
 * Compare ports, then host names, then resolved host addresses.
 *
 * @param addr the address to compare with
 *
 * @return true if both denote the same address
 */
public boolean equals(AddrInfo addr) throws UnknownHostException
{
  // Ports are compared first, so a mismatch returns without any name lookup.
  if (port != addr.port) return false;

  // Host names are compared ignoring case before any lookup is tried.
  if (host.equalsIgnoreCase(addr.host)) return true;

  // This resolves both names and may block on a DNS lookup. It throws UnknownHostException if
  // either name does not resolve.
  if (InetAddress.getByName(host).equals(InetAddress.getByName(addr.host)))
    return true;
  return false;
}


//////////////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////////////

/**
 * Parse "host[:port]", defaulting to port 80.
 *
 * @param addr the address string
 */
public AddrInfo(String addr) { this(addr,80); }

/**
 * Parse "host[:port]".
 *
 * @param addr the address string
 * @param defPort port used when none is given
 */
public AddrInfo(String addr, int defPort)
{
  // The string is split at the first colon. "plant:8080" gives host "plant" and port 8080, and
  // "plant" gives defPort. "plant:" or a non-numeric port throws NumberFormatException.
  int i = addr.indexOf(':');
  if (i != -1)
  {
    host = addr.substring(0,i);
    port = Integer.parseInt(addr.substring(i + 1));
  }
  else
  {
    host = addr;
    port = defPort;
  }
}

}
