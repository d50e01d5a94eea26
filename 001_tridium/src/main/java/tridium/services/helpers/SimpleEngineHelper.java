package tridium.services.helpers;

import java.io.PrintStream;

import tridium.foundation.Alert;
import tridium.foundation.ExecutableEngine;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.node.ExecutableNode;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeConst;
import tridium.foundation.node.NodeInfo;
import tridium.nre.Nre;

/**
 * SimpleEngineHelper is a simple multi-threaded engine.  Nodes are
 * added to the engine, and executed once each cycle (timed with Nre.ticks()).
 */
public abstract class SimpleEngineHelper
  implements Runnable, ExecutableEngine, ServiceHelper, NodeConst
{
  /** Propety offset (index) for cycleTime */
  public static final int CYCLE_TIME=0;

  /** Propety offset (index) for averageExecuteTime */
  public static final int AVERAGE_EXECUTE_TIME=1;

  /** Propety offset (index) for totalExecuteTime */
  public static final int TOTAL_EXECUTE_TIME=2;

  /** Propety offset (index) for executeCycles */
  public static final int EXECUTE_CYCLES=3;

  /** Propety offset (index) for overruns */
  public static final int OVERRUNS=4;

  /** Propety offset (index) for objectCount */
  public static final int OBJECT_COUNT=5;

  /** Propety offset (index) for startTime */
  public static final int START_TIME=6;

  /** Propety offset (index) for displayDots */
  public static final int DISPLAY_DOTS=7;

  /** Propety offset (index) for averageInterCycleDelay */
  public static final int AVERAGE_INTERCYCLE_DELAY=8;

  /** Propety offset (index) for lateStarts */
  public static final int LATE_STARTS=9;

  /** Max propety ordinal */
  public static final int LAST_INDEX=LATE_STARTS;

  /** Get thread's name */
  public abstract String getThreadName();

  /**
   * getCycleTime
   *
   * @return int cycleTime
   */
  public int getCycleTime()
  { return this.host.getInt(propOffset + CYCLE_TIME); }

  /**
   * getDisplayDots
   *
   * @return boolean displayDots
   */
  public boolean getDisplayDots()
  { return this.host.getBoolean(propOffset + DISPLAY_DOTS); }

  /**
   * setStartTime
   *
   * @param startTime times
   */
  public void setStartTime(String startTime)
  {
    this.host.setString(propOffset + START_TIME,
                        startTime, this.host.getHandle());
  }

  /**
   * setAverageExecuteTime
   *
   * @param averageExecuteTime time
   */
  public void setAverageExecuteTime(float averageExecuteTime)
  {
    this.host.setFloat(propOffset + AVERAGE_EXECUTE_TIME,
                       averageExecuteTime, this.host.getHandle());
  }

  /**
   * setTotalExecuteTime
   *
   * @param totalExecuteTime time
   */
  public void setTotalExecuteTime(int totalExecuteTime)
  {
    this.host.setInt(propOffset + TOTAL_EXECUTE_TIME,
                     totalExecuteTime, this.host.getHandle());
  }

  /**
   * setExecuteCycles
   *
   * @param executeCycles cycles
   */
  public void setExecuteCycles(int executeCycles)
  {
    this.host.setInt(propOffset + EXECUTE_CYCLES,
                     executeCycles, this.host.getHandle());
  }

  /**
   * setAverageInterCycleDelay
   *
   * @param averageInterCycleDelay avg
   */
  public void setAverageInterCycleDelay(float averageInterCycleDelay)
  {
    this.host.setFloat(propOffset + AVERAGE_INTERCYCLE_DELAY,
                       averageInterCycleDelay, this.host.getHandle());
  }

  /**
   * setLateStarts
   *
   * @param lateStarts int
   */
  public void setLateStarts(int lateStarts)
  {
    this.host.setInt(propOffset + LATE_STARTS, lateStarts, this.host.getHandle());
  }

  /**
   * setOverruns
   *
   * @param overruns overuns
   */
  public void setOverruns(int overruns)
  {
    this.host.setInt(propOffset + OVERRUNS, overruns, this.host.getHandle());
  }

  /**
   * setObjectCount
   *
   * @param objectCount object count
   */
  public void setObjectCount(int objectCount)
  {
    this.host.setInt(propOffset + OBJECT_COUNT, objectCount, this.host.getHandle());
  }

//////////////////////////////////////////////////////////////////
// Lifecycle
//////////////////////////////////////////////////////////////////

  /**
   * Initialize the engine's node table.
   */
  public final void init()
  {
    // Starts with 20 slots. add() must not be called before init() or after cleanup(), since nodes
    // would be null.
    this.nodes = new ExecutableNode[20];
  }

  /**
   * Start the engine's thread and start processing nodes
   * (by a call to execute() once per cycle time).
   */
  public final void start()
  {
    // The flag is cleared before the thread starts so that a restart after stop() does not exit at
    // once.
    this.timeToDie = false;

    this.myThread = new Thread(this, getThreadName());
    this.myThread.start();
  }

  /**
   * Stop the engine's thread.
   */
  public final void stop()
  {
    if (this.myThread != null)
    {
      this.timeToDie = true;
      this.myThread.interrupt();
    }
  }

  /**
   * Free all references gracefully.
   */
  public final void cleanup()
  {
    this.nodes = null;
  }

//////////////////////////////////////////////////////////////////
// Engine
//////////////////////////////////////////////////////////////////
  /**
   * Register the node for execution.
   */
  public synchronized void add(ExecutableNode node)
  {
    // The count is raised before the slot search, and both paths below store the node. The same
    // node may be added twice and will then run twice per cycle.
    this.objectCount++;

    // search for an opening, and use it
    for(int i=0; i<this.nodes.length; i++)
      if (this.nodes[i] == null)
      {
        this.nodes[i] = node;
        return;
      }

    // no opening, so extend our array
    ExecutableNode[] newNodes = new ExecutableNode[this.nodes.length + 20];
    System.arraycopy(this.nodes, 0, newNodes, 0, this.nodes.length);
    newNodes[this.nodes.length] = node;
    this.nodes = newNodes;
  }

  /**
   * Un-register the node for execution.
   */
  public synchronized void remove(ExecutableNode node)
  {
    // remove() matches by identity and clears only the first match. The count is lowered only on a
    // match; an unknown node throws.
    for (int i=0; i<nodes.length; i++)
      if (this.nodes[i] == node)
      {
        this.objectCount--;
        this.nodes[i] = null;
        return;
      }
    throw new IllegalArgumentException("Node not in engine: " + node);
  }

//////////////////////////////////////////////////////////////////
// Execution
//////////////////////////////////////////////////////////////////
  /**
   * Main loop for the thread.  Cycle count waiting for
   * the thread to be stopped such that:
   * <ul>
   * <li>Get the execution cycle time
   * <li>Call execute on registered components.
   * <li>Determine how long to sleep, and sleep.
   * </ul>
   */
  public void run()
  {
    int executeCycles               = 0;
    int totalExecuteTime            = 0;
    float average                   = 0.0f;
    float averageInterCycleDelay    = 0.0f;
    int overruns                    = 0;
    int lateStarts                  = 0;
    // Long.MAX_VALUE keeps the first cycle from counting as a late start.
    long nextCycle                  = Long.MAX_VALUE;
    long avgCycle                   = Nre.ticks();
    long lastPreExecuteTime         = 0;
    int totalInterCycleDelay        = 0;

    setStartTime(DsDateTime.currentDateTime().toString());

    while (!this.timeToDie && this.myThread == Thread.currentThread())
    {
      try
      {
        final int cycleTime = getCycleTime();
        long now = Nre.ticks();
        // A cycle counts as a late start only when it begins more than 10 ticks after its
        // scheduled time, so small scheduling jitter is not counted. On the first pass nextCycle
        // is Long.MAX_VALUE, so that pass can never count as late.
        if (now > nextCycle+10) lateStarts++;

        if (lastPreExecuteTime != 0)
        {
          // The gap between successive pre-execute times is summed as an int. The average divides
          // by executeCycles before this cycle is counted, so the first gap, from the first to the
          // second pass, is divided by 1.
          totalInterCycleDelay = (int)(totalInterCycleDelay + (now-lastPreExecuteTime));
          averageInterCycleDelay = (float)((double)totalInterCycleDelay/(double)executeCycles);
        }

        nextCycle = now + cycleTime;
        lastPreExecuteTime = now;

        executeNodes();

        long postNow = Nre.ticks();
        executeCycles++;
        // Execute time is kept in whole units of 1000 ticks. Each cycle's remainder is dropped, so
        // cycles shorter than 1000 ticks add nothing to the total.
        totalExecuteTime += (int)((postNow-now)/1000);

        average = (float)((double)totalExecuteTime/(double)executeCycles);
        // Statistics are published to the host properties at most once every 5000 ticks. This
        // keeps property writes out of every cycle.
        if (postNow - avgCycle > 5000)
        {
          // A pending reset is consumed only at publish time. The zeroed values are then written
          // out at once, so readers see the reset immediately.
          if (isResetStatistics())
          {
            average = 0.0f;
            totalExecuteTime = 0;
            executeCycles = 0;
            averageInterCycleDelay = 0.0f;
            totalInterCycleDelay = 0;
            lastPreExecuteTime = 0;
            lateStarts = 0;
          }
          avgCycle = postNow;
          setAverageExecuteTime(average);
          setTotalExecuteTime(totalExecuteTime);
          setExecuteCycles(executeCycles);
          setAverageInterCycleDelay(averageInterCycleDelay);
          setLateStarts(lateStarts);
        }

        // On an overrun the next cycle starts immediately with no sleep. The overrun count is
        // written on every overrun rather than at publish time.
        if (postNow > nextCycle)
        {
          overruns++;
          setOverruns(overruns);
        }
        else
        {
          // delta and bedtime are kept in fields only so that dump() can report how long the
          // thread last slept and when it went to sleep.
          this.delta = nextCycle-postNow;
          this.bedtime = Nre.ticks();
          Thread.sleep(this.delta);
        }
        setObjectCount(this.objectCount);
      }
      catch (Exception e)
      {
        // stop() interrupts the sleep, which throws here. The timeToDie and thread checks let that
        // exit quietly instead of raising an alert; any other exception is alerted and the loop
        // continues.
        if (this.timeToDie || this.myThread != Thread.currentThread()) break;
        Sys.alert(new Alert(4, this, "Engine error", e));
      }
    }
  }

  /**
   * This is the function that calls execute on each currently
   * loaded entity to handle any work for this cycle.
   */
  public final void executeNodes()
  {
    if (getDisplayDots()) System.out.print(dotChar());
    // Empty slots left by remove() are skipped. Iteration reads the field without the lock, so a
    // concurrent add() that grows the array may not be seen until the next cycle.
    for (int i=0; i<this.nodes.length; i++)
      if (this.nodes[i] != null) executeNode(this.nodes[i]);
  }

  /**
   * Execute the node.  All execution exceptions are trapped,
   * and an alert is made instead of rethrowing the exception.
   */
  protected void executeNode(ExecutableNode node)
  {
    try
    {
      // Throwable is caught so that one failing node cannot stop the engine thread or the other
      // nodes in this cycle.
      node.execute();
    }
    catch (Throwable e)
    {
      Sys.alert(new Alert(4, this, "Engine error: " + node, e));
    }
  }

  /**
   * Consume a pending statistics reset request.
   * @return true if a reset was requested since the last call
   */
  protected boolean isResetStatistics()
  {
    boolean temp = false;
    // The flag is tested and cleared under one lock, so a request made from another thread is
    // consumed exactly once.
    synchronized(resetStatisticsLock)
    {
      if (this.resetStatistics)
      {
        this.resetStatistics = false;
        temp = true;
      }
    }
    return temp;
  }
  
  public void resetStatistics()
  {
    synchronized(resetStatisticsLock)
    {
      this.resetStatistics = true;
    }
  }

  public void dump()
  {
    PrintStream out = System.out;
    out.println("  delta:   " + this.delta);
    out.println("  bedtime: " + this.bedtime);
    out.println("  now:     " + Nre.ticks());
  }

  /**
   * Get the template character to be used
   * to represent execution.
   */
  protected abstract char dotChar();

//////////////////////////////////////////////////////////////////
// Property initialization
//////////////////////////////////////////////////////////////////
  /**
   * Determine the number of Properties used by this helper.
   * @return a count of properties in the set
   */
  public static int getPropCount() {return LAST_INDEX+1;}

  /**
   * Initialize this helper's properties in the containing node.
   * @param propOffset the property offset in the containing node.
   * @param nodeFlags flags to be apended to those already set
   */
  public static void initProps(NodeInfo info, int propOffset, int nodeFlags)
  {
    // Property ids are propOffset plus the index constants. The host node must reserve
    // getPropCount() consecutive slots starting at propOffset. cycleTime defaults to 5000 ms.
    info.add(propOffset+CYCLE_TIME,"cycleTime", 5, 4 | nodeFlags, 4, new DsInteger(5000)).addFacets().setFixedEngUnits(EngUnitsEnum.MILLISECONDS);
    info.add(propOffset+AVERAGE_EXECUTE_TIME, "averageExecuteTime", 7, 0 | nodeFlags, 10, new DsFloat()).addFacets().setFixedEngUnits(EngUnitsEnum.SECONDS);
    info.add(propOffset+TOTAL_EXECUTE_TIME, "totalExecuteTime", 5, 0 | nodeFlags, 10, new DsInteger()).addFacets().setFixedEngUnits(EngUnitsEnum.SECONDS);
    info.add(propOffset+EXECUTE_CYCLES, "executionCycles", 5, 0 | nodeFlags, 10, new DsInteger());
    info.add(propOffset+OVERRUNS,"overruns", 5, 0 | nodeFlags, 10, new DsInteger());
    info.add(propOffset+OBJECT_COUNT,"objectCount", 5, 0 | nodeFlags, 10, new DsInteger());
    info.add(propOffset+START_TIME,"startTime", 9, 0 | nodeFlags, 10, new DsString());
    info.add(propOffset+DISPLAY_DOTS,"displayDots", 1, 4 | nodeFlags, 4, new DsBoolean(false));
    // Unlike the properties above, these two do not include nodeFlags.
    info.add(propOffset+AVERAGE_INTERCYCLE_DELAY, "averageInterCycleDelay", 7, 0, 10, new DsFloat()).addFacets().setFixedEngUnits(EngUnitsEnum.MILLISECONDS);
    info.add(propOffset+LATE_STARTS,"lateStarts", 5, 0, 10, new DsInteger());

  }

//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////
  public SimpleEngineHelper(Node host, int propOffset)
  {
    this.host = host;
    this.propOffset = propOffset;
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////
  protected ExecutableNode[] nodes; // components to be executed
  protected int objectCount;
  protected volatile boolean timeToDie;

  protected long delta       = 0;
  protected long bedtime     = 0;

  protected Node host;
  protected int propOffset;

  private boolean resetStatistics;
  private Object resetStatisticsLock = new Object();
  protected volatile Thread myThread;  // my thread of execution

}
