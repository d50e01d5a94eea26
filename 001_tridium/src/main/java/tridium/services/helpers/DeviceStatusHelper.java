/*
 * Periodically pings registered foreign devices on a dedicated thread and raises change-of-state
 * alarms when a device goes down or comes back up. Its settings and statistics live as properties
 * of the host node, starting at propOffset. initProps declares these properties, and the getters
 * and setters read and write them by index. The lifecycle order is init, start, stop, cleanup. add
 * and remove change the shared node array under the object's lock. pingDownDevices lets another
 * thread interrupt the loop so the next pass pings only devices marked down.
 */
package tridium.services.helpers;

import tridium.foundation.Alert;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.enum_.EventStateEnum;
import tridium.foundation.enum_.EventTypeEnum;
import tridium.foundation.node.ForeignDeviceNode;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeConst;
import tridium.foundation.node.NodeInfo;
import tridium.notification.datax.DxAlarmAckSetRow;
import tridium.notification.util.EventSource;
import tridium.notification.util.EventSourceHelper;
import tridium.notification.util.FixedEventBuffer;
import tridium.nre.Nre;

public abstract
class DeviceStatusHelper implements Runnable, ServiceHelper, NodeConst
{
  /**
   * Milliseconds to sleep after pinging each node, per the facets set in initProps. The default is
   * 1000 and the minimum is 500.
   */
  public int getPingDelay() { return host.getInt(propOffset + DEVICE_STATUS_PING_DELAY); }
  public boolean isDisplayDots() { return host.getBoolean(propOffset + DEVICE_STATUS_DISPLAY_DOTS); }
  public boolean isDisabled() { return host.getBoolean(propOffset + DEVICE_STATUS_DISABLED); }

  public void setDisabled(boolean boolVal) { host.setBoolean(propOffset + DEVICE_STATUS_DISABLED, boolVal, host.getHandle()); }
  public void setStartTime(String stringVal) { host.setString(propOffset + DEVICE_STATUS_START_TIME, stringVal, host.getHandle()); }
  public void setAverageExecuteTime(float floatVal) { host.setFloat(propOffset + DEVICE_STATUS_AVERAGE_EXECUTE_TIME, floatVal, host.getHandle()); }

  public void setTotalExecuteTime(int intVal) { host.setInt(propOffset + DEVICE_STATUS_TOTAL_EXECUTE_TIME, intVal, host.getHandle()); }
  public void setExecuteCycles(int intVal) { host.setInt(propOffset + DEVICE_STATUS_EXECUTE_CYCLES, intVal, host.getHandle()); }
  public void setObjectCount(int intVal) { host.setInt(propOffset + DEVICE_STATUS_OBJECT_COUNT, intVal, host.getHandle()); }

////////////////////////////////////////////////////////////////
// DeviceStatusHelper
////////////////////////////////////////////////////////////////

  public abstract String getName();
  protected abstract char dotChar();

////////////////////////////////////////////////////////////////
// ServiceHelper
////////////////////////////////////////////////////////////////

  public final void init()
  {
    // Starts with 20 slots. add grows the array in steps of 20.
    nodes = new ForeignDeviceNode[20];
    helper = new EventSourceHelper(host, propOffset + DEVICE_STATUS_NOTIFICATION_CLASS, new FixedEventBuffer(20), EventTypeEnum.CHANGE_OF_STATE);
    // The host must implement EventSource, or the cast throws ClassCastException.
    EventSourceHelper.notification().registerEventSource((EventSource)host);
  }

  public final void start()
  {
    timeToDie = false;
    myThread = new Thread(this, getName());
    myThread.start();
  }

  public final void stop()
  {
    timeToDie = true;
    // start() must have run first, since myThread is only assigned there.
    myThread.interrupt();
    System.out.println("Device status thread interrupted");
  }

  public final void cleanup()
  {
    nodes = null;
    EventSourceHelper.notification().unregisterEventSource((EventSource)host);
  }

////////////////////////////////////////////////////////////////
// Node registration
////////////////////////////////////////////////////////////////

  public synchronized void add(ForeignDeviceNode node)
  {
    // The count rises on every call, so a node added twice takes two slots and counts twice.
    objectCount++;
    // Reuses the first empty slot, including holes left by remove().
    for(int i = 0; i < nodes.length; i++)
      if (nodes[i] == null) 
      { 
        nodes[i] = node; 
        return; 
      }

    // no free slot, grow the array
    ForeignDeviceNode[] larger = new ForeignDeviceNode[nodes.length + 20];
    System.arraycopy(nodes, 0, larger, 0, nodes.length);
    // The new node takes the first new index. For example, with 20 slots full, the 21st node goes
    // to index 20 of a 40-slot array.
    larger[nodes.length] = node;
    nodes = larger;
  }

  public synchronized void remove(ForeignDeviceNode node)
  {
    // Matches by identity and clears only the first match.
    for(int i = 0; i < nodes.length; i++)
      if (nodes[i] == node) 
      { 
        objectCount--;
        nodes[i] = null; 
        return; 
      }
    // The count is left unchanged when the node is absent.
    throw new IllegalArgumentException("Node not in engine: " + node);
  }

//////////////////////////////////////////////////////////
// Thread
//////////////////////////////////////////////////////////

  public void run()
  {
    // run/profiling stats
    int executeCycles = 0;
    int totalExecuteTime = 0;
    float averageExecuteTime = 0;
    float averageInterval = 0;
    int overruns = 0;
    int lateStarts = 0;

    // time tracking
    long bedtime = Long.MAX_VALUE;
    long lastUpdate = Nre.ticks();
    long lastStart = 0;
    int totalInterval = 0;

    // remember when we started ..
    setStartTime(DsDateTime.currentDateTime().toString());

    while(!timeToDie)
    {
      try
      {
        int pingDelay = getPingDelay();
        // While disabled, the loop only sleeps for the ping delay and rereads the settings, so
        // re-enabling takes effect within one delay.
        if (isDisabled())
        {
          Thread.sleep(pingDelay);
          continue;
        }

        long startTicks = Nre.ticks();
        pingNodes(pingDelay);

        if (timeToDie) 
          break;

        // Update statistics ..
        long nowTicks = Nre.ticks();
        executeCycles++;

        // update some execute cycle times -- now we know how long
        // it took us to do a complete cycle
        totalExecuteTime += (int)((nowTicks - startTicks) / 1000);
        averageExecuteTime = (float)((double)totalExecuteTime / executeCycles);
        // The running statistics are written to the host at most once per 5000 ticks, while the
        // object count is written on every pass.
        if (nowTicks  - lastUpdate > 5000)
        {
          lastUpdate = nowTicks;
          setAverageExecuteTime(averageExecuteTime);
          setTotalExecuteTime(totalExecuteTime);
          setExecuteCycles(executeCycles);
        }
        setObjectCount(objectCount);
      }
      catch(Exception e)
      {
        if (timeToDie)
            break;
        Sys.alert(new Alert(4, this, "DeviceStatusHelper error", e));
      }
    }
  }

////////////////////////////////////////////////////////////////
// Execute helpers
////////////////////////////////////////////////////////////////

  public final void pingNodes(int delay)
    throws InterruptedException
  {
    // Prints one dot character per pass when display is enabled.
    if (isDisplayDots())
      System.out.print(dotChar());

    boolean hadNode = false;
    try
    {
      // In a normal pass, every non-null node is pinged and followed by a sleep of delay. With n
      // nodes, a pass therefore lasts about n times delay. In a down-device pass, only nodes
      // already marked down are pinged, with no sleep between them.
      for(int i = 0; i < nodes.length; i++)
        if (nodes[i] != null)
        {
          hadNode = true;
          if (pingDownDevices)
          {
            if (nodes[i].isDown())
              pingNode(nodes[i]);
          }
          else
          {
            pingNode(nodes[i]);
            Thread.sleep(delay);
          }
        }
      // Sleeping when the array holds no nodes keeps the loop from spinning.
      if (!hadNode) 
        Thread.sleep(delay);
    }
    catch(InterruptedException e)
    {
      // Rethrowing lets run() see timeToDie and leave its loop.
      if (timeToDie)
          throw e;
      // interrupted by pingDownDevices(): keep the flag for the next pass
      return;
    }
    // Reached only after a full, uninterrupted pass, so a down-device request stays pending until
    // one pass completes.
    pingDownDevices = false;
  }

  protected synchronized void pingNode(ForeignDeviceNode n)
  {
    // The status is read before pinging so that only transitions are reported.
    boolean oldDown = n.isDown();
    try
    {

      // A false ping result counts as down.
      boolean newDown = !n.ping();
      // generate event only if status changed
      if (oldDown != newDown)
      {
        n.changeStatus(newDown);
        generateDeviceStatusAlarm(n,newDown);
      }
    }
    catch(Throwable exc)
    {
      // Any Throwable from ping, changeStatus or the alarm is alerted per node, so one failing
      // device does not stop the pass.
      Sys.alert(new Alert(4, this, "DeviceStatusHelper error: " + n, exc));
    }
  }

  public void pingDownDevices()
  {
    System.out.println("Pinging down devices...");
    // This clears the disabled property so that the paused loop starts pinging again.
    setDisabled(false); // if device status was disabled (paused), we start pinging again.
    pingDownDevices = true;
    // The interrupt cuts short the current sleep in pingNodes, which returns without clearing the
    // flag. The next pass then pings only the down devices.
    myThread.interrupt();
  }

  protected void generateDeviceStatusAlarm(ForeignDeviceNode n, boolean down)
  {
    StringBuffer msgTextBuf = new StringBuffer(128);
    EventStateEnum fromState;
    EventStateEnum toState;
    // Going down maps NORMAL to FAULT with the text "Device down"; coming up maps FAULT to NORMAL
    // with the text "Device up".
    if(down)
    {
      msgTextBuf.append("Device down");
      fromState = EventStateEnum.NORMAL;
      toState = EventStateEnum.FAULT;
    }
    else
    {
      msgTextBuf.append("Device up");
      fromState = EventStateEnum.FAULT;
      toState = EventStateEnum.NORMAL;
    }

    // issue proxy event -- the destination is unknown
    helper.issueProxyEvent( (Node)n,
                            EventTypeEnum.CHANGE_OF_STATE,
                            fromState,
                            toState,
                            msgTextBuf.toString(),
                            new DsStatusFlags(),
                            null, null ); // unknown destination.
  }

////////////////////////////////////////////////////////////////
// Event production
////////////////////////////////////////////////////////////////
  public boolean acknowledgeAlarm(DxAlarmAckSetRow ack, boolean autoForwardAck)
  {
    // Both methods delegate to the event source helper created in init, so they need init to have
    // run.
    return helper.acknowledgeAlarm(ack,autoForwardAck);
  }

  public void sendUndeliveredEvents()
  {
    helper.sendUndeliveredEvents();
  }


////////////////////////////////////////////////////////////////
// Class methods
////////////////////////////////////////////////////////////////
  public static int getPropCount() { return DEVICE_STATUS_NOTIFICATION_CLASS+1; }

  /**
   * Declares the nine properties at index plus each offset constant. index must equal the
   * propOffset later passed to the constructor so the getters and setters address the same slots.
   */
  public static void initProps(NodeInfo info, int index, int status) 
  {
    // The ping delay defaults to 1000 ms and has a minimum of 500 ms.
    info.add( index +DEVICE_STATUS_PING_DELAY, "deviceStatusPingDelay", 5, status | 4, 4,
              new DsInteger(1000))
        .addFacets().setMin(500F).setFixedEngUnits(EngUnitsEnum.MILLISECONDS);

    info.add( index +DEVICE_STATUS_AVERAGE_EXECUTE_TIME, "deviceStatusAverageExecuteTime", 7, status | 0, 10,
              new DsFloat())
        .addFacets().setFixedEngUnits(EngUnitsEnum.SECONDS);

    info.add( index +DEVICE_STATUS_TOTAL_EXECUTE_TIME, "deviceStatusTotalExecuteTime", 5, status | 0, 10,
              new DsInteger())
        .addFacets().setFixedEngUnits(EngUnitsEnum.SECONDS);

    info.add( index +DEVICE_STATUS_EXECUTE_CYCLES, "deviceStatusExecuteCycles", 5, status | 0, 10,
              new DsInteger());

    info.add( index +DEVICE_STATUS_OBJECT_COUNT, "deviceStatusObjectCount", 5, status | 0, 10,
              new DsInteger());

    info.add( index +DEVICE_STATUS_START_TIME, "deviceStatusStartTime", 9, status | 0, 10,
              new DsString());

    info.add( index +DEVICE_STATUS_DISPLAY_DOTS, "deviceStatusDisplayDots", 1, status | 4, 4,
              new DsBoolean());

    info.add( index +DEVICE_STATUS_DISABLED, "deviceStatusDisabled", 1, status | 4, 0x104,
              new DsBoolean());

    info.add( index +DEVICE_STATUS_NOTIFICATION_CLASS, "notificationClass", 5, status | 5, 4,
              new DsInteger());
  }

////////////////////////////////////////////////////////////////
// Definitions
////////////////////////////////////////////////////////////////

  public static final int DEVICE_STATUS_PING_DELAY = 0;
  public static final int DEVICE_STATUS_AVERAGE_EXECUTE_TIME = 1;
  public static final int DEVICE_STATUS_TOTAL_EXECUTE_TIME = 2;
  public static final int DEVICE_STATUS_EXECUTE_CYCLES = 3;
  public static final int DEVICE_STATUS_OBJECT_COUNT = 4;
  public static final int DEVICE_STATUS_START_TIME = 5;
  public static final int DEVICE_STATUS_DISPLAY_DOTS = 6;
  public static final int DEVICE_STATUS_DISABLED = 7;
  public static final int DEVICE_STATUS_NOTIFICATION_CLASS = 8;


  /**
   * Highest offset used. getPropCount returns one more, which is 9.
   */
  public static final int LAST_INDEX = DEVICE_STATUS_NOTIFICATION_CLASS;

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private ForeignDeviceNode[] nodes;
  /**
   * The number of registered nodes. It is written to the host's object count property each loop
   * pass.
   */
  private int objectCount;
  /**
   * Set by stop(). The loop checks it after each pass and inside its exception handling.
   */
  private boolean timeToDie;

  /**
   * Set by pingDownDevices() on another thread and cleared by pingNodes after a complete pass.
   */
  private boolean pingDownDevices = false;

  private Thread myThread;

  private int propOffset; // offset into actual node where these props begin
  private Node host;

  /**
   * Created in init, it issues the device alarms and handles acknowledgements and undelivered
   * events.
   */
  protected EventSourceHelper helper;

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public DeviceStatusHelper(Node node, int propOffset)
  {
    this.host = node;
    this.propOffset = propOffset;
  }
}
