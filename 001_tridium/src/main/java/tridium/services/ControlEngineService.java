/*
 * Runs control nodes on a background thread in six groups: four periodic groups whose periods come
 * from the executionFrequencies property, a minutely group aligned to whole minutes, and an
 * on-trigger group run whenever a node is flagged ready. add and remove route each node by its
 * execution frequency to a FreqSet, which keeps the nodes in input, processor and output buckets
 * and runs them in that order. initService must build the sets and fetch the watchdog before
 * startService launches the loop. The loop sleeps until the nearest due time, runs the groups that
 * are due, and every ten seconds copies per-group counters into the statistic properties. The
 * resetStatistics command only raises a flag under a lock, and the engine thread clears the
 * counters itself.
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
import tridium.foundation.dataspecies.DsExecutionFrequencies;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.enum_.ExecutionFrequencyEnum;
import tridium.foundation.enum_.ExecutionOrderEnum;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.node.ControlNode;
import tridium.foundation.node.ExecutableNode;
import tridium.foundation.node.NodeConst;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.node.NodeUtil;
import tridium.nre.Nre;
import tridium.nre.drivers.WatchdogDriver;

public class ControlEngineService extends Service
  implements Runnable, ExecutableEngine, NodeConst
{

// index to set
  private static final int FASTEST = 0;
  private static final int FASTER  = 1;
  private static final int NORMAL  = 2;
  private static final int SLOWER  = 3;
  /**
   * MINUTELY must stay 4, because FreqSet.resetNextExecuteTime and dumpFreqSet test index != 4 as
   * a literal to pick minute-aligned scheduling.
   */
  private static final int MINUTELY = 4;
  private static final int ON_TRIGGER = 5;

// index to order
  private static final int INPUT      = 0;
  private static final int PROCESSOR  = 1;
  private static final int OUTPUT     = 2;

  /**
   * Only one command is defined, so the first, reset and last ids are all 51.
   */
  public static final int CMD_ID_FIRST                = 51;
  public static final int CMD_ID_RESET_STATISTICS      = 51;
  public static final int CMD_ID_LAST                 = 51;

  /**
   * Property indexes 5 through LAST_INDEX are declared here; lower indexes come from
   * Service.nodeInfo, and the static block gives index 4 a new default.
   */
  public static final int FIRST_INDEX    = 5;
  public static final int EXECUTION_FREQUENCIES  = 5;
  public static final int PROFILE_NODES     = 6;
  public static final int DISPLAY_DOTS  = 7;
  public static final int START_TIME     = 8;

  /**
   * calculateStatistics fills these every ten seconds. The on-trigger group has an object count
   * but no cycle, overrun or average-time entry, and the minutely group has no overrun entry.
   */
  public static final int TOTAL_OBJECT_COUNT    = 9;
  public static final int FASTEST_OBJECT_COUNT  = 10;
  public static final int FASTER_OBJECT_COUNT    = 11;
  public static final int NORMAL_OBJECT_COUNT    = 12;
  public static final int SLOWER_OBJECT_COUNT    = 13;
  public static final int ON_TRIGGER_OBJECT_COUNT      = 14;
  public static final int MINUTELY_OBJECT_COUNT  = 15;

  public static final int FASTEST_CYCLES  = 16;
  public static final int FASTER_CYCLES  = 17;
  public static final int NORMAL_CYCLES  = 18;
  public static final int SLOWER_CYCLES  = 19;
  public static final int MINUTELY_CYCLES  = 20;

  public static final int TOTAL_OVERRUNS  = 21;
  public static final int FASTEST_OVERRUNS  = 22;
  public static final int FASTER_OVERRUNS  = 23;
  public static final int NORMAL_OVERRUNS  = 24;
  public static final int SLOWER_OVERRUNS  = 25;

  public static final int FASTEST_AVERAGE_EXECUTE_TIME  = 26;
  public static final int FASTER_AVERAGE_EXECUTE_TIME  = 27;
  public static final int NORMAL_AVERAGE_EXECUTE_TIME = 28;
  public static final int SLOWER_AVERAGE_EXECUTE_TIME = 29;
  public static final int MINUTELY_AVERAGE_EXECUTE_TIME = 30;

  public static final int LATE_STARTS = 31;

  /**
   * Passed to NodeInfo as the highest index, so a new property needs an index above 31 and this
   * value raised with it.
   */
  public static final int LAST_INDEX = 31;
  protected static final NodeInfo nodeInfo =
    new NodeInfo(Service.nodeInfo, LAST_INDEX);

// property definitions
  static
  {
    nodeInfo.property(4).setDefaultValue(new DsString("Execution engine for control objects."));
    nodeInfo.add(EXECUTION_FREQUENCIES, "executionFrequencies", 38, 4, 4, new DsExecutionFrequencies());
    nodeInfo.add(PROFILE_NODES, "profileNodes", 1, 4, 4, new DsBoolean(false));
    nodeInfo.add(DISPLAY_DOTS, "displayDots", 1, 4, 4, new DsBoolean());
    nodeInfo.add(START_TIME, "startTime", 9, 0, 10, new DsString());
    nodeInfo.add(TOTAL_OBJECT_COUNT, "totalObjectCount", 5, 0, 10, new DsInteger());
    nodeInfo.add(FASTEST_OBJECT_COUNT, "fastestObjectCount", 5, 0, 10, new DsInteger());
    nodeInfo.add(FASTER_OBJECT_COUNT, "fasterObjectCount", 5, 0, 10, new DsInteger());
    nodeInfo.add(NORMAL_OBJECT_COUNT, "normalObjectCount", 5, 0, 10, new DsInteger());
    nodeInfo.add(SLOWER_OBJECT_COUNT, "slowerObjectCount", 5, 0, 10, new DsInteger());
    nodeInfo.add(ON_TRIGGER_OBJECT_COUNT, "onTriggerObjectCount", 5, 0, 10, new DsInteger());
    nodeInfo.add(MINUTELY_OBJECT_COUNT, "minutelyObjectCount", 5, 0, 10, new DsInteger());
    nodeInfo.add(FASTEST_CYCLES, "fastestCycles", 5, 0, 10, new DsInteger());
    nodeInfo.add(FASTER_CYCLES, "fasterCycles", 5, 0, 10, new DsInteger());
    nodeInfo.add(NORMAL_CYCLES, "normalCycles", 5, 0, 10, new DsInteger());
    nodeInfo.add(SLOWER_CYCLES, "slowerCycles", 5, 0, 10, new DsInteger());
    nodeInfo.add(MINUTELY_CYCLES, "minutelyCycles", 5, 0, 10, new DsInteger());
    nodeInfo.add(TOTAL_OVERRUNS, "totalOverruns", 5, 0, 10, new DsInteger());
    nodeInfo.add(FASTEST_OVERRUNS, "fastestOverruns", 5, 0, 10, new DsInteger());
    nodeInfo.add(FASTER_OVERRUNS, "fasterOverruns", 5, 0, 10, new DsInteger());
    nodeInfo.add(NORMAL_OVERRUNS, "normalOverruns", 5, 0, 10, new DsInteger());
    nodeInfo.add(SLOWER_OVERRUNS, "slowerOverruns", 5, 0, 10, new DsInteger());
    // The average times are floats in fixed milliseconds, matching the millisecond sums that
    // FreqSet accumulates.
    nodeInfo.add(FASTEST_AVERAGE_EXECUTE_TIME, "fastestAverageExecuteTime", 7, 0, 10, new DsFloat()).addFacets()
      .setFixedEngUnits(EngUnitsEnum.MILLISECONDS);
    nodeInfo.add(FASTER_AVERAGE_EXECUTE_TIME, "fasterAverageExecuteTime", 7, 0, 10, new DsFloat()).addFacets()
      .setFixedEngUnits(EngUnitsEnum.MILLISECONDS);
    nodeInfo.add(NORMAL_AVERAGE_EXECUTE_TIME, "normalAverageExecuteTime", 7, 0, 10, new DsFloat()).addFacets()
      .setFixedEngUnits(EngUnitsEnum.MILLISECONDS);
    nodeInfo.add(SLOWER_AVERAGE_EXECUTE_TIME, "slowerAverageExecuteTime", 7, 0, 10, new DsFloat()).addFacets()
      .setFixedEngUnits(EngUnitsEnum.MILLISECONDS);
    nodeInfo.add(MINUTELY_AVERAGE_EXECUTE_TIME, "minutelyAverageExecuteTime", 7, 0, 10, new DsFloat()).addFacets()
      .setFixedEngUnits(EngUnitsEnum.MILLISECONDS);
    nodeInfo.add(LATE_STARTS, "lateStarts", 5, 0, 10, new DsInteger());
  }

  public int getServiceType() { return 0; }

// Constructor
  public ControlEngineService()
  {
  }

// Initialization
  public final void initService()
  {
    // All sets get one shared timestamp, so their first due times are measured from the same base.
    long time = System.currentTimeMillis();

    sets = new FreqSet[6];
    sets[FASTEST]  = new FreqSet(EXECUTE_FASTEST,  time);
    sets[FASTER]   = new FreqSet(EXECUTE_FASTER,   time);
    sets[NORMAL]   = new FreqSet(EXECUTE_NORMAL,   time);
    sets[SLOWER]   = new FreqSet(EXECUTE_SLOWER,   time);
    // ON_TRIGGER is 5 and MINUTELY is 4, so slots are not filled in index order; each set's own
    // index comes from freqToIndex and must match the slot it is stored in.
    sets[ON_TRIGGER]   = new FreqSet(EXECUTE_ON_TRIGGER,   time);
    sets[MINUTELY] = new FreqSet(EXECUTE_MINUTELY, time);

    // Only the driver is fetched here; run creates, resets and deletes its own watchdog entry.
    wd = Nre.platform().watchdog();
  }

// Start
  public final void startService()
  {
  // record start time
    setString(START_TIME, DsDateTime.currentDateTime().toString(), getHandle());

    // Cleared before the thread starts, so a restart after stopService runs the loop again.
    timeToDie = false;
    new Thread(this, "controlEngine").start();
  }

// Stop
  public final void stopService()
  {
    // The loop sees the flag only at its next check, after at most one sleep of up to 500 ms plus
    // the group runs; it then deletes its watchdog entry and drops the sets.
    timeToDie = true;
  }

// Cleanup
  public final void cleanupService()
  {
  }

//
//  Initialization
//
  public void initForNewStation()
  {
    // getCycleTime reads every periodic group's period from this table.
    setRaw(EXECUTION_FREQUENCIES, DsExecutionFrequencies.defaultForR21());
  }


//
//  Add/Remove
//
  public synchronized void add(ExecutableNode node)
  {
    // The cast assumes every node registered here is a ControlNode. A NEVER frequency yields no
    // set, so such a node is held by no group.
    ControlNode cn = (ControlNode)node;
    FreqSet fs = freqToSet(cn.getExecutionFrequency());
    if (fs != null) fs.add(cn);
  }

  public synchronized void remove(ExecutableNode node)
  {
    // A local copy is used because run sets the field to null when it ends; remove before
    // initService or after the engine stops does nothing.
    FreqSet[] sets = this.sets;
    if (sets == null) return;
    ControlNode cn = (ControlNode)node;
    // Stops at the first set that held the node, since each add call puts it in one set.
    for(int i=0; i<sets.length; ++i)
      if (sets[i].remove(cn)) return;
  }

//
//  Run
//
  public void run()
  {
    long statsNext = System.currentTimeMillis() + 10000L;
    // Baseline mark used below to detect jumps of the system clock.
    long timeChange = Sys.markSystemTime();

    // The entry is started and reset with the same value 60 on every iteration, so it stays armed
    // only while the loop keeps turning.
    watchdogId = wd.create();
    wd.start(watchdogId, 60);

    // Before the loop, every group except on-trigger runs once unprofiled, so nodes produce output
    // at once; their next due times still come from initService.
    ExecutableNode.currentEngineTime.setToCurrentDateTime();
    sets[FASTEST].executeAll(false);
    sets[FASTER].executeAll(false);
    sets[NORMAL].executeAll(false);
    sets[SLOWER].executeAll(false);
    sets[MINUTELY].executeAll(false);

    // The try sits inside the while, so an exception in one iteration raises an alert and the loop
    // continues with the next one.
    while(!timeToDie)
    try
    {
      wd.reset(watchdogId, 60);

    // sleep for correct time interval
      long sleep = calculateSleepTime();
      // Sleeping is skipped when 10 ms or less remain, including negative values from groups
      // already due. Example: the fastest group due in 200 ms and the rest later gives a 200 ms
      // sleep.
      if (sleep > 10)
      {
        long nextExpectedTime = System.currentTimeMillis() + sleep;
        Thread.sleep(sleep);
        // A wakeup more than 50 ms past the planned time counts as a late start.
        if (System.currentTimeMillis() > nextExpectedTime + 50)
          lateStarts++;
      }

    // check for changes to system clock
      long newTimeChange = Sys.markSystemTime();
      // After a clock jump, due times based on the old clock would fire all at once or wait far
      // too long, so every group is rescheduled from now and the statistics timer restarts.
      if (Sys.hasSystemTimeChanged(timeChange, newTimeChange))
      {
        Sys.alert(new Alert(2, this, "Lost sync with system clock - resetting control engine."));
        long now = System.currentTimeMillis();
        resetNextExecuteTimes(now);
        statsNext = now + 10000;
      }
      timeChange = newTimeChange;

      boolean profileNodes = getBoolean(PROFILE_NODES);

    // update engine time and platform time of day
      ExecutableNode.currentEngineTime.setToCurrentDateTime();
      // Passes seconds since midnight; 13:05:20 gives 13*3600 + 5*60 + 20 = 47120.
      Nre.platform().setTimeOfDay(ExecutableNode.currentEngineTime.getHour()*3600+ExecutableNode.currentEngineTime.getMinute()*60+ExecutableNode.currentEngineTime.getSecond());

    // fastest loop
      sets[FASTEST].checkSet(profileNodes);

    // faster loop
      sets[FASTER].checkSet(profileNodes);

    // normal loop
      sets[NORMAL].checkSet(profileNodes);

    // slower loop
      sets[SLOWER].checkSet(profileNodes);

    // executionLoop
      sets[ON_TRIGGER].checkReadyForExecute(profileNodes);

    // minuteLoop
      sets[MINUTELY].checkMinutely(profileNodes);

    // statistics
      if (statsNext < System.currentTimeMillis())
      {
        // The command thread only sets the flag, so counters are cleared here on the engine thread
        // between group runs, never while a group is adding to them; clearing before
        // calculateStatistics publishes the zeros at once.
        synchronized(resetStatisticsLock)
        {
          if (resetStatistics)
          {
            resetStatistics();
            resetStatistics = false;
          }
        }
        calculateStatistics();
        // Stepping by a fixed 10000 keeps a ten-second cadence; a clock reset recomputes statsNext
        // from now instead.
        statsNext += 10000L;
      }
    }
    catch(Exception e)
    {
      Sys.alert(new Alert(4, this, "Control engine error", e));
    }

    wd.delete(watchdogId);
    // With the sets gone, a later remove returns at once; a new initService builds fresh sets.
    sets = null;
  }

  protected long calculateSleepTime()
  {
    long now = System.currentTimeMillis();
    // The sleep is capped at 500 ms. The on-trigger set is left out because it is polled on every
    // iteration rather than scheduled, so triggered nodes wait at most about half a second plus
    // the group runs.
    long sleep = Math.min(500, (sets[FASTEST].nextExecuteTime - now));
    sleep = Math.min(sleep, (sets[FASTER].nextExecuteTime - now));
    sleep = Math.min(sleep, (sets[NORMAL].nextExecuteTime - now));
    sleep = Math.min(sleep, (sets[SLOWER].nextExecuteTime - now));
    sleep = Math.min(sleep, (sets[MINUTELY].nextExecuteTime - now));
    return sleep;
  }

  /**
   * Includes the on-trigger set, whose due time is read only by dump.
   */
  protected void resetNextExecuteTimes(long now)
  {
    for(int i=0; i<sets.length; ++i)
      sets[i].resetNextExecuteTime(now);
  }

// executeNode
  protected void executeNode(ControlNode node, boolean profileNodes)
  {
    // Any Throwable from a node goes to that node's reportExecuteError, so one failing node does
    // not stop the rest of its group; if reporting fails too, the trace goes to standard error.
    try
    {
      if (profileNodes)
        node.profileExecute();
      else
        node.execute();
    }
    catch(Throwable t)
    {
    // report execute errors to the node
      try { node.reportExecuteError(t); }
      catch(Throwable t2) { t2.printStackTrace(); }
    }
  }

// calculateStatistics
  protected void calculateStatistics()
  {
    int handle = getHandle();
    // The total object count sums all six groups.
    int total = 0;

    setInt(FASTEST_OBJECT_COUNT, sets[FASTEST].objectCount, handle);
    total += sets[FASTEST].objectCount;
    setInt(FASTER_OBJECT_COUNT, sets[FASTER].objectCount, handle);
    total += sets[FASTER].objectCount;
    setInt(NORMAL_OBJECT_COUNT, sets[NORMAL].objectCount, handle);
    total += sets[NORMAL].objectCount;
    setInt(SLOWER_OBJECT_COUNT, sets[SLOWER].objectCount, handle);
    total += sets[SLOWER].objectCount;
    setInt(ON_TRIGGER_OBJECT_COUNT, sets[ON_TRIGGER].objectCount, handle);
    total += sets[ON_TRIGGER].objectCount;
    setInt(MINUTELY_OBJECT_COUNT, sets[MINUTELY].objectCount, handle);
    total += sets[MINUTELY].objectCount;
    setInt(TOTAL_OBJECT_COUNT, total, handle);

    // Cycle counts cover the five scheduled groups; the on-trigger group keeps none.
    setInt(FASTEST_CYCLES, sets[FASTEST].executeCycles, handle);
    setInt(FASTER_CYCLES, sets[FASTER].executeCycles, handle);
    setInt(NORMAL_CYCLES, sets[NORMAL].executeCycles, handle);
    setInt(SLOWER_CYCLES, sets[SLOWER].executeCycles, handle);
    setInt(MINUTELY_CYCLES, sets[MINUTELY].executeCycles, handle);

    total = 0;
    // Only checkSet raises overruns, so the total sums the four periodic groups.
    setInt(FASTEST_OVERRUNS, sets[FASTEST].overruns, handle);
    total += sets[FASTEST].overruns;
    setInt(FASTER_OVERRUNS, sets[FASTER].overruns, handle);
    total += sets[FASTER].overruns;
    setInt(NORMAL_OVERRUNS, sets[NORMAL].overruns, handle);
    total += sets[NORMAL].overruns;
    setInt(SLOWER_OVERRUNS, sets[SLOWER].overruns, handle);
    total += sets[SLOWER].overruns;
    setInt(TOTAL_OVERRUNS, total, handle);

    setFloat(FASTEST_AVERAGE_EXECUTE_TIME, sets[FASTEST].averageExecuteTime, handle);
    setFloat(FASTER_AVERAGE_EXECUTE_TIME, sets[FASTER].averageExecuteTime, handle);
    setFloat(NORMAL_AVERAGE_EXECUTE_TIME, sets[NORMAL].averageExecuteTime, handle);
    setFloat(SLOWER_AVERAGE_EXECUTE_TIME, sets[SLOWER].averageExecuteTime, handle);
    setFloat(MINUTELY_AVERAGE_EXECUTE_TIME, sets[MINUTELY].averageExecuteTime, handle);
    // lateStarts is engine-wide, counted in run rather than per group.
    setInt(LATE_STARTS, lateStarts, getHandle());

  }

  protected void resetStatistics()
  {
    // Object counts are not reset, since they track registered nodes rather than activity.
    sets[FASTEST].executeCycles = 0;
    sets[FASTER].executeCycles = 0;
    sets[NORMAL].executeCycles = 0;
    sets[SLOWER].executeCycles = 0;
    sets[MINUTELY].executeCycles = 0;

    sets[FASTEST].overruns = 0;
    sets[FASTER].overruns = 0;
    sets[NORMAL].overruns = 0;
    sets[SLOWER].overruns = 0;

    sets[FASTEST].totalExecuteTime = 0.0f;
    sets[FASTER].totalExecuteTime = 0.0f;
    sets[NORMAL].totalExecuteTime = 0.0f;
    sets[SLOWER].totalExecuteTime = 0.0f;
    sets[MINUTELY].totalExecuteTime = 0.0f;

    sets[FASTEST].averageExecuteTime = 0.0f;
    sets[FASTER].averageExecuteTime = 0.0f;
    sets[NORMAL].averageExecuteTime = 0.0f;
    sets[SLOWER].averageExecuteTime = 0.0f;
    sets[MINUTELY].averageExecuteTime = 0.0f;

    lateStarts = 0;
  }

//
//  Utils
//
  protected int getCycleTime(ExecutionFrequencyEnum freq)
  {
    // The on-trigger group has no period of its own and borrows the normal one; this only sets its
    // due time, which nothing schedules on.
    if(freq == EXECUTE_ON_TRIGGER) {
      freq = EXECUTE_NORMAL;
  }
    return ((DsExecutionFrequencies)get(EXECUTION_FREQUENCIES)).getTime(freq);
  }

  /**
   * Fixed minutely shares the minutely set, NEVER gives -1 so freqToSet returns null, and any
   * other value throws.
   */
  public int freqToIndex(ExecutionFrequencyEnum freq)
  {
    if (freq == EXECUTE_FASTEST) return FASTEST;
    if (freq == EXECUTE_FASTER)  return FASTER;
    if (freq == EXECUTE_NORMAL)  return NORMAL;
    if (freq == EXECUTE_SLOWER)  return SLOWER;
    if (freq == EXECUTE_ON_TRIGGER)  return ON_TRIGGER;
    if (freq == EXECUTE_MINUTELY) return MINUTELY;
    if (freq == EXECUTE_FIXED_MINUTELY) return MINUTELY;
    if (freq == EXECUTE_NEVER) return -1;
    throw new IllegalStateException();
  }

  /**
   * Valid only between initService and the end of run, while sets is non-null.
   */
  public FreqSet freqToSet(ExecutionFrequencyEnum freq)
  {
    int index = freqToIndex(freq);
    if (index < 0) return null;
    return sets[index];
  }

  public int orderToIndex(ExecutionOrderEnum order)
  {
    if (order == EXECUTE_INPUT)     return INPUT;
    if (order == EXECUTE_PROCESSOR) return PROCESSOR;
    if (order == EXECUTE_OUTPUT)    return OUTPUT;
    throw new IllegalStateException();
  }

  /**
   * Prints every group's schedule, counters and nodes to standard output.
   */
  public void dump()
  {
    PrintStream out = System.out;
    out.println("==================================================");
    out.println("ControlEngineService: " + this);
    dumpFreqSet(out, "Fastest", sets[FASTEST]);
    dumpFreqSet(out, "Faster", sets[FASTER]);
    dumpFreqSet(out, "Normal", sets[NORMAL]);
    dumpFreqSet(out, "Slower", sets[SLOWER]);
    dumpFreqSet(out, "OnTrigger", sets[ON_TRIGGER]);
    dumpFreqSet(out, "Minutely", sets[MINUTELY]);
    out.println("==================================================");
  }

  public void dumpFreqSet(PrintStream out, String label, FreqSet fs)
  {
    out.println("----- " + label + " -----");
    // The minutely set shows no cycle time because its due times are minute boundaries, not a
    // configured period.
    if (fs.index != 4)
    out.println("  cycleTime       = " + getCycleTime(fs.freq));
    out.println("  nextExecuteTime = " + timeToString(fs.nextExecuteTime));
    out.println("  objectCount     = " + fs.objectCount);
    out.println("  overruns        = " + fs.overruns);
    out.println("  executeCycles   = " + fs.executeCycles);
    out.println("  totalExecuteTime   = " + fs.totalExecuteTime);
    out.println("  averageExecuteTime = " + fs.averageExecuteTime);
    dumpNodes(out, "inputs:    ", fs.nodes[INPUT]);
    dumpNodes(out, "processors:", fs.nodes[PROCESSOR]);
    dumpNodes(out, "outputs:   ", fs.nodes[OUTPUT]);
  }

  public void dumpNodes(PrintStream out, String label, ControlNode[] nodes)
  {
    if (nodes != null)
    {
      out.println("  " + label);
      for(int i=0; i<nodes.length; ++i)
        if (nodes[i] != null)
          out.println("    " + nodes[i]);
    }
    else
      out.println("  " + label + " none");
  }

  protected final String timeToString(long millis)
  {
    // Shows seconds modulo 1000, a dot, then milliseconds; 1234567 prints as 234.567.
    return (millis/1000)%1000 + "." + millis%1000;
  }

//
//  Commands
//
  protected void getCommands(Vector temp)
  {
    // The reset command is appended after the inherited commands.
    super.getCommands(temp);
    addCmd(temp, CMD_ID_RESET_STATISTICS, "resetStatistics", 0);
  }

  protected boolean doCommand(NodeCommandEvent event)
  {
    switch(event.getCommandId())
    {
      case CMD_ID_RESET_STATISTICS:
        synchronized(resetStatisticsLock)
        {
          // Only the flag changes here; run clears the counters at its next statistics pass,
          // within about ten seconds, and true marks the command as handled.
          resetStatistics = true;
        }
        return true;
      default:
        return super.doCommand(event);
    }
  }

//
//  NodeInfo
//
  public NodeInfo getStaticInfo()
  {
    return nodeInfo;
  }

//
//  fields
//
  private FreqSet[] sets;
  private boolean timeToDie;
  /**
   * Counts wakeups more than 50 ms later than planned across the whole engine.
   */
  private int lateStarts = 0;
  private int watchdogId;
  private WatchdogDriver wd;
  private boolean resetStatistics;
  /**
   * Guards resetStatistics, which doCommand sets and run reads and clears on different threads.
   */
  private Object resetStatisticsLock = new Object();

//
//  FreqSet
//
  class FreqSet
  {
    /**
     * Calls the outer freqToIndex and getCycleTime, so the frequencies property must be readable
     * at construction; the three order buckets start null and are allocated on first add.
     */
    FreqSet(ExecutionFrequencyEnum freq, long now)
    {
      this.freq  = freq;
      this.index = freqToIndex(freq);
      this.nodes = new ControlNode[3][];
      resetNextExecuteTime(now);
    }

    public void resetNextExecuteTime(long now)
    {
      if(index!=4) { // not minutely
	      nextExecuteTime = now + getCycleTime(freq);
      }
      else
      {
	    	// The next whole minute is used as the due time; 10:15:42.30 becomes 10:16:00.00.
	    	DsDateTime time = new DsDateTime(now);
        time.setSecond(0);
        time.setHundredth(0);
        time.setMinute(time.getMinute()+1);
        nextExecuteTime = time.getTimeMillis();

      }
    }

    public void add(ControlNode node)
    {
      // The order is resolved before the count changes, so an unknown order throws without
      // touching objectCount.
      int orderIndex = orderToIndex(node.getExecutionOrder());
      objectCount++;
      ControlNode[] array = nodes[orderIndex];
      if (array == null)
      {
        array = new ControlNode[10];
        nodes[orderIndex] = array;
      }
      // The first empty slot is reused, including slots freed by remove. When the bucket is full
      // it grows by 20: a full 10-slot array becomes 30 slots with the new node at index 10.
      for(int i=0; i<array.length; ++i)
      {
        if (array[i] == null)
        {
          array[i] = node;
          return;
        }
      }
      ControlNode[] temp = new ControlNode[array.length + 20];
      System.arraycopy(array, 0, temp, 0, array.length);
      temp[array.length] = node;
      nodes[orderIndex] = temp;
    }

    public boolean remove(ControlNode node)
    {
      for(int i=0; i<nodes.length; ++i)
      {
        ControlNode[] array = nodes[i];
        if (array == null) continue;
        for(int j=0; j<array.length; ++j)
        {
          // Nodes are matched by identity. The slot is nulled without shifting, which keeps the
          // run order of the other nodes and leaves a gap for the next add.
          if (array[j] == node)
          {
            objectCount--;
            array[j] = null;
            return true;
          }
        }
      }
      return false;
    }

    protected void checkSet(boolean profileNodes)
    {
      // The group runs once within 5 ms of its due time, so a sleep that ends slightly early still
      // fires it.
      if (System.currentTimeMillis() + 5 < nextExecuteTime) return;

      if ((this.index == NORMAL) && (getBoolean(DISPLAY_DOTS)))
        System.out.print('.');

      executeAll(profileNodes);

      // The next due time advances from the scheduled time to keep the cadence. Example: period
      // 100, due at 1000, a run ending at 1150 gives 1100, which is past, so an overrun is counted
      // and the due time becomes 1150 instead of running twice to catch up.
      nextExecuteTime += getCycleTime(freq);
      long now = System.currentTimeMillis();
      if (nextExecuteTime <= now) //overrun
      {
        // Overruns in the first ten cycles are not counted.
        if (executeCycles > 10) overruns++;
        nextExecuteTime = now;
      }

    }

    public void executeAll(boolean profileNodes)
    {
      long startTime = System.currentTimeMillis();
      // Inputs run first, then processors, then outputs, so processors see fresh inputs and
      // outputs see fresh results.
      executeNoLimit(nodes[INPUT], profileNodes);
      executeNoLimit(nodes[PROCESSOR], profileNodes);
      executeNoLimit(nodes[OUTPUT], profileNodes);
      long endTime = System.currentTimeMillis();
      totalExecuteTime += (float)(endTime - startTime);
      executeCycles++;
      // The average stays zero for the first ten cycles; 11 cycles totalling 55 ms give 5 ms.
      if (executeCycles > 10)
        averageExecuteTime = (float)(totalExecuteTime / (double)executeCycles);
    }

    private final void executeNoLimit(ControlNode[] array, boolean profileNodes)
    {
      if (array == null) return;
      for(int i=0; i<array.length; ++i)
        if (array[i] != null)
          executeNode(array[i], profileNodes);
    }

    protected void checkMinutely(boolean profileNodes)
    {
      if (System.currentTimeMillis() < nextExecuteTime) return;

      // The latch is a static field of ExecutableNode. While it is false a new minutely pass
      // begins, so the resume cursor and the slice time are cleared and the engine time refreshed;
      // it stays true until every node has run.
      if (!ExecutableNode.minutelyLatch)
      {
        tempOrder = 0;
        tempNode  = 0;
        tempExecuteTime = 0;
        ExecutableNode.minutelyLatch = true;
        ExecutableNode.currentEngineTime.setToCurrentDateTime();
      }

      // Each loop iteration gives the pass a 100 ms budget. If the nodes do not finish, the pass
      // resumes from the saved cursor on the next iteration; statistics are updated only once the
      // pass completes.
      if (executeLimited(profileNodes, 100))
      {
        totalExecuteTime += (float)tempExecuteTime;
        executeCycles++;
        averageExecuteTime = (float)(totalExecuteTime / (double)executeCycles);
        ExecutableNode.minutelyLatch = false;
        // The due time advances from the scheduled minute, not from the finish time, so a pass
        // spread over several slices keeps minute alignment.
        nextExecuteTime += 60L * 1000L;
      }
    }

    public boolean executeLimited(boolean profileNodes, long limit)
    {
      long startTime = System.currentTimeMillis();
      // Resumes at the bucket saved by the previous slice; each finished bucket moves the cursor
      // on and restarts the node position at 0.
      for(int i=this.tempOrder; i<nodes.length; ++i)
      {
        limit = executeLimit(nodes[i], profileNodes, limit);
        if (limit < 0) break;
        this.tempOrder++;
        tempNode = 0;
      }
      long endTime = System.currentTimeMillis();
      // Time is summed across all slices of a pass, so the minutely average covers the whole pass.
      tempExecuteTime += (endTime - startTime);
      return (limit >= 0);
    }

    private final long executeLimit(ControlNode[] array, boolean profileNodes, long limit)
    {
      long startTime = System.currentTimeMillis();

      // An empty bucket passes the whole remaining budget to the next one.
      if (array == null) return limit;
      for(int i=tempNode; i<array.length; ++i)
        if (array[i] != null)
        {
          executeNode(array[i], profileNodes);
          // The budget is checked after each node runs, so a slice can exceed it by one node's
          // time. Example: a 70 ms budget exhausted at slot 4 saves 5 as the resume position and
          // returns -1.
          if ((System.currentTimeMillis() - startTime) >= limit)
          { tempNode = i+1; return -1; }
        }
      // Returns the budget left for the next bucket; 100 minus 30 ms spent gives 70.
      return limit - (System.currentTimeMillis() - startTime);
    }

    protected void checkReadyForExecute(boolean profileNodes)
    {
      for(int i=0; i<nodes.length; ++i)
      {
        if (nodes[i] == null)
          continue;

        for(int j=0; j<nodes[i].length; ++j)
        {
          ControlNode node = nodes[i][j];

          // The flag is cleared before the node runs, so a trigger raised during its own execution
          // stays set and the node runs again on a later iteration. This group keeps no timing or
          // cycle statistics.
          if (node == null || !NodeUtil.isReadyForExecute(node))
            continue;

          NodeUtil.setReadyForExecute(node, false);
          executeNode(node, profileNodes);
        }
      }
    }

    public String toString() { return freq.tag; }

  // fields
    ExecutionFrequencyEnum freq;
    int index;
    long nextExecuteTime;
    ControlNode[][] nodes;
    int objectCount = 0;
    int lateStarts = 0;
    int overruns = 0;
    int executeCycles = 0;
    float totalExecuteTime = 0.0f;
    float averageExecuteTime = 0.0f;
    /**
     * Resume state for a minutely pass split over several slices: the time spent so far, the order
     * bucket and the slot within it.
     */
    int tempExecuteTime;
    int tempOrder;
    int tempNode;
  }

}
