/*
 * Holds one logged float sample: the base record's timestamp plus a DsFloatStatus carrying the
 * value and its status flags. Every accessor, along with equality, copying, text output and
 * externalization, delegates to that one status object. Tabular export produces a three-column row
 * of timestamp, value and status in DX_NAMES order. The column metadata can carry the
 * engineering-units abbreviation taken from the facets.
 */
package tridium.log.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.datax.DxObject;
import tridium.datax.DxSetMetaData;
import tridium.datax.DxSetRow;
import tridium.datax.types.DxFloat;
import tridium.datax.types.DxString;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.dataspecies.DsFloatSource;
import tridium.foundation.dataspecies.DsFloatStatus;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.enum_.EngUnitsEnum;

public class DsFloatLogRecord 
  extends DsLogRecord 
  implements DsFloatSource
{

//////////////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////////////

  public static final String VALUE_ELEMENT  = "value";
  public static final String STATUS_ELEMENT = "status";

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  public final float getFloat() { return value.getFloat(); }
  /**
   * setFloat and setValue write the same status value, and getFloat and getValue both read it.
   */
  public final void setFloat( float f )  { value.setFloat( f ); }

  public final float getValue() { return value.getFloat(); }
  public final void setValue( float f )  { value.setFloat( f ); }

  public final DsStatusFlags getStatus() { return value.getStatusFlags(); }
  public final void setStatus( DsStatusFlags s )  { value.setStatusFlags( s ); }

//////////////////////////////////////////////////////////////////////////
// DsObject
//////////////////////////////////////////////////////////////////////////

  public String doToString( FacetValues facets ) 
  {
    // The text form comes entirely from the status object, formatted with the given facets.
    return value.toString( facets );
  }

//////////////////////////////////////////////////////////////////////////
// DxSerializable
//////////////////////////////////////////////////////////////////////////

  public int getTypeCode() { return 86; }

//////////////////////////////////////////////////////////////////////////
// DsObject
//////////////////////////////////////////////////////////////////////////

  public Object clone() { return new DsFloatLogRecord( this ); }

  protected boolean doEquals( Object obj )       
  {
    if( obj instanceof DsFloatLogRecord )
    {
      DsFloatLogRecord that = (DsFloatLogRecord)obj;
      // Once the other object is a DsFloatLogRecord, equality rests on the status objects alone.
      return this.value.equals( that.value );
    }
    else return false;
  }
  
  protected void doCopyFrom( Object obj ) 
  { 
    DsFloatLogRecord that = (DsFloatLogRecord)obj;
    // Copies into this record's existing status object rather than replacing the reference.
    this.value.copyFrom( that.value ); 
  }

  protected void doWriteExternal( ObjectOutput out )
    throws IOException
  { 
    // The written form is whatever DsFloatStatus writes, and doReadExternal reads it back through
    // the matching readExternal.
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
    // A units attribute goes on column 1, the value column after tstamp at 0, only when the facets
    // give units other than NO_UNITS. Null facets or null units leave the metadata plain.
    if( facets != null && facets.getEngUnits() != null )
    {
      EngUnitsEnum e = facets.getEngUnits();
      if( e != EngUnitsEnum.NO_UNITS )
        meta.putColumnAttribute( 1, "units", new DxString( e.getAbbrTag() ) );
    }
    return meta;
  }

  public DxSetRow toDxSetRow( FacetValues facets )
  {
    // Values follow DX_NAMES order: timestamp, float value, then the status flags in export form.
    DxObject[] data = { getDxTimestamp(),
                        new DxFloat( value.getFloat() ),
                        value.toDxStatusFlags() };
    return new DxSetRow( data );
  }

//////////////////////////////////////////////////////////////////////////
// DataSpeciesInfo
//////////////////////////////////////////////////////////////////////////

  protected static final DataSpeciesInfo info = new DataSpeciesInfo( DsFloatLogRecord.class );

  static
  {
    info.setProgramAccessible( false );
    // Uses the same element order as DX_NAMES.
    info.add( "tstamp",             62, 0 );
    info.add( VALUE_ELEMENT,        7,  0 );
    info.add( STATUS_ELEMENT,       59, 0 );
  }

  public DataSpeciesInfo getInfo() { return info; }

//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

  public DsFloatLogRecord() {}
  
  public DsFloatLogRecord( DsFloatStatus v ) 
  {
    // Stamps the record with the current time in milliseconds before copying the given status into
    // this record's own status object.
    super( System.currentTimeMillis() );
    value.copyFrom( v );
  }

  public DsFloatLogRecord( DsFloatLogRecord original )
  {
    // The value field already holds a fresh status object when this body runs, so copyFrom fills
    // it rather than taking the original's.
    copyFrom( original );
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  private DsFloatStatus value = new DsFloatStatus();
  
  private static int[] DX_TYPES = null;
  private static String[] DX_NAMES = null;
  
  /**
   * Must remain after the null initializers of the two arrays, since static initializers run from
   * top to bottom.
   */
  static
  {
    // Entry i gives the type for DX_NAMES[i]; both arrays hold three entries, in step with the
    // three row values.
    DX_TYPES = new int[]
               {
                 10,
                 7,
                 11
               };

    DX_NAMES = new String[]
               {
                 "tstamp",
                 DsFloatLogRecord.VALUE_ELEMENT,
                 DsFloatLogRecord.STATUS_ELEMENT
               };
  }
}
