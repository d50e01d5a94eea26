/*
 * Runs the registered nodes once per cycle on its own thread, as SimpleEngineService does, but
 * spreads them across the cycle by sleeping between nodes, and can be paused through a disabled
 * property. The loop in run times each pass and adapts the inter-node delay from how far the pass
 * missed the cycle time. It then sleeps out any remainder and, every five seconds, publishes
 * counters to the node's properties. Node storage, objectCount, timeToDie, the reset flag and
 * executeNode come from the base class, so add, remove and stopService act on this loop too.
 */
package tridium.services;

import tridium.foundation.Alert;
import tridium.foundation.ExecutableEngine;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.node.NodeInfo;

public abstract class PollEngineService
  extends SimpleEngineService
  implements Runnable, ExecutableEngine
{
//////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////
  public static final int
    FIRST_INDEX = SimpleEngineService.LAST_INDEX + 1,
    DISABLED = FIRST_INDEX,
    INTER_NODE_DELAY = FIRST_INDEX + 1,
    LAST_INDEX = INTER_NODE_DELAY;
  // static NodeInfo
  protected static final NodeInfo
    nodeInfo = new NodeInfo(SimpleEngineService.nodeInfo, FIRST_INDEX + 1);
  static
  {
    // Sets the default of cycleTime to 5000 ms through this class's NodeInfo, against the 500 ms
    // set in the base class.
    nodeInfo.property(CYCLE_TIME).setDefaultValue(new DsInteger(5000));
    nodeInfo.add(DISABLED, "disabled", 1, 4, 4, new DsBoolean());
    nodeInfo.add(INTER_NODE_DELAY, "interNodeDelay", 5, 0, 10, new DsInteger()).
      addFacets().setFixedEngUnits(EngUnitsEnum.MILLISECONDS);
  }
  public abstract String getThreadName();
  protected abstract char dotChar();
  public final void run()
  {
    int executeCycles = 0;
    int totalExecuteTime = 0;
    float averageExecuteTime = 0;
    float averageIntercycleDelay = 0;
    int overruns = 0;
    int lateStarts = 0;
    long safeNextCycle = Long.MAX_VALUE;
    long now = System.currentTimeMillis();
    long lastStatisticsTime = now;
    long lastCycleStart = 0;
    int totalIntercycleDelay = 0;
    int interNodeDelay = 0;
    int optimalObjectCount = 0;
    // The starting delay splits the cycle evenly over the nodes: 5000 ms over 10 nodes gives 500
    // ms, and with no nodes it stays 0.
    if (objectCount != 0)
      interNodeDelay = getInt(CYCLE_TIME) / objectCount;
    // The divisor used to recompute the delay is adjusted after each pass that misses the
    // tolerance, and it is kept at or above objectCount.
    int liveObjectCount = objectCount;
    setString(START_TIME, DsDateTime.currentDateTime().toString(), getHandle());
    while (!timeToDie)
    {
      try
      {
        final int cycleTime = getInt(CYCLE_TIME);
        long cycleStart = System.currentTimeMillis();
        long nextCycle = cycleStart + cycleTime;
        // safeNextCycle starts at Long.MAX_VALUE, so the first cycle is never counted late; later
        // ones count if they begin more than 10 ms after the planned start.
        if (cycleStart > safeNextCycle + 10)
          lateStarts++;
        // A disabled engine runs nothing, updates no statistics and checks again after one cycle
        // time.
        if (getBoolean(DISABLED))
        {
          Thread.sleep(cycleTime);
          continue;
        }
        // This is skipped on the first cycle and after a reset, when lastCycleStart is 0, so the
        // average never divides by an executeCycles of 0.
        if (lastCycleStart != 0)
        {
          totalIntercycleDelay += cycleStart - lastCycleStart;
          averageIntercycleDelay = (float)((double)totalIntercycleDelay / executeCycles);
        }
        safeNextCycle = nextCycle;
        lastCycleStart = cycleStart;
        // execute all nodes
        executeNodes(interNodeDelay);
        long cycleEnd = System.currentTimeMillis();
        executeCycles++;
        totalExecuteTime += cycleEnd - cycleStart;
        averageExecuteTime = (float)((double)totalExecuteTime / executeCycles);
        long t = cycleEnd - cycleStart;
        int tolerance = cycleTime / 10;
        // p is the miss relative to the measured time, so a 6000 ms pass against a 5000 ms cycle
        // gives p = 1000/6000, about 0.17.
        float p = Math.abs((float)(cycleTime - t) / (float)(t));
        // adapt the delay between nodes so a cycle takes about the cycle time
        if (t > cycleTime + tolerance || t < cycleTime - tolerance)
        {
          if (t < cycleTime - tolerance)
          {
            // A short pass lowers the divisor, which lengthens the delay, but never below
            // objectCount, so the delay stays at most cycleTime / objectCount.
            liveObjectCount -= (int)(p * liveObjectCount);
            if (liveObjectCount <= objectCount)
              liveObjectCount = objectCount;
          }
          else if ( interNodeDelay != 0)
          {
            // A long pass raises the divisor to shorten the delay: with 10 nodes and p of 0.17, 10
            // + (int)1.7 gives 11, and 5000 / 11 gives a 454 ms delay.
            liveObjectCount += (int)(p * liveObjectCount);
          }
          if (liveObjectCount == 0)
          {
            interNodeDelay = cycleTime;
          }
          else
          {
            interNodeDelay = cycleTime / liveObjectCount;
          }
          if (interNodeDelay < 0)
            interNodeDelay = 0;
        }
        // Statistics are published at most every five seconds, and a pending reset is consumed
        // only here, so it can take up to that long to show.
        if (cycleEnd - lastStatisticsTime > 5000)
        {
          lastStatisticsTime = cycleEnd;
          // A reset also drops the delay to 0 but leaves the overrun count, which is published
          // only when it changes.
          if (isResetStatistics())
          {
            averageExecuteTime = 0;
            totalExecuteTime = 0;
            executeCycles = 0;
            averageIntercycleDelay = 0;
            totalIntercycleDelay = 0;
            lastCycleStart = 0;
            lateStarts = 0;
            interNodeDelay = 0;
          }
          setFloat(AVERAGE_EXECUTE_TIME, averageExecuteTime, getHandle());
          setInt(TOTAL_EXECUTE_TIME, totalExecuteTime, getHandle());
          setInt(EXECUTE_CYCLES, executeCycles, getHandle());
          setFloat(AVERAGE_INTERCYCLE_DELAY, averageIntercycleDelay, getHandle());
          setInt(LATE_STARTS, lateStarts, getHandle());
          setInt(INTER_NODE_DELAY, interNodeDelay, getHandle());
        }
        // Sleeps out the rest of the cycle; a late pass counts as an overrun only when it is
        // beyond the 10 % tolerance.
        if (cycleEnd < nextCycle)
        {
          delta = nextCycle - cycleEnd;
          bedtime = System.currentTimeMillis();
          Thread.sleep(delta);
        }
        else
        {
          if ((cycleEnd > nextCycle + tolerance))
          {
            overruns++;
            setInt(OVERRUNS, overruns, getHandle());
          }
        }
        setInt(OBJECT_COUNT, objectCount, getHandle());
      }
      catch (Exception e)
      {
        Sys.alert(new Alert(4, this, "Engine error", e));
      }
    }
  }
  /**
   * Runs each non-null slot through executeNode, which reports node failures itself, then sleeps
   * the given delay; an interrupted sleep only cuts that pause short.
   */
  private final void executeNodes(int delay)
  {
    if (getBoolean(DISPLAY_DOTS))
      System.out.print(dotChar());
    for (int i = 0; i < nodes.length; i++)
    {
      if (nodes[i] != null)
      {
        try
        {
          executeNode(nodes[i]);
          if (delay != 0)
            Thread.sleep(delay);
        }
        catch (InterruptedException e)
        {
        }
      }
    }
  }
  public NodeInfo getStaticInfo()  { return nodeInfo; }
}
