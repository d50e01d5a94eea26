package tridium.services.helpers;

import tridium.foundation.Alert;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeConst;
import tridium.foundation.node.NodeInfo;
import tridium.nre.Nre;

/**
 * Executes the registered nodes once per cycle time. The delay between nodes is tuned so a cycle
 * fills most of cycleTime without going over.
 */
public abstract
class PollEngineHelper extends SimpleEngineHelper implements NodeConst
{
  public boolean isDisabled() { return host.getBoolean(propOffset + DISABLED); }

  public void setInterNodeDelay(int delay) { host.setInt(propOffset + INTER_NODE_DELAY, delay, host.getHandle()); }

////////////////////////////////////////////////////////////////
// Runnable
////////////////////////////////////////////////////////////////

  public final void run()
  {
    // run/profiling stats
    int executeCycles = 0;
    int totalExecuteTime = 0;
    float averageExecuteTime = 0;
    float averageInterCycleDelay = 0;
    int overruns = 0;
    int lateStarts = 0;

    // time tracking
    long nextDeadline = Long.MAX_VALUE;
    long lastUpdate = Nre.ticks();
    long lastBedTime = 0;
    int totalIntercycleIntervals = 0;

    // "interNodeDelay": the delay between executing successive nodes.
    int interNodeDelay = 0;

    // remember when we started ..
    setStartTime(DsDateTime.currentDateTime().toString());

    while(!timeToDie && myThread == Thread.currentThread())
    {
      try
      {

        int cycleTime = getCycleTime();

        long startTicks = Nre.ticks();

        // check that this cycle started within 10 ms of the previous deadline (crude).
        if (startTicks - nextDeadline > 10)
        {
          // A start more than 10 ticks past the previous deadline counts as late. On the first
          // pass the deadline is Long.MAX_VALUE, so that pass is never late.
          lateStarts++;
        }


        if (isDisabled())
        {
          Thread.sleep(cycleTime);
          continue;
        }

        // update some times. Catch this update before executing (for later reference)

        if (lastBedTime != 0)
        {
          // This is the interval from one cycle start to the next. It is divided by executeCycles,
          // which does not yet count the current cycle.
          totalIntercycleIntervals += startTicks - lastBedTime;
          averageInterCycleDelay = (float)((double)totalIntercycleIntervals / executeCycles);
        }

        nextDeadline = startTicks + cycleTime;
        lastBedTime = startTicks;

        executeNodes(interNodeDelay);

        if (timeToDie)
            break;

        // Update statistics ..
        long nowTicks = Nre.ticks();
        executeCycles++;

        // update some execute cycle times -- now we know how long
        // it took us to do a complete cycle
        totalExecuteTime += (int)((nowTicks - startTicks) / 1000);
        averageExecuteTime = (float)((double)totalExecuteTime / executeCycles);

        // Adjust interNodeDelay so that a cycle takes between cycleTime minus
        // a tenth and cycleTime.
        long elapsed = nowTicks - startTicks;
        // With cycleTime 1000 the tolerance is 100, so a cycle of 900 to 1000 ticks leaves the
        // delay alone.
        int tolerance = cycleTime / 10;
        // Each node shares the error evenly. For example, cycleTime 1000, elapsed 1300 and 10
        // nodes lowers the delay by 30, clamped at 0. The step is skipped with no nodes, which
        // avoids dividing by zero.
        if (objectCount > 0 && (elapsed > cycleTime || elapsed < cycleTime - tolerance) )
        {
          // "(cycleTime-elapsed)" is negative or positive depending if we
          // are over or under a cycle time, so the adjustment might be negative too.
          interNodeDelay += (int) ((cycleTime-elapsed) / objectCount);

          // sleep time can't run negative
          if (interNodeDelay < 0) interNodeDelay = 0;
        }

        // set/fill out the stats for the profiling readout for the engine object
        if (nowTicks - lastUpdate > 5000)
        {
          lastUpdate = nowTicks;
          // A reset zeroes the local counters, including the tuned delay, before the values are
          // published.
          if (isResetStatistics())
          {
            averageExecuteTime = 0;
            totalExecuteTime = 0;
            executeCycles = 0;
            averageInterCycleDelay = 0;
            totalIntercycleIntervals = 0;
            lastBedTime = 0;
            lateStarts = 0;
            interNodeDelay = 0;
          }
          setAverageExecuteTime(averageExecuteTime);
          setTotalExecuteTime(totalExecuteTime);
          setExecuteCycles(executeCycles);
          setLateStarts(lateStarts);
          setAverageInterCycleDelay(averageInterCycleDelay);
          setLateStarts(lateStarts);
          setInterNodeDelay(interNodeDelay);
        }

        // The thread sleeps only for the time left to the deadline. Finishing more than the
        // tolerance past the deadline counts as an overrun.
        if (nowTicks < nextDeadline)
        {
          // sleep until the next deadline
          delta = nextDeadline - nowTicks;
          bedtime = Nre.ticks();
          Thread.sleep(delta);
        }
        else if (nowTicks > nextDeadline + tolerance)
        {
          overruns++;
          setOverruns(overruns);
        }

        setObjectCount(objectCount);
      }
      catch(Exception e)
      {
        // a stop, or a start that replaced this thread, ends the loop quietly
        if (timeToDie || myThread != Thread.currentThread())
            break;
        Sys.alert(new Alert(4, this, "Engine error", e));
      }
    }
  }

////////////////////////////////////////////////////////////////
// Execute helpers
////////////////////////////////////////////////////////////////

  private final void executeNodes(int interNodeDelay)
  {
    if (getDisplayDots())
      System.out.print(dotChar());

    for(int i = 0; i<nodes.length; i++)
    {
      if (nodes[i] != null)
      {
        try
        {
          executeNode(nodes[i]);

          if (interNodeDelay != 0)
            Thread.sleep(interNodeDelay);

        }
        catch(InterruptedException e)
        {
          // An interrupt during stop ends the pass; any other interrupt moves on to the next node.
          if (timeToDie) break;
        }
      }
    }
  }

////////////////////////////////////////////////////////////////
// Class methods
////////////////////////////////////////////////////////////////
  public static final int FIRST_INDEX = 10;
  /**
   * Engine properties start at 10, after those of SimpleEngineHelper.
   */
  public static final int DISABLED = FIRST_INDEX;
  public static final int INTER_NODE_DELAY = FIRST_INDEX + 1;

  public static final int LAST_INDEX = INTER_NODE_DELAY;
  public static final int PROP_COUNT = LAST_INDEX;


  /**
   * One past the last index, which here is 12.
   */
  public static int getPropCount() { return LAST_INDEX + 1; }

  public static void initProps(NodeInfo info, int index, int status)
  {
    // Base properties are registered first, at the same index.
    SimpleEngineHelper.initProps(info,index,status);

    info.add( index + DISABLED, "disabled", 1, status | 4, 4,
              new DsBoolean());

    info.add( index + INTER_NODE_DELAY, "interNodeDelay", 5, status | 0, 10,
              new DsInteger())
        .addFacets().setFixedEngUnits(EngUnitsEnum.MILLISECONDS);
  }

////////////////////////////////////////////////////////////////
// Abstracts
////////////////////////////////////////////////////////////////

  public abstract String getThreadName();
  protected abstract char dotChar();

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public PollEngineHelper(Node node, int propOffset)
  {
    super(node, propOffset);
  }
}
