/*
 * Drives a set of executable nodes from a dedicated thread, calling each one in slot order once
 * per cycle and sleeping out the rest of cycleTime. initService allocates the slot array, and
 * startService launches run on a thread named by getThreadName. stopService sets timeToDie so the
 * loop ends at its next check, and cleanupService then drops the array. add and remove fill and
 * clear slots under the object's lock while the loop reads them. Timing counters are kept in local
 * variables and copied to node properties every five seconds, and the resetStatistics command sets
 * a flag that the loop consumes at that point.
 */
package tridium.services;

import java.io.PrintStream;
import java.util.Vector;

import tridium.foundation.Alert;
import tridium.foundation.ExecutableEngine;
import tridium.foundation.Service;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.node.ExecutableNode;
import tridium.foundation.node.NodeInfo;

public abstract class SimpleEngineService
  extends Service
  implements Runnable, ExecutableEngine
{
//////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////
  public static final int
    FIRST_INDEX = 5,
    CYCLE_TIME = FIRST_INDEX,
    AVERAGE_EXECUTE_TIME = FIRST_INDEX + 1,
    TOTAL_EXECUTE_TIME = FIRST_INDEX + 2,
    EXECUTE_CYCLES = FIRST_INDEX + 3,
    OVERRUNS = FIRST_INDEX + 4,
    OBJECT_COUNT = FIRST_INDEX + 5,
    START_TIME = FIRST_INDEX + 6,
    DISPLAY_DOTS = FIRST_INDEX + 7,
    AVERAGE_INTERCYCLE_DELAY = FIRST_INDEX + 8,
    LATE_STARTS = FIRST_INDEX + 9,
    LAST_INDEX = LATE_STARTS,
  // commands
    CMD_ID_FIRST = 51,
    CMD_ID_RESET_STATISTICS = CMD_ID_FIRST,
    CMD_ID_LAST = CMD_ID_FIRST;
  // static NodeInfo
  protected static final NodeInfo nodeInfo = new NodeInfo(Service.nodeInfo, LAST_INDEX);
//////////////////////////////////////////////////
// Internal attributes
//////////////////////////////////////////////////
  protected ExecutableNode[] nodes;
  /**
   * Counts nodes added and not yet removed. It can differ from the occupied slots, because add
   * counts every call, duplicates included.
   */
  protected int objectCount;
  protected boolean timeToDie;
  /**
   * delta and bedtime record the length of the last sleep and when it began; only dump reads them.
   */
  protected long delta;
  protected long bedtime;
  /**
   * Set by the resetStatistics command and cleared by isResetStatistics, both under
   * resetStatisticsLock, so a request from another thread is read and cleared as one step.
   */
  private boolean resetStatistics;
  private Object resetStatisticsLock = new Object();
  static
  {
    nodeInfo.add(CYCLE_TIME, "cycleTime", 5, 4, 4, new DsInteger(500)).
      addFacets().setFixedEngUnits(EngUnitsEnum.MILLISECONDS);
    nodeInfo.add(AVERAGE_EXECUTE_TIME, "averageExecuteTime", 7, 0, 10, new DsFloat()).
      addFacets().setFixedEngUnits(EngUnitsEnum.MILLISECONDS);
    nodeInfo.add(TOTAL_EXECUTE_TIME, "totalExecuteTime", 5, 0, 10, new DsInteger()).
      addFacets().setFixedEngUnits(EngUnitsEnum.MILLISECONDS);
    nodeInfo.add(EXECUTE_CYCLES, "executionCycles", 5, 0, 10, new DsInteger());
    nodeInfo.add(OVERRUNS, "overruns", 5, 0, 10, new DsInteger());
    nodeInfo.add(OBJECT_COUNT, "objectCount", 5, 0, 10, new DsInteger());
    nodeInfo.add(START_TIME, "startTime", 9, 0, 10, new DsString());
    nodeInfo.add(DISPLAY_DOTS, "displayDots", 1, 4, 4, new DsBoolean());
    nodeInfo.add(AVERAGE_INTERCYCLE_DELAY, "averageInterCycleDelay", 7, 0, 10, new DsFloat()).
      addFacets().setFixedEngUnits(EngUnitsEnum.MILLISECONDS);
    nodeInfo.add(LATE_STARTS, "lateStarts", 5, 0, 10, new DsInteger());
  }
  public abstract String getThreadName();
  protected abstract char dotChar();
  public final void initService()
  {
    // Starts with 20 empty slots, and add grows the array as needed.
    nodes = new ExecutableNode[20];
  }
  public final void startService()
  {
    // Cleared before each new thread starts, so a stopped service can be started again.
    timeToDie = false;
    Thread t = new Thread(this, getThreadName());
    t.start();
  }
  public final void stopService()  { timeToDie = true; }
  public final void cleanupService()  { nodes = null; }
  /**
   * Places the node in the first free slot, reusing slots freed by remove. When every slot is full
   * the array grows by 20, so the 21st node lands in slot 20 of a 40-slot array.
   */
  public synchronized void add(ExecutableNode n)
  {
    objectCount++;
    for (int i = 0; i < nodes.length; i++)
    {
      if (nodes[i] == null)
      {
        nodes[i] = n;
        return;
      }
    }
    ExecutableNode[] newNodes = new ExecutableNode[20 + nodes.length];
    System.arraycopy(nodes, 0, newNodes, 0, nodes.length);
    newNodes[nodes.length] = n;
    nodes = newNodes;
  }
  /**
   * Matches by identity and clears only the first matching slot. When the node is absent it throws
   * IllegalArgumentException and leaves objectCount unchanged.
   */
  public synchronized void remove(ExecutableNode n)
  {
    for (int i = 0; i < nodes.length; i++)
    {
      if (nodes[i] == n)
      {
        objectCount--;
        nodes[i] = null;
        return;
      }
    }
    throw new IllegalArgumentException("Node not in engine: " + n);
  }
  /**
   * Unlike the subclass, runs every node back to back and counts any finish past the planned end
   * as an overrun.
   */
  public void run()
  {
    int executeCycles = 0;
    int totalExecuteTime = 0;
    float averageExecuteTime = 0;
    float averageIntercycleDelay = 0;
    int overruns = 0;
    int lateStarts = 0;
    long safeNextCycle = Long.MAX_VALUE;
    long lastStatisticsTime = System.currentTimeMillis();
    long lastCycleStart = 0;
    int totalIntercycleDelay = 0;
    setString(START_TIME, DsDateTime.currentDateTime().toString(), getHandle());
    while (!timeToDie)
    {
      try
      {
        final int cycleTime = getInt(CYCLE_TIME);
        long cycleStart = System.currentTimeMillis();
        long nextCycle = cycleStart + cycleTime;
        // The first cycle can't count as late, since safeNextCycle starts at Long.MAX_VALUE; after
        // that, a start more than 10 ms past the planned time counts.
        if (cycleStart > safeNextCycle + 10)
          lateStarts++;
        // The total time between starts is divided by the cycles finished so far: starts at 1000,
        // 1520 and 2010 ms give 1010 / 2 = 505 ms. Skipping this while lastCycleStart is 0 avoids
        // dividing by zero after a reset.
        if (lastCycleStart != 0)
        {
          totalIntercycleDelay += (int)(cycleStart - lastCycleStart);
          averageIntercycleDelay = (float)((double)totalIntercycleDelay / executeCycles);
        }
        safeNextCycle = nextCycle;
        lastCycleStart = cycleStart;
        executeNodes();
        long cycleEnd = System.currentTimeMillis();
        executeCycles++;
        totalExecuteTime += (int)(cycleEnd - cycleStart);
        averageExecuteTime = (float)((double)totalExecuteTime / executeCycles);
        // Properties are written at most every five seconds. A reset requested meanwhile is
        // applied here, before publishing, so the zeroed values appear at once; overruns are not
        // reset.
        if (cycleEnd - lastStatisticsTime > 5000)
        {
          lastStatisticsTime = cycleEnd;
          if (isResetStatistics())
          {
            averageExecuteTime = 0;
            totalExecuteTime = 0;
            executeCycles = 0;
            averageIntercycleDelay = 0;
            totalIntercycleDelay = 0;
            lastCycleStart = 0;
            lateStarts = 0;
          }
          setFloat(AVERAGE_EXECUTE_TIME, averageExecuteTime, getHandle());
          setInt(TOTAL_EXECUTE_TIME, totalExecuteTime, getHandle());
          setInt(EXECUTE_CYCLES, executeCycles, getHandle());
          setFloat(AVERAGE_INTERCYCLE_DELAY, averageIntercycleDelay, getHandle());
          setInt(LATE_STARTS, lateStarts, getHandle());
        }
        // A pass that ends past its planned end counts as an overrun, and the next cycle starts at
        // once. Otherwise the thread sleeps the remainder, which is 0 when the pass ends exactly
        // on time.
        if (cycleEnd > nextCycle)
        {
          overruns++;
          setInt(OVERRUNS, overruns, getHandle());
        }
        else
        {
          delta = nextCycle - cycleEnd;
          bedtime = System.currentTimeMillis();
          Thread.sleep(delta);
        }
        setInt(OBJECT_COUNT, objectCount, getHandle());
      }
      catch (Exception e)
      {
        // Any failure in a pass, including an interrupted sleep, is reported, and the loop carries
        // on with the next cycle.
        Sys.alert(new Alert(4, this, "Engine error", e));
      }
    }
  }
  public final void executeNodes()
  {
    // When displayDots is set, prints dotChar once per cycle to standard output as a mark; empty
    // slots are skipped below.
    if (getBoolean(DISPLAY_DOTS))
      System.out.print(dotChar());
    for (int i = 0; i < nodes.length; i++)
    {
      if (nodes[i] != null)
        executeNode(nodes[i]);
    }
  }
  protected void executeNode(ExecutableNode n)
  {
    // Catching Throwable lets one failing node be reported without stopping the other nodes or the
    // engine thread.
    try
    {
      n.execute();
    }
    catch (Throwable e)
    {
      Sys.alert(new Alert(4, this, "Engine error: " + n, e));
    }
  }
  /**
   * Tests and clears the flag under the lock, so each reset request is reported exactly once.
   */
  protected boolean isResetStatistics()
  {
    boolean ret = false;
    synchronized (resetStatisticsLock)
    {
      if (resetStatistics)
      {
        resetStatistics = false;
        ret = true;
      }
    }
    return ret;
  }
  protected void getCommands(Vector commands)
  {
    super.getCommands(commands);
    // Adds resetStatistics to the commands offered by the base class.
    addCmd(commands, CMD_ID_RESET_STATISTICS, "resetStatistics", 0);
  }
  protected boolean doCommand(NodeCommandEvent commandEvent)
  {
    switch(commandEvent.getCommandId())
    {
      // This only records the request, and the engine thread applies it at its next statistics
      // update; other ids go to the base class.
      case CMD_ID_RESET_STATISTICS:
        synchronized (resetStatisticsLock)
        {
          resetStatistics = true;
        }
        return true;
      default:
        return super.doCommand(commandEvent);
    }
  }
  /**
   * Appends the last sleep length, its start time and the current time to the base dump, so
   * comparing bedtime + delta with now shows whether the thread should have woken.
   */
  public void dump()
  {
    PrintStream out = System.out;
    super.dump();
    out.println("  delta:   " + delta);
    out.println("  bedtime: " + bedtime);
    out.println("  now:     " + System.currentTimeMillis());
  }
  public NodeInfo getStaticInfo()  { return nodeInfo; }
}
