/*
 * Holds the labels for a boolean's active and inactive states, defaulting to "Active" and
 * "Inactive". They are written as two UTF strings, active first, and read back in that order;
 * getString joins them with a comma, e.g. "Active,Inactive".
 */
package tridium.datax.types;

import java.io.IOException;

import tridium.datax.DxObject;
import tridium.datax.io.DxInputStream;
import tridium.datax.io.DxOutputStream;

public final class DxBooleanTags extends DxObject
{
  public final String getActive() { return active; }
  public final String getInactive() { return inactive; }

  public final void setActive(String s) { active = s; }
  public final void setInactive(String s) { inactive = s; }

  public final String getString()
  {
    return active + "," + inactive;
  }

  public final void writeExternal(DxOutputStream os) throws IOException
  {
    os.writeUTF(active);
    os.writeUTF(inactive);
  }

  public final void readExternal(DxInputStream is) throws IOException
  {
    active = is.readUTF();
    inactive = is.readUTF();
  }

  public DxBooleanTags()
  { 
    super(15); 
  }

  /**
   * Stores the labels as given; a null passed here stays null until a setter or readExternal
   * replaces it.
   */
  public DxBooleanTags(String active, String inactive)
  {
    super(15);
    this.active = active;
    this.inactive = inactive;
  }

  private String active = "Active";
  private String inactive = "Inactive";
}
