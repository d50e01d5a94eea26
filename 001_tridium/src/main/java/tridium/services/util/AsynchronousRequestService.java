package tridium.services.util;

/**
 * This class is the base class for Services which need to do something
 * asynchronously over something more complex than a TEvent.
 * <p>
 * The purpose of the AsynchronousRequestService class is to define
 * the services that can generate work to be done by the service.
 * <p>
 * The task to be performed is defined by an implementation of
 * the AsynchronousRequest interface.
 */
public abstract class
AsynchronousRequestService
  extends QueueService
  implements Runnable
{
  //////////////////////////////////////////////////////////////////////////
  // Public
  //////////////////////////////////////////////////////////////////////////

  /**
   * Add an AsynchronousRequest to the pending queue.
   * Called from some thread other than the service's thread.
   */
  public void
  submitRequest(AsynchronousRequest req)
  {
    // Non-blocking; if the queue is full, the request is silently dropped (see
    // QueueService.writeQueue).
    writeQueue(req);
  }

  //////////////////////////////////////////////////////////////////////////
  // QueueService
  //////////////////////////////////////////////////////////////////////////

  protected void
  processMsg(Object msg)
  {
    // Every queued message must be an AsynchronousRequest, or this throws and the run loop raises
    // an alert.
    AsynchronousRequest req = (AsynchronousRequest)msg;
    req.execute();
  }

  protected abstract String getServiceName();

	public abstract int getServiceType();
}
