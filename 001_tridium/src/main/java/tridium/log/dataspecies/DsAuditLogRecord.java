/*
 * Represents one audit log entry: the base record's timestamp plus user name, source and action
 * strings. The three strings are written and read in a fixed order for external serialization.
 * Tabular export turns each entry into a four-column row, timestamp first, whose names and type
 * codes come from the parallel DX_NAMES and DX_TYPES arrays. Copy construction and clone both go
 * through copyFrom, which hands the work to doCopyFrom.
 */
package tridium.log.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.datax.DxObject;
import tridium.datax.DxSetMetaData;
import tridium.datax.DxSetRow;
import tridium.datax.types.DxString;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

public class DsAuditLogRecord 
  extends DsLogRecord
{

//////////////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////////////

  public static final String USER_ELEMENT          = "userName";
  public static final String SOURCE_ELEMENT        = "source";
  public static final String AUDIT_ACTION_ELEMENT  = "auditAction";

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  public String getUserName ()  { return userName; }
  public void setUserName ( String val ) { this.userName = val; }

  public String getSource ()  { return source; }
  public void setSource ( String val ) { this.source = val; }

  public String getAuditAction ()  { return auditAction; }
  public void setAuditAction ( String val ) { this.auditAction = val; }
  
  
  
//////////////////////////////////////////////////////////////////////////
// DxSerializable
//////////////////////////////////////////////////////////////////////////

  public int getTypeCode() { return 88; }

//////////////////////////////////////////////////////////////////////////
// DsObject
//////////////////////////////////////////////////////////////////////////

  public Object clone() { return new DsAuditLogRecord( this ); }

  protected boolean doEquals( Object obj )       
  {
    if( obj instanceof DsAuditLogRecord )
    {
      DsAuditLogRecord that = (DsAuditLogRecord)obj;
      // Equality compares the three strings in turn and calls equals on this record's fields, so
      // they must be non-null.
      return this.userName.equals( that.userName ) &&
             this.source.equals( that.source ) &&
             this.auditAction.equals( that.auditAction );
    }
    else
      return false;
  }
  
  protected void doCopyFrom( Object obj )        
  { 
    // The argument must be a DsAuditLogRecord, or the cast fails. String references are shared
    // rather than copied.
    DsAuditLogRecord that = (DsAuditLogRecord)obj;
    this.userName = that.userName;
    this.source = that.source;
    this.auditAction = that.auditAction;
  }
  public String doToString( FacetValues facets ) 
  { 
    // For user "ops", source "panel" and action "login" this gives "ops [panel] login".
    return userName + " [" + source + "] " + auditAction;
  }
  
  protected void doWriteExternal( ObjectOutput out ) throws IOException
  {
    // The order of these writes must match the reads in doReadExternal exactly, and writeUTF
    // throws NullPointerException if a field is null.
    out.writeUTF( userName );
    out.writeUTF( source );
    out.writeUTF( auditAction );
    
  }
  protected void doReadExternal( ObjectInput in ) throws IOException
  {
    userName = in.readUTF();
    source = in.readUTF();
    auditAction = in.readUTF();
    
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
    // Values follow the DX_NAMES order so that each one lands under its column name.
    DxObject[] data = { getDxTimestamp(), new DxString( userName ), new DxString( source ), 
                        new DxString( auditAction )};
    return new DxSetRow( data );
  }

//////////////////////////////////////////////////////////////////////////
// DataSpeciesInfo
//////////////////////////////////////////////////////////////////////////

  protected static final DataSpeciesInfo info = new DataSpeciesInfo( DsAuditLogRecord.class );

  static
  {
    info.setProgramAccessible( false );
    // The element order here mirrors DX_NAMES, starting with the timestamp element.
    info.add( "tstamp",              62, 0 );
    info.add( USER_ELEMENT,          9,  0 );
    info.add( SOURCE_ELEMENT,        9,  0 );
    info.add( AUDIT_ACTION_ELEMENT,  9,  0 );
  }

  public DataSpeciesInfo getInfo() { return info; }

//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

  public DsAuditLogRecord() {}
  
  /**
   * Stamps the record with the current wall-clock time in milliseconds before storing the three
   * strings.
   */
  public DsAuditLogRecord( String user, String source, String action ) 
  {
    super( System.currentTimeMillis() );
    this.userName = user;
    this.source = source;
    this.auditAction = action;
    
  }

  public DsAuditLogRecord( DsAuditLogRecord original )
  {
    // Field initializers have already set the strings to empty before copyFrom overwrites them
    // with the original's values.
    copyFrom( original );
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  private String userName     = "";
  /**
   * The strings start empty, so a record built with the no-argument constructor can be compared,
   * printed and written before any setter runs.
   */
  private String source       = "";
  private String auditAction       = "";
  private static int[] DX_TYPES     = null;
  private static String[] DX_NAMES  = null;
  
  /**
   * Static initializers run in textual order, so this block must stay after the null initializers
   * above; otherwise those assignments would erase the arrays.
   */
  static
  {
    // Entry i is the column type for DX_NAMES[i], and the two arrays must keep the same length,
    // here four.
    DX_TYPES = new int[]
               {
                 10,
                 9,
                 9,
                 9
               };

    DX_NAMES = new String[]
               {
                 "tstamp",
                 DsAuditLogRecord.USER_ELEMENT,
                 DsAuditLogRecord.SOURCE_ELEMENT,
                 DsAuditLogRecord.AUDIT_ACTION_ELEMENT              
              };
  }

}
