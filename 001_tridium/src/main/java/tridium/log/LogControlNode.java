/*
 * Log node that samples one input property on each execute and appends the records to a buffer
 * owned by a LogSupport helper. That helper also gets the first claim on property changes,
 * triggers and commands. Subclasses name the input, build records and judge change of value.
 * Scheduling rests on nextLogTime: computeFirstTime sets it at init and when a schedule property
 * changes, execute skips until the clock reaches it, and computeNextTime moves it forward after
 * each write. initExecutable must run before execute, since it creates the holders that readInput
 * fills.
 */
package tridium.log;

import java.io.PrintStream;
import java.util.Vector;

import tridium.foundation.DataSpecies;
import tridium.foundation.FacetValues;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsBooleanStatus;
import tridium.foundation.dataspecies.DsColor;
import tridium.foundation.dataspecies.DsDate;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.dataspecies.DsDaysOfWeekBits;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsGenericBitString;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsTime;
import tridium.foundation.dataspecies.DsTimeRange;
import tridium.foundation.dataspecies.DsTimestamp;
import tridium.foundation.dataspecies.DsTrigger;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.node.ControlNode;
import tridium.foundation.node.ExecutableNode;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeConst;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.node.TriggerData;
import tridium.log.dataspecies.DsLogArchiveSetup;
import tridium.log.dataspecies.DsLogRecord;
import tridium.log.dataspecies.DsLogRecordBuffer;
import tridium.web.cx.pub.data.Series;

/**
* LogControlNode extends ControlNode.
*/
public abstract class LogControlNode
	extends ControlNode
	implements Log
{
////////////////////////////////////////////////////////////////
// ControlPoint Enums
////////////////////////////////////////////////////////////////

	public static final class CollectionModeEnum 
		extends tridium.foundation.Enum
	{
        /**
         * Type code 22, with the ordinals held in the static collectionModeVector; INTERVAL_MODE
         * is the default.
         */
        public final int getTypeCode() { return 22; }
		protected final Vector getOrdinalVector() { return collectionModeVector; }
    	public final  tridium.foundation.Enum  getDefault() { return INTERVAL_MODE; }
    	CollectionModeEnum(int ordinal, String tag) { super(ordinal, tag); }
	}	
		
	/**
	 * Type code 23, default PLOT_CHART; getChartSeries maps each constant onto a Series graph
	 * mode.
	 */
	public static final class ChartTypeEnum 
		extends tridium.foundation.Enum
	{
        public final int getTypeCode() { return 23; }
		protected final Vector getOrdinalVector() { return chartTypeOrdVector; }
    	public final  tridium.foundation.Enum  getDefault() { return PLOT_CHART; }
    	ChartTypeEnum(int ordinal, String tag) { super(ordinal, tag); }
	}
	
	    
////////////////////////////////////////////////////////////////
// LogControlNode
////////////////////////////////////////////////////////////////

	public LogControlNode() { }

	/**
	 * The description is property 4 of the inherited table; all the other numbers are this class's
	 * constants, with BUFFER at 13.
	 */
	public int getDescriptionProperty() { return 4; }
	public int getBufferProperty() { return BUFFER; }
	public int getBufferSizeProperty() { return BUFFER_SIZE; }
	public int getStopWhenFullProperty() { return STOP_WHEN_FULL; }
	public int getArchiveSetupProperty() { return ARCHIVE_SETUP; }
	public int getLastArchiveTimestampProperty() { return LAST_ARCHIVE_TIMESTAMP; }
	public int getDoArchiveTriggerProperty() { return DO_ARCHIVE_TRIGGER; }
	public int getDoClearTriggerProperty() { return DO_CLEAR_TRIGGER; }
	public int getRecordedTriggerProperty() { return RECORDED_TRIGGER; }
	public int getArchivedTriggerProperty() { return ARCHIVED_TRIGGER; }
	
	public LogSupport getSupport() { return support; }
	
	/**
	 * The cast holds only while property BUFFER stores the DsLogRecordBuffer species that the
	 * static block registers for it.
	 */
	public final DsLogRecordBuffer getBuffer() { return (DsLogRecordBuffer)get(BUFFER); }
	public FacetValues getBufferFacets() { return null; }
	public String getDescription() { return support.getDescription(); }
	public boolean isChartable() { return true; }

	/**
	 * Returns null whenever buildChartSeries does, which the base version always does, even though
	 * isChartable still reports true.
	 */
	public final Series getChartSeries()
	{ 
		Series series = buildChartSeries(getDescription());
		if (series == null) return null;
		
		// The mapping runs plot to 0, area to 1, bar to 2 and candle to 3, and the 3D types reuse
		// 2 and 3 with is3D set: BAR_CHART_3D gives mode 2 drawn in 3D.
		ChartTypeEnum cte = (ChartTypeEnum)getEnum(CHART_TYPE);
		if (cte == PLOT_CHART) series.graphMode = 0; 
		else if (cte == AREA_CHART) series.graphMode = 1; 			
		else if (cte == BAR_CHART) series.graphMode = 2; 
		else if (cte == CANDLE_CHART) series.graphMode = 3; 
		else if (cte == BAR_CHART_3D) { series.graphMode = 2; series.is3D = true; }
		else if (cte == CANDLE_CHART_3D) { series.graphMode = 3; series.is3D = true; }

		// enum series can't be drawn as bars, fall back to plot
		if (series.isEnum() && series.isBarGraph()) series.graphMode = 0;			
		// The colour is applied last, for every chart type; it defaults to 0xFF0000.
		series.graphRGB = ((DsColor)get(CHART_COLOR)).getRgb();

		return series;
	}
	
	/**
	 * Subclasses override this hook to supply a series; the chart settings are then applied on top
	 * of it by getChartSeries.
	 */
	protected Series buildChartSeries(String chartDescription) { return null; }
		
	////////////////////////////////////////////////////////////////
	// Node
	////////////////////////////////////////////////////////////////

	@Override
	public String getType() { return "Log"; }

	@Override
	public int[] getViews()
	{	
		// View 9 is listed first and is also what getDefaultView returns.
		return new int[] { 9, 8, 2, 3 };
	}

	@Override
	public int getDefaultView() { return 9; }
	
	@Override
	public DsUrl getIcon() { return icon; }
	
	@Override
	public String getSummaryString()
	{
		DsTimestamp s = (DsTimestamp)get(LAST_ARCHIVE_TIMESTAMP);	
		return "Archived: " + s;
	}
	
	@Override
	protected void notifyPropertyChange(NodePropertyChangeEvent e)
	{
		// When LogSupport claims a change, the schedule is left as it is.
		if (support.notifyPropertyChange(e)) return;

		switch(e.getProperty())
		{
			// Property 5 and the four schedule properties rebuild nextLogTime from scratch, so an
			// edited interval or time range takes effect at once instead of after the pending log
			// time.
			case 5:
			case COLLECTION_MODE:
			case DAYS_OF_THE_WEEK:
			case TIME_RANGE:
			case INTERVAL:
				computeFirstTime();
				break;
			
			default:
		}
	}
	
	@Override
	public void doHandleTrigger(TriggerData trigger)
	{
		// This node adds no trigger handling of its own; the archive and clear triggers reach
		// LogSupport through this call.
		support.doHandleTrigger(trigger);
	}

	////////////////////////////////////////////////////////////////
	// ExecutableNode
	////////////////////////////////////////////////////////////////
	
	public abstract int getInputProperty();
	
	@Override
	public void initExecutable()
	{
		// The schedule is computed after support.init. The clone gives value the same species as
		// the input, so readInput has a matching holder to fill.
		support.init();
		computeFirstTime();
		value  = (DataSpecies)get(getInputProperty()).clone();
		enable = new DsBooleanStatus();
	}
			
	/**
	 * Each early return after the full-buffer check leaves nextLogTime in the past, so in interval
	 * mode the node tries again on every later execute until a record is written.
	 */
	public final void execute()
	{ 
		// check if it's time to log again
		if (System.currentTimeMillis() < nextLogTime) return;
		
		// if full with stop flag set, then ignore input and just reset next log time
		if (support.isStoppedOnFull()) 
		{
			// A stopped full buffer still advances the schedule, so the node does not retry the
			// full check on every execute.
			computeNextTime();
			return;
		}

		// get inputs
		if (readInput(getInputProperty(), value) == false) return;
		// Unlike the input read, a false return here does not stop the execute; only enable's
		// boolean decides.
		readInput(LOG_ENABLE, enable);
		if (enable.getBoolean() == false) return;
		
		// Change of value filtering is skipped when the node executes on trigger, so each
		// triggered execute that passes the enable check reaches shouldLog, whatever the
		// collection mode.
		if (getExecutionFrequency() != NodeConst.EXECUTE_ON_TRIGGER && getEnum(COLLECTION_MODE) == COV_MODE)
		{
			// if change of value, then never log unless value(s) changed
			if (isChangeOfValue(value) == false) return;
			
			// only log inside the cov collection interval
			if (isInsideCollectionInterval() == false) return;
		}			

		// the time to log stuff
		if (shouldLog() == false) return;

		// build the record
	   	DsLogRecord record = buildRecord(value);

		// append it to the buffer
		support.appendRecord(record); 
		// Subclass outputs are written only after a record is appended, never on a skipped
		// execute.
		writeOutputs();
		
		// reset next log time
		computeNextTime();
	}
	
	/**
	 * Receives the single value holder created in initExecutable, which is refilled on every
	 * execute.
	 */
	protected abstract DsLogRecord buildRecord(DataSpecies input);
	
	/**
	 * Called only in change of value mode when the node does not execute on trigger; a false
	 * result skips the execute without touching nextLogTime.
	 */
	protected abstract boolean isChangeOfValue(DataSpecies lastInput);
	
	protected void writeOutputs() { }

	/**
	 * Hook for subclasses: a false return skips the record and leaves nextLogTime unchanged.
	 */
	protected boolean shouldLog() { return true; }
	
	protected void computeFirstTime()
	{
		// if execute on receipt of trigger, no time based logging, so just set first time to 0
		if (getExecutionFrequency() == NodeConst.EXECUTE_ON_TRIGGER)
		{
			nextLogTime = 0L;
		}
		
		// else if change of value, select some time a little away
		else if (getEnum(COLLECTION_MODE) == COV_MODE) 
		{
			// The first change of value record can come at the earliest TICK_TIME, 10 seconds,
			// after init or a schedule change. Once a record is written, computeNextTime sets 0
			// and the time gate stays open.
			nextLogTime = System.currentTimeMillis() + TICK_TIME;
		}
		
		// else it's interval, so set first time to start of today's collection interval
		else
		{
			DsTimeRange range = (DsTimeRange)get(TIME_RANGE);
			// Stepping from the range start in whole intervals keeps log times on that start's
			// grid: with a start of 08:00 and a 15 minute interval, logs fall at 08:00, 08:15 and
			// 08:30.
			nextLogTime = range.getStartTime().getTime();
			computeNextTime();
		}		
	}
	
	/**
	 * In interval mode this moves nextLogTime to the first step not before now. It then pushes the
	 * time to the next allowed day if the result lies outside the time range or falls on an
	 * unchecked weekday.
	 */
	protected void computeNextTime()
	{
		// compute next interval time for the interval collection mode only
		if (getExecutionFrequency() != NodeConst.EXECUTE_ON_TRIGGER && getEnum(COLLECTION_MODE) != COV_MODE)
		{
			// keep adding interval until greater or equal to context time
			long now = System.currentTimeMillis();
			// A time already in the future, as on a repeated call, is kept and only checked
			// against the range and the days.
			if (nextLogTime < now)
			{
				// be careful in case interval happens to be a negative value - code around
				long interval = getInt(INTERVAL);
				// For intervals below 1: the value -69 becomes 0 without the property being
				// changed, and any other value becomes 1 and is written back, so an interval of -5
				// is stored as 1.
				if (interval < 1L)
				{
					if (interval == -69L)
					{
						interval = 0L;
					}
					else 
					{
						interval = 1L;
						setInt(INTERVAL, (int)interval, getHandle());
					}
				}
				// A zero interval gives a zero delta, which cannot step the time forward: the next
				// time is then now, so the node logs at each execute.
				long delta = interval * 60L * 1000L;
				if (delta == 0L) nextLogTime = now;
				// Example: an interval of 5 gives a delta of 300000 ms, and a nextLogTime of 08:00
				// with now at 08:07 steps to 08:05, then 08:10, and stops there.
				while (nextLogTime < now) 
				{
					nextLogTime += delta;
				}
			}
			
			DsDateTime nextLogDT = new DsDateTime(nextLogTime);
			DsTimeRange collectionInterval = (DsTimeRange)get(TIME_RANGE);
			// Outside the range, the day search includes today only when the candidate is earlier
			// than today's start. So 06:00 before an 08:00 start gives today at 08:00, while a
			// candidate after the range end gives a later day.
			if (collectionInterval.includes(nextLogDT.getTime()) == false)
			{
				// see if it's on same day or before
				DsDateTime todayStartTime = new DsDateTime(DsDate.currentDate(), collectionInterval.getStartTime());
				setNextTimeToNextDay(nextLogDT.isBefore(todayStartTime));
			}
			else
			{
				// we are ok, make sure we are on next valid day of week
				int dayOfWeek = nextLogDT.getDate().getDayOfWeek();
				DsDaysOfWeekBits daysOfWeek = (DsDaysOfWeekBits)get(DAYS_OF_THE_WEEK);			
				// Inside the range but on an unchecked weekday, the search skips today and lands
				// on the next checked day at the range start.
				if (daysOfWeek.getBit(dayOfWeek) == false)
				{
					setNextTimeToNextDay(false);
				}
			}			
		}
		
		// else for on trigger or change of value modes, no time based entry
		else
		{
			nextLogTime = 0L;
		}
	}

	/**
	 * Checks at most seven days, starting from today or from tomorrow, and takes the first whose
	 * bit is set, at the range start time. With no bit set, nextLogTime becomes Long.MAX_VALUE and
	 * execute's time gate stays shut until the schedule is recomputed.
	 */
	private final void setNextTimeToNextDay(boolean includeToday)
	{
		DsDate nextDate = DsDate.currentDate();
    	if (includeToday == false) nextDate = nextDate.getNextDay();
		
		DsGenericBitString days = (DsDaysOfWeekBits)get(DAYS_OF_THE_WEEK);
		DsTime logTime = ((DsTimeRange)get(TIME_RANGE)).getStartTime();
		
		for(int i=0; i<7; ++i)
		{
			int day = nextDate.getDayOfWeek();
			if (days.getBit(day))
			{
				DsDateTime nextDateTime = new DsDateTime(nextDate, logTime);
				nextLogTime = nextDateTime.date().getTime();
				return;
			}
			nextDate = nextDate.getNextDay();
		}
		
		// if no next day, then just set to end of time
		nextLogTime = Long.MAX_VALUE;
	}
	
	private final boolean isInsideCollectionInterval()
	{
		// Uses the engine's current time rather than the system clock, and needs both the time of
		// day inside TIME_RANGE and the weekday inside DAYS_OF_THE_WEEK.
		if (((DsTimeRange)get(TIME_RANGE)).includes(ExecutableNode.currentEngineTime.getTime()) == false) return false;
		return ((DsDaysOfWeekBits)get(DAYS_OF_THE_WEEK)).includes(ExecutableNode.currentEngineTime.getDate());
	}
		
		
	////////////////////////////////////////////////////////////////
	// Commands
	////////////////////////////////////////////////////////////////

	@Override
	protected void getCommands(Vector list)
	{
		super.getCommands(list);
		// The inherited commands come first, and LogSupport's commands follow them in the list.
		support.getCommands(list);
	}

	public boolean doCommand(NodeCommandEvent c)
	{			
		// LogSupport gets the first claim on a command; only commands it declines reach
		// ControlNode.
		if (support.doCommand(c)) return true;	
		return super.doCommand(c);
	}
	
	////////////////////////////////////////////////////////////////
	// Debug
	////////////////////////////////////////////////////////////////

	public void dump()
	{
		PrintStream out = System.out;

		super.dump();
		
		out.println("  now         = " + System.currentTimeMillis());
		// Both times are printed raw, so the wait until the next log can be read off directly.
		out.println("  nextLogTime = " + nextLogTime + " " + new DsDateTime(nextLogTime));
		
		support.dump();
	}
		
	////////////////////////////////////////////////////////////////
	// Property meta data
	////////////////////////////////////////////////////////////////
	
	protected static final int TICK_TIME = 10 * 1000;	// tick time == 10 seconds
	
	// the ordinal vectors must exist before the enum constants are created
	private static Vector collectionModeVector = new Vector(2);
	/**
	 * COV_MODE is compared by identity in execute and in the scheduling methods; any other mode is
	 * treated as interval.
	 */
	public static final CollectionModeEnum COV_MODE = new CollectionModeEnum(0, "change_of_value");
	public static final CollectionModeEnum INTERVAL_MODE = new CollectionModeEnum(1, "interval");
	
	private static Vector chartTypeOrdVector = new Vector(5);
	public static final ChartTypeEnum PLOT_CHART = new ChartTypeEnum(0, "plot");
	public static final ChartTypeEnum AREA_CHART = new ChartTypeEnum(1, "area");
	public static final ChartTypeEnum BAR_CHART = new ChartTypeEnum(2, "bar");
	public static final ChartTypeEnum CANDLE_CHART = new ChartTypeEnum(3, "candle");
	/**
	 * The ordinals match graphMode only for the first four types; the 3D types map back onto modes
	 * 2 and 3.
	 */
	public static final ChartTypeEnum BAR_CHART_3D = new ChartTypeEnum(4, "bar_3d");
	public static final ChartTypeEnum CANDLE_CHART_3D = new ChartTypeEnum(5, "candle_3d");
	
	/**
	 * Each number is one more than the one before, so BUFFER is 13 and CHART_TEMPLATE_URL, the
	 * LAST_INDEX, is 30. Inserting a property renumbers every later one, and the Log getters
	 * follow them.
	 */
	public final static int FIRST_INDEX					= 13;
	public final static int BUFFER						= FIRST_INDEX;
	public final static int BUFFER_SIZE				    = BUFFER + 1;
	public final static int STOP_WHEN_FULL				= BUFFER_SIZE + 1;
	public final static int ARCHIVE_SETUP				= STOP_WHEN_FULL + 1;
	public final static int LAST_ARCHIVE_TIMESTAMP		= ARCHIVE_SETUP + 1;
	public final static int DO_ARCHIVE_TRIGGER			= LAST_ARCHIVE_TIMESTAMP + 1;
	public final static int DO_CLEAR_TRIGGER			= DO_ARCHIVE_TRIGGER + 1;
	public final static int RECORDED_TRIGGER			= DO_CLEAR_TRIGGER + 1;
	public final static int ARCHIVED_TRIGGER			= RECORDED_TRIGGER + 1;
	public final static int LOG_ENABLE					= ARCHIVED_TRIGGER + 1;
	public final static int LOG_ENABLE_DEFAULT			= LOG_ENABLE + 1;
	public final static int COLLECTION_MODE				= LOG_ENABLE_DEFAULT + 1;
	public final static int DAYS_OF_THE_WEEK			= COLLECTION_MODE + 1;
	public final static int TIME_RANGE					= DAYS_OF_THE_WEEK + 1;
	public final static int INTERVAL					= TIME_RANGE + 1;
	public final static int CHART_TYPE					= INTERVAL + 1;
	public final static int CHART_COLOR					= CHART_TYPE + 1;
	public final static int CHART_TEMPLATE_URL			= CHART_COLOR + 1;
	public final static int LAST_INDEX					= CHART_TEMPLATE_URL;
	
	protected static final NodeInfo nodeInfo = new NodeInfo(ControlNode.nodeInfo, LAST_INDEX);
	
	static
	{
		// The enable input falls back to LOG_ENABLE_DEFAULT, which starts as true, so a new node
		// logs unless it is switched off.
		nodeInfo.add(LOG_ENABLE, "logEnable", "enable", 26, 8, 170, new DsBooleanStatus()).addFacets().setInputDefault(LOG_ENABLE_DEFAULT);
		nodeInfo.add(BUFFER, 				"buffer",	 			91,	 	8, 1051141, new DsLogRecordBuffer());	
		// bufferSize is limited by facets to the range 1 to 11520, with a default of 60.
		nodeInfo.add(BUFFER_SIZE, 			"bufferSize",		5,				4, 65540, new DsInteger(60)).addFacets().setMin(1.0F).setMax(11520.0F);
		nodeInfo.add(STOP_WHEN_FULL, 		"stopWhenFull",		1, 				4, 4, new DsBoolean(false));
		nodeInfo.add(ARCHIVE_SETUP, 		"archiveSetup",		92, 		4, 4, new DsLogArchiveSetup());
		nodeInfo.add(LAST_ARCHIVE_TIMESTAMP,"lastArchiveTimestamp",	62, 			0, 134, new DsTimestamp());
		nodeInfo.add(DO_ARCHIVE_TRIGGER,	"doArchiveTrigger",		63, 			8, 32, new DsTrigger());
		nodeInfo.add(DO_CLEAR_TRIGGER,		"doClearTrigger",		63, 			8, 32, new DsTrigger());
		nodeInfo.add(RECORDED_TRIGGER,		"recordedTrigger",		63, 			8, 64, new DsTrigger());
		nodeInfo.add(ARCHIVED_TRIGGER,		"archivedTrigger",		63, 			8, 64, new DsTrigger());
		nodeInfo.add(LOG_ENABLE_DEFAULT, "logEnableDefault", 1, 4, 8196, new DsBoolean(true));
		nodeInfo.add(COLLECTION_MODE,	"collectionMode",	19, 	4, 65540, new DsEnum(INTERVAL_MODE));
		nodeInfo.add(DAYS_OF_THE_WEEK,	"daysOfTheWeek", 85, 	4, 65540, new DsDaysOfWeekBits().defaultBits());
		nodeInfo.add(TIME_RANGE,		"timeRange",		61, 		4, 65540, new DsTimeRange());	
		// The interval is in fixed minute units, matching the 60 * 1000 factor in computeNextTime;
		// its default is 1 minute.
		nodeInfo.add(INTERVAL,			"interval", 5, 4, 65540, new DsInteger(1)).addFacets().setFixedEngUnits(EngUnitsEnum.MINUTES);
		nodeInfo.add(CHART_TYPE,		"chartType",		19, 		7, 4, new DsEnum(PLOT_CHART));
		nodeInfo.add(CHART_COLOR,		"chartColor",		29,			7, 4, new DsColor(0xFF0000));
		nodeInfo.add(CHART_TEMPLATE_URL,"chartTemplateUrl",	64,			7, 4, new DsUrl());
	}

	@Override
	public NodeInfo getStaticInfo() { return nodeInfo; }

	////////////////////////////////////////////////////////////////
	// Attributes
	////////////////////////////////////////////////////////////////
	
	private LogSupport support = new LogSupport(this);
	/**
	 * Epoch milliseconds of the next allowed log: 0 opens the gate on every execute and
	 * Long.MAX_VALUE closes it.
	 */
	protected long nextLogTime;
	private DsBooleanStatus enable;
	/**
	 * Created in initExecutable from a clone of the input's value, then refilled from the input on
	 * every execute.
	 */
	protected DataSpecies value;

	private static DsUrl icon = Node.genIconUrl("trend.gif");
}
