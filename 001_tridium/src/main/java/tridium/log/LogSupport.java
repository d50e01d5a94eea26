/*
 * Provides the behaviour shared by log nodes. It wraps one object that is both the ExecutableNode
 * and the Log, and keeps the record buffer in a node property. Commands, triggers and property
 * changes are routed here to clear, archive or resize that buffer. appendRecord is the main data
 * path: it drops the record when the log is stopped on full; otherwise it appends the record,
 * stores the buffer again, fires the recorded trigger and may request an archive through
 * checkNearFull. Archiving is handed to the LogService. The last-archive timestamp property splits
 * buffered records into archived and unarchived counts.
 */
package tridium.log;

import java.io.PrintStream;
import java.util.Vector;

import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsTimestamp;
import tridium.foundation.dataspecies.DsTrigger;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.node.ExecutableNode;
import tridium.foundation.node.TriggerData;
import tridium.log.dataspecies.DsLogArchiveSetup;
import tridium.log.dataspecies.DsLogRecord;
import tridium.log.dataspecies.DsLogRecordBuffer;
import tridium.services.LogService;

public class LogSupport
{


////////////////////////////////////////////////////////////////
// Helpers
////////////////////////////////////////////////////////////////

  public String getDescription() 
  {
    // While the description property still holds its default, the node name is used instead;
    // otherwise the stored text is returned trimmed.
    int descProp = log.getDescriptionProperty();
    if (node.isPropertyDefault(descProp))
      return node.getName();
    else
      return node.getString(descProp).trim();
  }

  public void init()
  {
    // Resizes the buffer from the configured property and then checks the unarchived share at
    // once, so init can itself start an archive.
    int bufferSize = node.getInt( log.getBufferSizeProperty() );
    log.getBuffer().resetSize( bufferSize );
    checkNearFull();
  }

  public void cleanup()
  {

  }


////////////////////////////////////////////////////////////////
// Node
////////////////////////////////////////////////////////////////

  public boolean notifyPropertyChange( NodePropertyChangeEvent event )
  {
    // Only the buffer-size property is handled; returning false leaves any other property to the
    // caller. The new value must be a DsInteger or the cast fails.
    if (event.getProperty() == log.getBufferSizeProperty())
    {
      int newSize = ( (DsInteger) event.getNewValue() ).getInt();
      log.getBuffer().resetSize( newSize );
      return true;
    }
    return false;
  }


////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  public void getCommands( Vector cmds )
  {
    // All three commands share these flags, and each id registered here must match a case in
    // doCommand.
    int flags = 9;
    node.addCmd( cmds, 14,                "clear",                flags );
    node.addCmd( cmds, 20,                "archive",              flags );
    node.addCmd( cmds, 25,                "clearLastArchive",     flags );
  }

  public boolean doCommand( NodeCommandEvent ev )
  {
    // command ids as registered in getCommands()
    switch( ev.getCommandId() )
    {
      case 14:
        clear( ev.getWho() );
        return true;

      case 20:
        archive();
        return true;
        
      case 25:
        clearLastArchiveTimestamp( ev.getWho() );
        return true;
    }
    return false;
  }

  public void clear( int who )
  {
    // Clearing swaps in an empty clone of the current buffer through the node property, so the
    // change is made on behalf of the given who.
    DsLogRecordBuffer clone = log.getBuffer().emptyClone();
    node.set( log.getBufferProperty(), clone, who );
  }

  public void clearLastArchiveTimestamp( int who )
  {
    // Stores a default-constructed DsTimestamp, which the stopped-on-full, near-full and dump
    // computations then read through getLastArchiveTimestamp.
    node.set( log.getLastArchiveTimestampProperty(), new DsTimestamp(), who );
  }


////////////////////////////////////////////////////////////////
// Triggers
////////////////////////////////////////////////////////////////

  public void doHandleTrigger( TriggerData data )
  {
    if (data.getTargetProperty() == log.getDoArchiveTriggerProperty()) 
    {
      archive();
    }
    else if (data.getTargetProperty() == log.getDoClearTriggerProperty())
    {
      // A clear that comes from a trigger uses the node's own handle as who.
      clear( node.getHandle() );
    }
    else System.out.println( "Unhandled trigger: " + node + " -> " + data );
  }


////////////////////////////////////////////////////////////////
// Record
////////////////////////////////////////////////////////////////

  /**
   * Get the stopWhenFull property value.
   */
  public final boolean getStopWhenFull()
  {
    int prop = log.getStopWhenFullProperty();
    return node.getBoolean( prop );
  }
  
  public final long getLastArchiveTimestamp()
  {
    int prop = log.getLastArchiveTimestampProperty();
    return ((DsTimestamp)node.get( prop )).getMillis();
  }
  
  public final DsLogArchiveSetup getArchiveSetup()
  {
    int prop =  log.getArchiveSetupProperty();
    return (DsLogArchiveSetup)node.get( prop );
  }

  public boolean isStoppedOnFull()
  {
    // The log counts as stopped only when stopWhenFull is set and the buffer reports itself full
    // of records unarchived since this timestamp; with stopWhenFull false the result is false.
    long lastArchive = getLastArchiveTimestamp();
    boolean stoppedOnFull = 
      getStopWhenFull() &&
      (log.getBuffer().isFullOfUnarchivedRecords( lastArchive ) );
    
    return stoppedOnFull;
  }

  public void appendRecord( DsLogRecord record )
  {
    // While stopped on full, the record is dropped: there is no append, no recorded trigger and no
    // near-full check.
    if (isStoppedOnFull())
      return;

    DsLogRecordBuffer buf = log.getBuffer();

    buf.append( record );
    // The buffer was changed in place, so the same instance is stored again with forceSet under
    // the node's own handle.
    node.forceSet( log.getBufferProperty(), buf, node.getHandle() );

    // The recorded trigger fires before the near-full check, and that check may then start an
    // archive.
    node.writeOutput( log.getRecordedTriggerProperty(), new DsTrigger() );
    checkNearFull();
  }

  public void checkNearFull()
  {
    DsLogArchiveSetup setup = getArchiveSetup();
    // Near-full archiving runs only when the archive setup enables it; then a percentage of 80 or
    // more archives, so 79 does nothing and 80 calls archive.
    if (setup.isNearFull())
    {
      long lastArchive = getLastArchiveTimestamp();
      int percent = log.getBuffer().getPercentageUnarchived( lastArchive );
      if (percent >= 80) archive();
    }
  }

  /**
   * Looks up the service registered under 3, casts it to LogService and asks it to archive this
   * log.
   */
  public void archive() 
  {
    ((LogService)Sys.service( 3 )).archive( log );
  }

  public void fireArchivedTrigger()
  {
    node.writeOutput( log.getArchivedTriggerProperty(), new DsTrigger() );
  }


////////////////////////////////////////////////////////////////
// Misc
////////////////////////////////////////////////////////////////

  public void dump()
  {
    // Prints buffer statistics to standard output, with the archived and unarchived counts split
    // at the last-archive timestamp.
    PrintStream output = System.out;

    DsLogRecordBuffer buf = log.getBuffer();
    long archive          = getLastArchiveTimestamp();

    output.println( "  size            = " + buf.size() );
    output.println( "  capacity        = " + buf.capacity() );
    output.println( "  archiveCount    = " + buf.getArchivedRecordCount( archive ) );
    output.println( "  unarchiveCount  = " + buf.getUnarchivedRecordCount( archive ) );
    output.println( "  percentage full = " + buf.getPercentageUnarchived( archive ) );
  }

  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public LogSupport( ExecutableNode n ) 
  { 
    node = n; 
    // The node must also implement Log, or this cast throws ClassCastException and construction
    // fails.
    log = (Log)node;
  }
  
  private Log log;
  private ExecutableNode node;
}
