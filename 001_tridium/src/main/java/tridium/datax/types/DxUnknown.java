package tridium.datax.types;

/**
 * DxUnknown is returned if the data type of a received value is
 * unknown.
 */

public class DxUnknown
  extends DxByteArray
{

  /* Internal Data */

  public String getString() { return "Unknown["+this.type+"]"; }

//////////////////////////////////////////////////////////////////////////
// DxUnknown
//////////////////////////////////////////////////////////////////////////

  public DxUnknown(int type)
  {
    // The received type code is kept so getString can report it, for example Unknown[42].
    super(type);
  }

}
