package tridium.foundation.net;

/**
 * Told by the DatagramServer when a station answers a keep-alive ping.
 */
public interface KeepAliveListener
{

/**
 * A keep-alive response arrived.
 *
 * @param stationName the station identifier carried in the response
 */
public void stationAlive(String stationName);

}
