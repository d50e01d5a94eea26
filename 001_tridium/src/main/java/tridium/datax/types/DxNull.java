/*
 * Represents an absent value: its text is "null" and it writes nothing, so in an array only its
 * type code marks it.
 */
package tridium.datax.types;

import java.io.IOException;

import tridium.datax.DxObject;
import tridium.datax.io.DxInputStream;
import tridium.datax.io.DxOutputStream;

public final class DxNull extends DxObject
{  
  public final String getString() { return "null"; }

  public final void writeExternal(DxOutputStream os) throws IOException
  {
  }

  public final void readExternal(DxInputStream is) throws IOException
  {
  }

  public DxNull() { super(0); }
}
