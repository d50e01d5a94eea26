/*
 * Records one error alert as four strings (severity, source, message and stack trace) alongside
 * the base record's timestamp. The alert constructor takes each string from an Alert and stamps
 * the record with the current time. The strings pass in one fixed order through externalization,
 * equality and copying. Tabular export turns them into a five-column row whose names and types
 * come from the parallel DX_NAMES and DX_TYPES arrays. The text form leaves out the stack trace.
 */
package tridium.log.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.datax.DxObject;
import tridium.datax.DxSetMetaData;
import tridium.datax.DxSetRow;
import tridium.datax.types.DxString;
import tridium.foundation.Alert;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

public class DsErrorLogRecord 
  extends DsLogRecord
{

//////////////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////////////

  public static final String SEVERITY_ELEMENT    = "severity";
  public static final String SOURCE_ELEMENT      = "source";
  public static final String MESSAGE_ELEMENT     = "message";
  public static final String STACK_TRACE_ELEMENT = "stackTrace";

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  public String getSeverity()  { return severity; }
  public void setSeverity( String val ) { this.severity = val; }

  public String getSource()  { return source; }
  public void setSource( String val ) { this.source = val; }
  
  public String getMessage()  { return message; }
  public void setMessage( String val ) { this.message = val; }
  
  public String getStackTrace()  { return stackTrace; }
  public void setStackTrace( String val ) { this.stackTrace = val; }

//////////////////////////////////////////////////////////////////////////
// DxSerializable
//////////////////////////////////////////////////////////////////////////

  public int getTypeCode() { return 89; }

//////////////////////////////////////////////////////////////////////////
// DsObject
//////////////////////////////////////////////////////////////////////////

  public Object clone() { return new DsErrorLogRecord( this ); }

  protected boolean doEquals( Object obj )       
  {
    if( obj instanceof DsErrorLogRecord )
    {
      DsErrorLogRecord that = (DsErrorLogRecord)obj;
      // All four strings must match, including the stack trace, which the text form omits. This
      // calls equals on this record's fields, so they must be non-null.
      return this.severity.equals( that.severity ) &&
             this.source.equals( that.source ) &&
             this.message.equals( that.message ) &&
             this.stackTrace.equals( that.stackTrace );
    }
    else
      return false;
  }
  
  protected void doCopyFrom( Object obj )        
  { 
    // An argument of any other type fails this cast, and the four string references are shared
    // with the source record.
    DsErrorLogRecord that = (DsErrorLogRecord)obj;
    this.severity = that.severity;
    this.source = that.source;
    this.message = that.message;
    this.stackTrace = that.stackTrace;
  }
  public String doToString( FacetValues facets ) 
  { 
    // For severity "high", source "driver" and message "timeout" this yields "high [driver]
    // timeout".
    return severity + " [" + source + "] " + message;
  }
  
  protected void doWriteExternal( ObjectOutput out ) throws IOException
  {
    // The reads in doReadExternal must mirror these four writes in the same order, and a null
    // field makes writeUTF throw NullPointerException.
    out.writeUTF( severity );
    out.writeUTF( source );
    out.writeUTF( message );
    out.writeUTF( stackTrace );
  }
  protected void doReadExternal( ObjectInput in ) throws IOException
  {
    severity = in.readUTF();
    source = in.readUTF();
    message = in.readUTF();
    stackTrace = in.readUTF();
  }

//////////////////////////////////////////////////////////////////////////
// DsSerializable
//////////////////////////////////////////////////////////////////////////

  public DxSetMetaData getDxSetMetaData( FacetValues facets )
  {
    return new DxSetMetaData( DX_TYPES, DX_NAMES );
  }

  public DxSetRow toDxSetRow( FacetValues facets )
  {
    // Five values in DX_NAMES order, with the timestamp first and the stack trace last.
    DxObject[] data = { getDxTimestamp(), new DxString( severity ), new DxString( source ), 
                        new DxString( message ), new DxString( stackTrace )};
    return new DxSetRow( data );
  }

//////////////////////////////////////////////////////////////////////////
// DataSpeciesInfo
//////////////////////////////////////////////////////////////////////////

  protected static final DataSpeciesInfo info = new DataSpeciesInfo( DsErrorLogRecord.class );

  static
  {
    info.setProgramAccessible( false );
    // Mirrors the DX_NAMES order: the timestamp element first, then four string elements.
    info.add( "tstamp",           62, 0 );
    info.add( SEVERITY_ELEMENT,   9,  0 );
    info.add( SOURCE_ELEMENT,     9,  0 );
    info.add( MESSAGE_ELEMENT,    9,  0 );
    info.add( STACK_TRACE_ELEMENT,     9,  0 );
  }

  public DataSpeciesInfo getInfo() { return info; }

//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

  public DsErrorLogRecord() {}
  
  public DsErrorLogRecord( Alert alert ) 
  {
    // Each field takes the alert's value at the moment of construction, and the record is stamped
    // with the current time in milliseconds.
    super( System.currentTimeMillis() );
    this.severity = alert.getSeverityString();
    this.source = alert.getSourceString();
    this.message = alert.getMessage();
    this.stackTrace = alert.getExceptionString();
  }

  public DsErrorLogRecord( DsErrorLogRecord original )
  {
    // copyFrom runs after the field initializers, so the empty defaults are replaced by the
    // original's strings.
    copyFrom( original );
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  private String severity     = "";
  /**
   * The string fields start empty, so a record built with the no-argument constructor can be
   * compared, printed and written before any setter runs.
   */
  private String source       = "";
  private String message      = "";
  private String stackTrace   = "";
  
  private static int[] DX_TYPES     = null;
  private static String[] DX_NAMES  = null;
  
  /**
   * Static initialization runs in textual order, so this block must follow the null initializers
   * above, or they would erase the arrays.
   */
  static
  {
    // Entry i is the type for DX_NAMES[i]; both arrays hold five entries, in step with the five
    // row values.
    DX_TYPES = new int[]
               {
                 10,
                 9,
                 9,
                 9,
                 9
               };

    DX_NAMES = new String[]
               {
                 "tstamp",
                 DsErrorLogRecord.SEVERITY_ELEMENT,
                 DsErrorLogRecord.SOURCE_ELEMENT,
                 DsErrorLogRecord.MESSAGE_ELEMENT,
                 DsErrorLogRecord.STACK_TRACE_ELEMENT
              };
  }

}
