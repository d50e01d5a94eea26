/*
 * Worker service that archives records on its own thread, so several nodes can share one writer.
 * initService creates the queue and registers the service with LogService, startService starts the
 * loop, and stopService unregisters it and clears the loop flag. Callers hand DxSet records to
 * enqueue; the thread dequeues them one at a time and passes each to the abstract process method.
 * Each outcome is stamped into the success or failure properties.
 */
package tridium.log;

import tridium.datax.DxSet;
import tridium.foundation.Service;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.dataspecies.DsTimestamp;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.util.Queue;
import tridium.services.LogService;

/**
* This class is an asynchronous implementation of a
* log archive dispatch.  This service allows multiple
* nodes to share a single thread for doing the archival
* writing.
*
*/
public abstract class LogArchiveHandlerServiceNode
	extends Service
	implements Runnable
{			
	/**
	 * Property numbers continue after Service's table, from 5 to 8, so FIRST_INDEX and
	 * QUEUE_BACKLOG share the value 5.
	 */
	public static final int QUEUE_BACKLOG = 5;
	public static final int LAST_SUCCESS_TIMESTAMP = 6;
	public static final int LAST_FAILURE_TIMESTAMP = 7;
	public static final int LAST_FAILURE_REASON = 8;
	public static final int LAST_INDEX = 8;
	
	////////////////////////////////////////////////////////////////
	// ServiceNode
	////////////////////////////////////////////////////////////////

	public void initService()
	{
		// The queue must exist before startService, since run dequeues from it straight away.
		queue = new Queue("ArchiveHandler", 100);
		((LogService)Sys.service(3)).register(this);
	}
	
	public void startService()
	{
		isAlive = true;
		// A new thread is built on each start, and it runs this object's run loop.
		thread = new Thread(this, "LogArchiveHandler");
		thread.start();
	}
	
	public void stopService()
	{
		((LogService)Sys.service(3)).unregister(this);
		// Clearing isAlive ends the loop after its current pass, and the thread is also sent an
		// interrupt.
		isAlive = false;
		thread.interrupt();
		thread = null;
		queue = null;
	}
	
	/**
	* Enqueue the archive record to be archived.
	*/
	public void enqueue(DxSet archiveRecord)
	{
		// Failures are printed rather than thrown, so a caller cannot tell that a record was
		// dropped.
		try
		{
			queue.enqueue(archiveRecord);
		}
		catch (Exception e)
		{
			System.out.println("ERROR: LogArchiveHandlerService: " + e);
		}
	}
	
	/**
	 * Runs on the handler thread, one record per pass. A thrown exception is written to the
	 * failure properties, and the loop goes on to the next record.
	 */
	protected abstract void process(DxSet archiveRecord) throws Exception;
		
	public void run()
	{
		// Exceptions from dequeue or process are caught here, so one bad record cannot end the
		// loop; only isAlive can.
		while (isAlive == true)
		{
			try
			{
				DxSet archiveRecord = (DxSet)queue.dequeue();
				process(archiveRecord);
				set(LAST_SUCCESS_TIMESTAMP, new DsTimestamp(System.currentTimeMillis()), getHandle());
			}
			catch (Exception e)
			{
				set(LAST_FAILURE_TIMESTAMP, new DsTimestamp(System.currentTimeMillis()), getHandle());
				set(LAST_FAILURE_REASON, new DsString(e.toString()), getHandle());
			}
		}
	}
	
	////////////////////////////////////////////////////////////////
	// private
	////////////////////////////////////////////////////////////////
	
	private Queue queue;
	private boolean	isAlive;
	private Thread thread;

	////////////////////////////////////////////////////////////////
	// Property meta data
	////////////////////////////////////////////////////////////////
	public final static int FIRST_INDEX = 5;
	
	/**
	 * Extends Service's table up to LAST_INDEX 8, and the static block fills each slot from 5 to
	 * 8.
	 */
	protected static final NodeInfo nodeInfo = new NodeInfo(Service.nodeInfo, LAST_INDEX);
		
	static
	{
		nodeInfo.add(QUEUE_BACKLOG, "queueBacklog",			5, 0, 10, new DsInteger(0));
		nodeInfo.add(LAST_SUCCESS_TIMESTAMP, "lastSuccessTimestamp",	62, 0, 10, new DsTimestamp());
		nodeInfo.add(LAST_FAILURE_TIMESTAMP, "lastFailureTimestamp",	62, 0, 10, new DsTimestamp());
		// The failure reason starts as "-" until the first caught exception replaces it with that
		// exception's text.
		nodeInfo.add(LAST_FAILURE_REASON, "lastFailureReason",		9, 0, 10, new DsString("-"));
	}
	
	@Override
	public abstract int getServiceType();
		
	@Override
	public NodeInfo getStaticInfo() { return nodeInfo; }
}
