/*
 * Accumulates timing for one named block. start marks a moment, and each end adds the milliseconds
 * elapsed since then to the count, total, longest and shortest. end then restarts the clock, so
 * repeated end calls time back-to-back intervals.
 */
package tridium.util;

class BlockRecord
{
  public String getBlockName()
  {
    return blockName;
  }

  public void start()
  {
    lastStart = System.currentTimeMillis();
  }

  public void end()
  {
    long now = System.currentTimeMillis();
    long diff = now - lastStart;

    if (longest < diff)
    {
      longest = diff;
    }

    if (shortest > diff)
    {
      shortest = diff;
    }

    count++;
    total += diff;
    lastStart = now;
  }

  public double getAverage()
  {
    if (count == 0)
    {
      return 0;
    }
    return (double)total / (double)count;
  }

  public long getTotal()
  {
    return total;
  }

  public int getCount()
  {
    return count;
  }

  public long getLongest()
  {
    return longest;
  }

  public long getShortest()
  {
    return shortest;
  }

  public BlockRecord(String name, int t)
  {
    if (name == null)
    {
      blockName = "block" + t;
    }
    else
    {
      blockName = name;
    }
  }

  long total = 0;
  int count;
  /**
   * Extreme seeds so the first end call replaces both; before any end they still hold these
   * sentinels.
   */
  long longest = Long.MIN_VALUE;
  long shortest = Long.MAX_VALUE;
  String blockName;
  long lastStart;
}
