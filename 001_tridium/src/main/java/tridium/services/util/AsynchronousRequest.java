/*
 * One unit of work; AsynchronousRequestService calls execute on its own thread.
 */
package tridium.services.util;

public interface
AsynchronousRequest
{
  void execute();
}
