/*
 * Runs a background thread that repeatedly walks a growable table of registered foreign devices.
 * It pings each one with a configurable pause between them and calls changeStatus whenever a
 * device's up or down state flips. Each pass publishes the registered count, and timing statistics
 * are published at most every 5 seconds. A ping-down-devices command interrupts the thread, so the
 * next pass pings only devices currently down, with no pauses. Subclasses supply the thread name,
 * progress character and service type.
 */
package tridium.services;

import java.util.Vector;

import tridium.foundation.Alert;
import tridium.foundation.Service;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.node.ForeignDeviceNode;
import tridium.foundation.node.NodeInfo;

/**
 * This class polls devices periodically for failure manifests.
 * When a device's status changes the node is notified.
 *
 */
public abstract class DeviceStatusService
    extends Service
    implements Runnable
{
  protected abstract char dotChar();

  abstract public String getThreadName();
  
  final public void initService()
  {
    // initService must run before add or remove, since both index into this table. Empty slots are
    // null.
    nodes = new ForeignDeviceNode[20];
  }

  final public void startService()
  {
    timeToDie = false;
    myThread = new Thread(this, getThreadName());
    myThread.start();
  }

  final public void stopService()
  {
    // Only a flag is set here, so the thread exits after finishing its current pass.
    timeToDie = true;
  }

  final public void cleanupService()
  {
    nodes = null;
  }
  
  public synchronized void add(ForeignDeviceNode node)
  {
    // The count rises before a slot is found. The same node added twice takes two slots and counts
    // twice.
    objectCount++;
    for(int i=0; i<nodes.length; i++)
      if (nodes[i] == null)
      {
        nodes[i] = node;
        return;
      }

    // make new array
    ForeignDeviceNode[] big = new ForeignDeviceNode[nodes.length + 20];
    System.arraycopy(nodes, 0, big, 0, nodes.length);
    big[nodes.length] = node;
    nodes = big;
  }
  
  public synchronized void remove(ForeignDeviceNode node)
  {
    for(int i=0; i<nodes.length; ++i)
    {
      if (nodes[i] == node)
      {
        // Only the first slot holding this node is cleared, and the count drops only when a match
        // is found.
        --objectCount;
        nodes[i] = null;
        return;
      }
    }

    throw new IllegalArgumentException("Node not in engine: " + node);
  }
  
//////////////////////////////////////////////////////////////////
// Engine
//////////////////////////////////////////////////////////////////

  public void run()
  {
    int cycles = 0;
    int ellapsed = 0;  
    float averageTime = 0f;
    float totalAverageTime = 0f;
    int totalEllapsedTime = 0;
    int totalCycles = 0;
    long lastSubmit = Long.MAX_VALUE;
    long cur = System.currentTimeMillis();
    long last = 0;
    int objectCount = 0;

    // The start time is recorded once per thread start, as a string.
    setString(START_TIME, DsDateTime.currentDateTime().toString(), getHandle());
      
    while(!timeToDie)
    {
      try
      {
        int pingDelay = getInt(PING_DELAY);
              
        // While disabled, the thread only sleeps one ping delay per loop. No nodes are pinged and
        // no statistics change.
        if (getBoolean(DISABLED))
        {
          Thread.sleep(pingDelay);
          continue;
        }
                  
        long t1 = System.currentTimeMillis();
        pingNodes(pingDelay);
        long t2 = System.currentTimeMillis();
        cycles++;
        ellapsed += (t2 - t1);

        // The average is total ping-pass time over passes. For example, three passes totaling 1500
        // ms give 500.0.
        averageTime = (float)((double)ellapsed / (double)cycles);

        // publish the timing statistics at most every 5 seconds
        if (t2 - cur > 5000)
        {
          // cur begins at thread start, so the first publish happens only after more than 5
          // seconds of running.
          cur = t2;
          setFloat(AVERAGE_EXECUTE_TIME, averageTime , getHandle());
          setInt(TOTAL_EXECUTE_TIME, ellapsed, getHandle());
          setInt(EXECUTE_CYCLES, cycles, getHandle());
        }
        // The published count comes from the field kept by add and remove.
        setInt(OBJECT_COUNT, this.objectCount, getHandle());
      }
      catch(Exception e)
      {
        // Errors are raised as alerts and the loop keeps running.
        Sys.alert(new Alert(4, this, "DeviceStatusService error", e));
      }
    }
  }

  public final void pingNodes(int pingDelay)
  {
    // If enabled, one character is printed per pass as a visible heartbeat.
    if (getBoolean(DISPLAY_DOTS)) System.out.print(dotChar());
    
    boolean foundNodesToPing = false;
    
    try
    {
      for(int i=0; i<nodes.length; i++)
      {
        if (nodes[i] != null)
        {
          foundNodesToPing = true;
          
          // In down-device mode, every up node is skipped and no delay is applied, so the pass
          // finishes quickly.
          if (pingDownDevices == true)
          {
            if (nodes[i].isDown() == true) 
              pingNode(nodes[i]);
            continue;
          }
          
          pingNode(nodes[i]);
          // In normal mode, the thread pauses one ping delay after each node, so a full pass takes
          // at least the node count times the delay.
          Thread.sleep(pingDelay);
        }
      }
      
      // An empty table still sleeps one delay, so the outer loop does not spin.
      if (foundNodesToPing == false) Thread.sleep(pingDelay);
    }
    catch(InterruptedException e)
    {
      // An interrupt ends the pass early and skips the reset below. A pending down-device request
      // therefore stays set for the next pass.
      return;
    }
    
    // Down-device mode lasts for exactly one completed pass.
    pingDownDevices = false;
  }
  
  protected void pingNode(ForeignDeviceNode node)
  {
    // The state is captured before ping, because ping itself may change isDown.
    boolean wasDown = node.isDown();  // before isDown value
    try
    {
      boolean isDown = !node.ping();    // node.ping can cause isDown to change
      
      if (wasDown != isDown) node.changeStatus(isDown);  // changed...
    }
    catch(Throwable e)
    {
      // Any failure from this node is raised as an alert, and the pass moves on to the next node.
      Sys.alert(new Alert(4, this, "DeviceStatusService error: " + node, e));
    }
  }
  
  /**
   * Adds the ping down devices command.
   */
  protected void getCommands(Vector cmds)
  {
    super.getCommands(cmds);

    addCmd(cmds, CMD_ID_PING_DOWN_DEVICES, "pingDownDevices", 0);
  }

  /**
   * Do commands
   */
  protected boolean doCommand(NodeCommandEvent e)
  {
    switch(e.getCommandId())
    {
      case CMD_ID_PING_DOWN_DEVICES:
        System.out.println("Pinging down devices...");
        // The service is re-enabled so the interrupted thread actually runs a pinging pass.
        setBoolean(DISABLED, false, e.getWho());
        pingDownDevices = true;
        // This wakes the thread from its sleep, so the down-only pass starts without waiting out
        // the delay.
        myThread.interrupt();
        return true;

      default:
        return super.doCommand(e);
    }
  }

  
  public void dump()
  {
    super.dump();
  }

  /**
   * @return nodeInfo
   */
  public NodeInfo getStaticInfo() { return nodeInfo; }

  public abstract int getServiceType();

  public static final int FIRST_INDEX = 5;

  public static final int PING_DELAY = FIRST_INDEX + 0;

  public static final int AVERAGE_EXECUTE_TIME = FIRST_INDEX + 1;

  public static final int TOTAL_EXECUTE_TIME = FIRST_INDEX + 2;

  public static final int EXECUTE_CYCLES = FIRST_INDEX + 3;

  public static final int OBJECT_COUNT = FIRST_INDEX + 4;

  public static final int START_TIME = FIRST_INDEX + 5;

  public static final int DISPLAY_DOTS = FIRST_INDEX + 6;

  public static final int DISABLED = FIRST_INDEX + 7;
  
  public static final int LAST_INDEX  = FIRST_INDEX + 7;

  public static final int CMD_ID_FIRST = 51;

  public static final int CMD_ID_PING_DOWN_DEVICES = CMD_ID_FIRST + 0;
  public static final int CMD_ID_LAST  = CMD_ID_FIRST + 0;

  /**
   * @exclude
   */
  protected static final NodeInfo nodeInfo =
    new NodeInfo(Service.nodeInfo, LAST_INDEX);

//------------------------------------------------------------------------
// Fields
//------------------------------------------------------------------------

  private boolean timeToDie;
  private Thread myThread;
  private ForeignDeviceNode[] nodes;
  /**
   * This count is kept separately from the table size, which includes null slots.
   */
  private int objectCount;
  private boolean pingDownDevices = false;
  
  static
  {
    nodeInfo.add(PING_DELAY, "pingDelay", 5, 4, 4,
      new DsInteger(1000)).addFacets().setFixedEngUnits(EngUnitsEnum.MILLISECONDS);
    
    nodeInfo.add(AVERAGE_EXECUTE_TIME, "averageExecuteTime", 7, 0, 10, new DsFloat()).addFacets()
    .setFixedEngUnits(EngUnitsEnum.MILLISECONDS);
    
    nodeInfo.add(TOTAL_EXECUTE_TIME, "totalExecuteTime", 5, 0, 10, 
      new DsInteger()).addFacets().setFixedEngUnits(EngUnitsEnum.MILLISECONDS);
          
    nodeInfo.add(EXECUTE_CYCLES, "executionCycles", 5, 0, 10, 
      new DsInteger());

    nodeInfo.add(OBJECT_COUNT, "objectCount", 5, 0, 10, 
      new DsInteger());

    nodeInfo.add(START_TIME, "startTime", 9, 0, 10, new DsString());

    nodeInfo.add(DISPLAY_DOTS, "displayDots", 1, 4, 
      4, new DsBoolean());
    
    nodeInfo.add(DISABLED, "disabled", 1, 4, 260, new DsBoolean());
    
  }
 
}
