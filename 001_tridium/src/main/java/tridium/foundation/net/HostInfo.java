package tridium.foundation.net;

/**
 * The name, address and port of the remote end of a connection.
 */
public class HostInfo
{

//////////////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////////////

/**
 * @param name host name (the address when names are not resolved)
 * @param address dotted IP address
 * @param port remote port (not kept: nothing reads it)
 */
public HostInfo(String name, String address, int port)
{
  this.name    = name;
  this.address = address;
}

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

public String name;
/**
 * Both fields are public, and this class sets them only in the constructor.
 */
public String address;

}
