/*
 * Services one named action and returns the response set; POST passes a null exchange.
 */
package tridium.datax.net;

import tridium.datax.DxSet;

public interface DxHandler
{
  DxSet handleAction(DxExchange exchange,
                     String action, DxSet request)
    throws Exception;
}
