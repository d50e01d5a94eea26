package tridium.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * TimeTask
 * A simple utility for timing a procedure or
 * compiling statistics on an executional block.
 * This is <b>not</b> a way to (for example) time
 * a complex SQL query.
 *
*/
public class TimeTask {

    /**
     * Time a continuous procedural call block
     * @return the timer id, required by other
     * basic time methods
     */
    public static int startTiming() {
        // Ids are array indexes from 0 to MAX_TIMERS - 1, and the lowest free slot is claimed
        // first. A released id is handed out again, so an id kept after releaseTimer can end up
        // reading another caller's timer.
        for(int i = 0; i < MAX_TIMERS; i++) {
            if (timeList[i] == null) {
                timeList[i] = new TimeRecord();
                return i;
            }
        }
        // All MAX_TIMERS slots are in use until some are released.
        throw new IllegalStateException("No unused timers left.");
    }

    /**
     * Get the time since the previous checkpoint
     * and record a new checkpoint.
     * @param timerId the id returned by <code>startTiming()</code>
     */
    public static long checkPoint(int timerId) {
        // Every failure becomes IllegalArgumentException, whether the index is out of range or the
        // slot is null after release.
        try {
            long current = System.currentTimeMillis();
            // This is the gap since the time stored in last, which is then moved forward to now.
            long ret = current - timeList[timerId].last;
            timeList[timerId].last = current;
            return ret;
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid timer id: " + timerId);
        }
    }

    /**
     * Get the time between <code>startTiming()</code>
     * and the last check point.
     * @param timerId the id returned by startTiming()
     */
    public static long elapsedTime(int timerId) {
        try {
            // This reads the last checkpoint, not the clock, so the value only moves when
            // checkPoint is called. Example: started at 1000, checkpoint at 1500, asked at 2000,
            // it returns 500.
            return timeList[timerId].last - timeList[timerId].start;
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid timer id: " + timerId);
        }
    }

    /**
     * Release the timer and return the elapsed time
     * @param timerId the id returned by startTiming()
     */
    public static long releaseTimer(int timerId) {
        try {
            TimeRecord tr = timeList[timerId];
            timeList[timerId] = null;
            // Unlike elapsedTime, this measures from start up to the current clock.
            return System.currentTimeMillis() - tr.start;
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid timer id: " + timerId);
        }
    }

    /**
     * Start a time over.  Returns the time elapsed between
     * this call and the previous call to startTiming() or
     * resetTimer()
     * @param timerId the id returned by startTiming()
     */
    public static long resetTimer(int timerId) {
        long ret = 0;
        try {
            TimeRecord tr = timeList[timerId];
            timeList[timerId] = null;
            ret = System.currentTimeMillis() - tr.start;
            // The new record restarts the timer in the same slot, so the id stays valid.
            timeList[timerId] = new TimeRecord();
            return ret;
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid timer id: " + timerId);
        }
    }

    /**
     * Register a block time measurement
     * @param blockName the name of the procedural block
     * @return the block id, required by other block time methods
     */
    public static int registerBlock(String blockName) {
        for(int i = 0; i < MAX_BLOCKS; i++) {
            if (blockList[i] == null) {
                blockList[i] = new BlockRecord(blockName, i);
                return i;
            }
        }
        // All MAX_BLOCKS slots are taken until unregisterBlock frees one.
        throw new IllegalStateException("No unused block timers left.");
    }

    /**
     * Releases a block timer.  Note that this method
     * does not print any information about the block's
     * execution - to print information before releasing,
     * call <code>dumpBlock()</code> before calling
     * this method.
     * @param blockId the id returned by registerBlock()
     */
    public static void unregisterBlock(int blockId) {
        try {
            // Only an out-of-range id throws here. Unregistering a slot that is already free does
            // nothing.
            blockList[blockId] = null;
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid block id: " + blockId);
        }
    }

    /**
     * Print timing results with a PrintWriter
     * opened to System.out.
     * @param blockId the id of the block whose
     * statistics should be printed
     */
    public static void dumpBlock(int blockId) {
        dumpBlock(new PrintWriter(System.out), blockId);
    }

    /**
     * Print timing results with the PrintWriter
     * opened to the passed PrintStream
     * @param blockId the id of the block whose
     * statistics should be printed
     */
    public static void dumpBlock(PrintStream out, int blockId) {
        dumpBlock(new PrintWriter(out), blockId);
    }

    /**
     * Print timing results with the passed PrintWriter
     * @param blockId the id of the block whose
     * statistics should be printed
     */
    public static void dumpBlock(PrintWriter out, int blockId) {
        try {
            BlockRecord b = blockList[blockId];
            out.println(b.getBlockName());
            out.println("   Execution count: " + b.getCount());
            out.println("   Total time     : " + b.getTotal() + "ms");
            out.println("   Average time   : " + b.getAverage() + "ms");
            // Longest and shortest are skipped while the block has not run yet.
            if (b.getCount() > 0) {
                out.println("   Longest time   : " + b.getLongest() + "ms");
                out.println("   Shortest time  : " + b.getShortest() + "ms");
            }
            // The writer is flushed but never closed, so System.out or the caller's stream stays
            // open.
            out.flush();
        } catch (Exception e) {e.printStackTrace(System.out);
            throw new IllegalArgumentException("Invalid block id: " + blockId);
        }
    }

    /**
     * Dump results for all currently registered blocks
     * to System.out
     */
    public static void dumpAllBlocks() {
        dumpAllBlocks(new PrintWriter(System.out));
    }

    /**
     * Dump results for all currently registered blocks
     * to the passed PrintStream using a PrintWriter
     */
    public static void dumpAllBlocks(PrintStream out) {
        dumpAllBlocks(new PrintWriter(out));
    }

    /**
     * Dump results for all currently registered blocks
     * on the passed PrintWriter
     */
    public static void dumpAllBlocks(PrintWriter out) {
        for(int i = 0; i < blockList.length; i++) {
            if (blockList[i] != null) {
                dumpBlock(out, i);
            }
        }
    }

    /**
     * Mark the beginning of a procedural block
     * @param blockId the id of the block
     */
    public static void startBlock(int blockId) {
        try {
            blockList[blockId].start();
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid block id: " + blockId);
        }
    }

    /**
     * Mark the end of a procedural block
     * @param blockId the id of the block
     */
    public static void endBlock(int blockId) {
        try {
            blockList[blockId].end();
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid block id: " + blockId);
        }
    }

    /**
     * Get the block's total run time
     */
    public static long getBlockTotal(int blockId) {
        try {
            return blockList[blockId].getTotal();
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid block id: " + blockId);
        }
    }

    /**
     * Get the block's average run time
     */
    public static double getBlockAverage(int blockId) {
        try {
            return blockList[blockId].getAverage();
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid block id: " + blockId);
        }
    }

    /**
     * Get the longest run time
     */
    public static long getBlockMax(int blockId) {
        try {
            return blockList[blockId].getLongest();
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid block id: " + blockId);
        }
    }

    /**
     * Get the shortest run time
     */
    public static long getBlockMin(int blockId) {
        try {
            return blockList[blockId].getShortest();
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid block id: " + blockId);
        }
    }

    /**
     * Get the total execution count of the procedural block
     */
    public static long getExecutionCount(int blockId) {
        try {
            return blockList[blockId].getCount();
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid block id: " + blockId);
        }
    }

    /**
     * Reset the specified block
     */
    public static void resetBlock(int blockId) {
        try {
            BlockRecord old = blockList[blockId];
            // Keeps the name and id but drops all gathered statistics. An unregistered id fails on
            // old and throws IllegalArgumentException.
            blockList[blockId] = new BlockRecord(old.getBlockName(), blockId);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid block id: " + blockId);
        }
    }

    /**
    * Resets all blocks registered with registerBlock().
    */
    public static void resetAllBlocks() {
        for(int i = 0; i < blockList.length; i++) {
            if (blockList[i] != null) {
                BlockRecord old = blockList[i];
                blockList[i] = new BlockRecord(old.getBlockName(), i);
            }
        }
    }

///////////////////////////////////////////////////////////////
// Protected Implementation
///////////////////////////////////////////////////////////////

    public static final int MAX_TIMERS = 25;
    public static final int MAX_BLOCKS = 25;

    /**
     * Shared by every caller of the class. A null slot means free, and the id is the slot index.
     */
    protected static TimeRecord[] timeList =
        new TimeRecord[MAX_TIMERS];
    protected static BlockRecord[] blockList =
        new BlockRecord[MAX_BLOCKS];

}
