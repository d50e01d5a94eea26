/*
 * Holds one logged boolean sample: the base record's timestamp plus a DsBooleanStatus that carries
 * both the value and its status flags. The accessor pairs all read or write that single status
 * object. Serialization, equality, copying and text output are delegated to it as well. For
 * tabular export, each record becomes a three-column row of timestamp, value and status that
 * matches the DX_NAMES and DX_TYPES arrays, and the column metadata can also carry tags taken from
 * the facets.
 */
package tridium.log.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.datax.DxObject;
import tridium.datax.DxSetMetaData;
import tridium.datax.DxSetRow;
import tridium.datax.types.DxBoolean;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.dataspecies.DsBooleanSource;
import tridium.foundation.dataspecies.DsBooleanStatus;
import tridium.foundation.dataspecies.DsStatusFlags;

public class DsBooleanLogRecord 
  extends DsLogRecord 
  implements DsBooleanSource
{

//////////////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////////////

  public static final String VALUE_ELEMENT  = "value";
  public static final String STATUS_ELEMENT = "status";

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  public final boolean getBoolean() { return value.getBoolean(); }
  /**
   * setBoolean and setValue are two names for the same write to the status object, just as
   * getBoolean and isValue are for the read.
   */
  public final void setBoolean( boolean b ) { value.setBoolean( b ); }
  
  public final boolean isValue() { return value.getBoolean(); }
  public final void setValue( boolean b )  { value.setBoolean( b ); }
  
  public final DsStatusFlags getStatus() { return value.getStatusFlags(); }
  public final void setStatus( DsStatusFlags s )  { value.setStatusFlags( s ); }

  /**
   * Returns the record's own status object itself, so changes made through it alter this record.
   */
  public final DsBooleanStatus getStatusValue() { return value; }

//////////////////////////////////////////////////////////////////////////
// DsObject
//////////////////////////////////////////////////////////////////////////

  public String doToString( FacetValues facets ) 
  { 
    return value.toString( facets ); 
  }

//////////////////////////////////////////////////////////////////////////
// DxSerializable
//////////////////////////////////////////////////////////////////////////

  public int getTypeCode() { return 84; }

//////////////////////////////////////////////////////////////////////////
// DsObject
//////////////////////////////////////////////////////////////////////////

  public Object clone() { return new DsBooleanLogRecord( this ); }

  protected boolean doEquals( Object obj )       
  {
    if( obj instanceof DsBooleanLogRecord )
    {
      DsBooleanLogRecord that = (DsBooleanLogRecord)obj;
      // Once the other object is a DsBooleanLogRecord, equality rests on the two status objects
      // alone.
      return this.value.equals( that.value );
    }
    else return false;
  }
  
  protected void doCopyFrom( Object obj ) 
  { 
    DsBooleanLogRecord that = (DsBooleanLogRecord)obj;
    // Copies into the existing status object, so this record keeps its own instance.
    this.value.copyFrom( that.value ); 
  }

  protected void doWriteExternal( ObjectOutput out )
    throws IOException
  { 
    // Only the status object is written, so its writeExternal sets the layout and doReadExternal
    // must read it through the matching readExternal.
    value.writeExternal( out ); 
  }

  protected void doReadExternal( ObjectInput in )
    throws IOException
  { 
    value.readExternal( in ); 
  }

//////////////////////////////////////////////////////////////////////////
// DsSerializable
//////////////////////////////////////////////////////////////////////////

  public DxSetMetaData getDxSetMetaData( FacetValues facets )
  {
    DxSetMetaData meta = new DxSetMetaData( DX_TYPES, DX_NAMES );
    // Tags are attached only when facets and their tags are both present. Index 1 is the value
    // column, because DX_NAMES lists tstamp at 0 and value at 1.
    if( facets != null && facets.getTags() != null )
    {
      // Put the Tags as an attribute on the column
      meta.putColumnAttribute( 1, "tags", facets.getTags().toDxObject() );
    }
    return meta;
  }

  public DxSetRow toDxSetRow( FacetValues facets )
  {
    // The row follows DX_NAMES order: timestamp, then the boolean value, then the status flags in
    // export form.
    DxObject[] data = { getDxTimestamp(),
                        new DxBoolean( value.getBoolean() ),
                        value.toDxStatusFlags() };
    return new DxSetRow( data );
  }

//////////////////////////////////////////////////////////////////////////
// DataSpeciesInfo
//////////////////////////////////////////////////////////////////////////

  protected static final DataSpeciesInfo info = new DataSpeciesInfo( DsBooleanLogRecord.class );

  static
  {
    info.setProgramAccessible( false );
    // The element order here mirrors DX_NAMES.
    info.add( "tstamp",           62, 0 );
    info.add( VALUE_ELEMENT,      1,  0 );
    info.add( STATUS_ELEMENT,     59, 0 );
  }

  public DataSpeciesInfo getInfo() { return info; }

//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

  public DsBooleanLogRecord() {}
  
  public DsBooleanLogRecord( DsBooleanStatus v ) 
  {
    // Stamps the record with the current time and then copies the given status into this record's
    // own status object.
    super( System.currentTimeMillis() );
    value.copyFrom( v );
  }

  public DsBooleanLogRecord( DsBooleanLogRecord original )
  {
    // The value field already holds a fresh status object when this body runs, so copyFrom fills
    // that object rather than taking the original's.
    copyFrom( original );
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  private DsBooleanStatus value = new DsBooleanStatus();
  
  private static int[] DX_TYPES = null;
  private static String[] DX_NAMES = null;
  
  /**
   * Must stay after the null initializers of DX_TYPES and DX_NAMES, because static initialization
   * runs top to bottom and a later null assignment would replace these arrays.
   */
  static
  {
    DX_TYPES = new int[]
               {
                 10,
                 4,
                 11
               };

    DX_NAMES = new String[]
               {
                 "tstamp",
                 DsBooleanLogRecord.VALUE_ELEMENT,
                 DsBooleanLogRecord.STATUS_ELEMENT
               };
  }
}
