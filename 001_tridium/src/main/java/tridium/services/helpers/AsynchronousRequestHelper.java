/*
 * Runs submitted requests one at a time on the inherited queue thread by calling each request's
 * execute method.
 */
package tridium.services.helpers;

import tridium.services.util.AsynchronousRequest;

public
abstract class AsynchronousRequestHelper
  extends MessageQueueHelper
  implements Runnable
{
  protected abstract String getName(); // used for the queue and thread names

  public void submitRequest(AsynchronousRequest request)
  {
    writeQueue(request);
  }

  protected void processMsg(Object msg)
  {
    ((AsynchronousRequest)msg).execute();
  }
}
