/*
 * Contract that LogSupport works through, so one support class serves both log node kinds; each
 * implementer returns its own property numbers, so the buffer is property 13 in LogControlNode and
 * 5 in LogServiceNode.
 */
package tridium.log;

import tridium.foundation.FacetValues;
import tridium.log.dataspecies.DsLogRecordBuffer;
import tridium.web.cx.pub.data.Series;

/**
* Defines the property numbers used by LogSupport
*/
public interface Log
{			
	/**
	 * Each getter returns the implementer's property number for that slot, not the slot's value.
	 */
	public int getDescriptionProperty();
	public int getBufferProperty();
	public int getBufferSizeProperty();
	public int getStopWhenFullProperty();
	public int getArchiveSetupProperty();
	public int getLastArchiveTimestampProperty();
	public int getDoArchiveTriggerProperty();
	public int getDoClearTriggerProperty();
	public int getRecordedTriggerProperty();
	public int getArchivedTriggerProperty();

	public LogSupport getSupport();
	public DsLogRecordBuffer getBuffer();
	public FacetValues getBufferFacets();
	
	public String getDescription();
	public boolean isChartable();
	public Series getChartSeries();
}
