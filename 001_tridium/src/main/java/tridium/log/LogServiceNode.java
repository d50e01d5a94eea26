/*
 * Service-type log whose records arrive through appendRecord rather than from sampling an input. A
 * LogSupport bound to this node owns the buffer, the archive setup, triggers and commands. It
 * implements Log by returning its own property numbers, which start the buffer at 5, and it is
 * never chartable. initService and cleanupService are final, so subclasses hook in through
 * doInitService and doCleanupService. These run after support.init and before support.cleanup.
 */
package tridium.log;

import java.util.Vector;

import tridium.foundation.FacetValues;
import tridium.foundation.Service;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsTimestamp;
import tridium.foundation.dataspecies.DsTrigger;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.node.TriggerData;
import tridium.log.dataspecies.DsLogArchiveSetup;
import tridium.log.dataspecies.DsLogRecord;
import tridium.log.dataspecies.DsLogRecordBuffer;
import tridium.web.cx.pub.data.Series;

/**
* LogServiceNode is the base type for other logger nodes.
*/
public abstract class LogServiceNode
	extends Service
	implements Log
{
////////////////////////////////////////////////////////////////
// LogServiceNode
////////////////////////////////////////////////////////////////

	public LogServiceNode() { }
	
	/**
	 * The numbers come from this class's constants, so LogSupport finds the buffer at 5 here
	 * instead of 13 as in LogControlNode.
	 */
	public int getBufferProperty() { return BUFFER; }
	public int getBufferSizeProperty() { return BUFFER_SIZE; }
	public int getStopWhenFullProperty() { return STOP_WHEN_FULL; }
	public int getArchiveSetupProperty() { return ARCHIVE_SETUP; }
	public int getLastArchiveTimestampProperty() { return LAST_ARCHIVE_TIMESTAMP; }
	/**
	 * The description uses property 4, the same number LogControlNode returns.
	 */
	public int getDescriptionProperty() { return 4; }
	public int getDoArchiveTriggerProperty() { return DO_ARCHIVE_TRIGGER; }
	public int getDoClearTriggerProperty() { return DO_CLEAR_TRIGGER; }
	public int getRecordedTriggerProperty() { return RECORDED_TRIGGER; }
	public int getArchivedTriggerProperty() { return ARCHIVED_TRIGGER; }

	public LogSupport getSupport() { return support; }
	
	public final DsLogRecordBuffer getBuffer() { return (DsLogRecordBuffer)get(BUFFER); }
	public FacetValues getBufferFacets() { return null; }

	public String getDescription() { return support.getDescription(); }
	
	/**
	 * With no chart series, these logs are excluded from charting.
	 */
	public boolean isChartable() { return false; }
	public Series getChartSeries() { return null; }

	/**
	 * The only entry point for records here; it forwards straight to LogSupport, which applies the
	 * buffer rules.
	 */
	public void appendRecord(DsLogRecord record) { support.appendRecord(record); }
	
	////////////////////////////////////////////////////////////////
	// Node
	////////////////////////////////////////////////////////////////

	@Override
	public int[] getViews()
	{	
		// Unlike LogControlNode, view 9 is not offered; view 8 comes first and is the default.
		return new int[] { 8, 2, 3 };
	}

	@Override
	public int getDefaultView() { return 8; }
	
	@Override
	protected void notifyPropertyChange(NodePropertyChangeEvent e)
	{
		// Changes LogSupport declines are ignored, since this node has no schedule to recompute.
		if (support.notifyPropertyChange(e)) return;
	}
	
	@Override
	public void doHandleTrigger(TriggerData trigger)
	{
		support.doHandleTrigger(trigger);
	}

	////////////////////////////////////////////////////////////////
	// Service
	////////////////////////////////////////////////////////////////
	
	public abstract int getServiceType();
	
	@Override
	public final void initService()
	{
		// Support is set up before the subclass hook runs, so doInitService can already use the
		// buffer.
		support.init();
		doInitService();
	}
		
	public void doInitService() { }
	
	@Override
	public final void cleanupService()
	{
		// The subclass cleans up first, while the support is still in place, and support.cleanup
		// runs last.
		doCleanupService();
		
		support.cleanup();
	}
		
	public void doCleanupService() { }

	//////////////////////////////////////////////////////////////////////////
	// Commands
	//////////////////////////////////////////////////////////////////////////

	@Override
	protected void getCommands(Vector list)
	{
		super.getCommands(list);
		support.getCommands(list);
	}

	public boolean doCommand(NodeCommandEvent c)
	{			
		// LogSupport gets the first claim on a command; only commands it declines reach Service.
		if (support.doCommand(c)) return true;	
		return super.doCommand(c);
	}
	
	////////////////////////////////////////////////////////////////
	// Debug
	////////////////////////////////////////////////////////////////

	@Override
	public void dump()
	{
		super.dump();		
		// Support state is printed after the inherited dump.
		support.dump();
	}

	////////////////////////////////////////////////////////////////
	// Property meta data
	////////////////////////////////////////////////////////////////
		
	public final static int FIRST_INDEX					= 5;
	/**
	 * Each number is one more than the one before, from BUFFER at 5 to ARCHIVED_TRIGGER at 13,
	 * which is LAST_INDEX.
	 */
	public final static int BUFFER						= FIRST_INDEX;
	public final static int BUFFER_SIZE				    = BUFFER + 1;
	public final static int STOP_WHEN_FULL				= BUFFER_SIZE + 1;
	public final static int ARCHIVE_SETUP				= STOP_WHEN_FULL + 1;
	public final static int LAST_ARCHIVE_TIMESTAMP		= ARCHIVE_SETUP + 1;
	public final static int DO_ARCHIVE_TRIGGER			= LAST_ARCHIVE_TIMESTAMP + 1;
	public final static int DO_CLEAR_TRIGGER			= DO_ARCHIVE_TRIGGER + 1;
	public final static int RECORDED_TRIGGER			= DO_CLEAR_TRIGGER + 1;
	public final static int ARCHIVED_TRIGGER			= RECORDED_TRIGGER + 1;
	public final static int LAST_INDEX					= ARCHIVED_TRIGGER;

	protected static final NodeInfo nodeInfo = new NodeInfo(Service.nodeInfo, LAST_INDEX);
	
	static
	{
		nodeInfo.add(BUFFER, 				"buffer",	 			91,	 	8, 1051141, new DsLogRecordBuffer());	
		// bufferSize is limited by facets to the range 1 to 1000, with a default of 100.
		nodeInfo.add(BUFFER_SIZE, 			"bufferSize",		5,				4, 65540, new DsInteger(100)).addFacets().setMin(1.0F).setMax(1000.0F);
		nodeInfo.add(STOP_WHEN_FULL, 		"stopWhenFull",		1, 				4, 4, new DsBoolean(false));
		// Unlike LogControlNode, which starts from a plain DsLogArchiveSetup, the default here
		// comes from createDaily.
		nodeInfo.add(ARCHIVE_SETUP, 		"archiveSetup",		92, 		4, 4, DsLogArchiveSetup.createDaily());
		nodeInfo.add(LAST_ARCHIVE_TIMESTAMP, "lastArchiveTimestamp",62, 		0, 134, new DsTimestamp());
		nodeInfo.add(DO_ARCHIVE_TRIGGER, 	"doArchiveTrigger",	63, 				8, 32, new DsTrigger());
		nodeInfo.add(DO_CLEAR_TRIGGER, 		"doClearTrigger",	63, 				8, 32, new DsTrigger());
		nodeInfo.add(RECORDED_TRIGGER,		"recordedTrigger",	63, 				8, 64, new DsTrigger());
		nodeInfo.add(ARCHIVED_TRIGGER,		"archivedTrigger",	63, 				8, 64, new DsTrigger());
	}

	@Override
	public NodeInfo getStaticInfo() { return nodeInfo; }

	////////////////////////////////////////////////////////////////
	// Attributes
	////////////////////////////////////////////////////////////////
	
	private LogSupport support = new LogSupport(this);
}
