/*
 * Time protocol port, retry count, 1900-to-1970 offset in seconds and receive timeout.
 */
package tridium.services.timesync;

public interface
TimeSyncConst
{
  int    TIME_PROTOCOL_PORT     = 37;
  int    FETCH_RETRY_COUNT      = 5;
  long   EPOCH_DELTA            = 2208988800L;  // seconds from 1900 to 1970

  int    DATAGRAM_SOCKET_TIMEOUT = 250;  // ms
}
