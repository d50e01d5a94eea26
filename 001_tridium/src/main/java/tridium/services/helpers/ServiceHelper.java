/*
 * Lifecycle contract: the document's helpers expect init, start, stop, then cleanup.
 */
package tridium.services.helpers;

public
interface ServiceHelper
{
  void init();
  void start();
  void stop();
  void cleanup();
}
