/*
 * Holds three event priorities as a data species value: one for the transition to offnormal, one
 * to fault and one to normal. They can be read or written by name or by index 0 to 2, compared and
 * copied field by field, and written to or read from a stream as three ints. The static info
 * describes the value to the framework with one property per field. A new instance from the
 * no-argument constructor starts with 255 in all three.
 */
package tridium.notification.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

public class DsEventPriorities extends DataSpecies
{

  ////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public final static int UNKNOWN = -1;

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private int toOffnormalPriority;
  private int toFaultPriority;
  private int toNormalPriority;

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  // index 0 = to-offnormal, 1 = to-fault, 2 = to-normal
  public int getPriority(int index)
  {
    // Index order matches the names: getPriority(1) returns toFaultPriority, and any other index,
    // such as 3 or -1, throws IllegalArgumentException with no message.
    if (index == 0)
    {
      return toOffnormalPriority;
    }
    else if (index == 1)
    {
      return toFaultPriority;
    }
    else if (index == 2)
    {
      return toNormalPriority;
    }
    else
    {
      throw new IllegalArgumentException();
    }
  }

  public void setPriority(int index, int priority)
  {
    // Uses the same index order as getPriority; a bad index throws before anything is stored, so
    // all three fields stay unchanged.
    if (index == 0)
    {
      toOffnormalPriority = priority;
    }
    else if (index == 1)
    {
      toFaultPriority = priority;
    }
    else if (index == 2)
    {
      toNormalPriority = priority;
    }
    else
    {
      throw new IllegalArgumentException();
    }
  }

  public int getToOffnormalPriority() { return toOffnormalPriority; }

  /**
   * Stores any int as given; neither this setter nor setPriority checks a range.
   */
  public void setToOffnormalPriority(int toOffnormalPriority) { this.toOffnormalPriority = toOffnormalPriority; }

  public int getToFaultPriority() { return toFaultPriority; }

  public void setToFaultPriority(int toFaultPriority) { this.toFaultPriority = toFaultPriority; }

  public int getToNormalPriority() { return toNormalPriority; }

  public void setToNormalPriority(int toNormalPriority) { this.toNormalPriority = toNormalPriority; }


  ////////////////////////////////////////////////////////////////
  // DataSpecies
////////////////////////////////////////////////////////////////

  public int getTypeCode()
  {
    return 93;
  }

  ////////////////////////////////////////////////////////////////
  // Assertion
////////////////////////////////////////////////////////////////

  public boolean equals(Object x)
  {
    // Equal only to another DsEventPriorities whose three priorities all match; null and other
    // types give false.
    if (x instanceof DsEventPriorities)
    {
      DsEventPriorities that = (DsEventPriorities)x;
      return
        this.toOffnormalPriority == that.toOffnormalPriority &&
          this.toFaultPriority == that.toFaultPriority &&
          this.toNormalPriority == that.toNormalPriority;
    }
    return false;
  }

  ////////////////////////////////////////////////////////////////
  // Object
////////////////////////////////////////////////////////////////

  public Object clone()
  {
    // The copy constructor copies the three ints, so the clone and this instance share no state.
    return new DsEventPriorities(this);
  }

  ////////////////////////////////////////////////////////////////
  // copyFrom
////////////////////////////////////////////////////////////////

  public void copyFrom(Object obj)
  {
    // The cast throws ClassCastException for any other type, and a null argument throws
    // NullPointerException on the first field read.
    DsEventPriorities that = (DsEventPriorities)obj;
    this.toOffnormalPriority = that.toOffnormalPriority;
    this.toFaultPriority = that.toFaultPriority;
    this.toNormalPriority = that.toNormalPriority;
  }

  ////////////////////////////////////////////////////////////////
// toString
////////////////////////////////////////////////////////////////

  public String toString(FacetValues facetVals)
  {
    // facetVals is not consulted; the text lists offnormal, fault and normal in that order, and 80
    // is only the buffer's starting capacity.
    StringBuffer buffer = new StringBuffer(80);

    buffer.append("TO-OFFNORMAL: ");
    buffer.append(toOffnormalPriority);

    buffer.append("TO-FAULT: ");
    buffer.append(toFaultPriority);

    buffer.append("TO-NORMAL: ");
    buffer.append(toNormalPriority);

    return buffer.toString();
  }

  ////////////////////////////////////////////////////////////////
// UI
////////////////////////////////////////////////////////////////

  public String getEditorClassName()
  {
    // Returned as a name string, so this class holds no compile-time reference to the editor type.
    return "tridium.ui.editors.DsEventPrioritiesEditor";
  }

  ////////////////////////////////////////////////////////////////
  // Serialization
////////////////////////////////////////////////////////////////

  public void writeExternal(ObjectOutput out) throws IOException
  {
    // Writes three ints (12 bytes) as offnormal, fault, normal; readExternal must read in the same
    // order, and changing either one breaks data written earlier.
    out.writeInt(toOffnormalPriority);
    out.writeInt(toFaultPriority);
    out.writeInt(toNormalPriority);
  }

  public void readExternal(ObjectInput in)
    throws IOException
  {
    this.toOffnormalPriority = in.readInt();
    this.toFaultPriority = in.readInt();
    this.toNormalPriority = in.readInt();
  }

  ////////////////////////////////////////////////////////////////
  // Info
////////////////////////////////////////////////////////////////

  public DataSpeciesInfo getInfo()
  {
    return info;
  }

  /**
   * Has no initializer, so it is null when info is created and classForName runs during class
   * initialization.
   */
  private static Class dsEventPrioritiesClass;

  static final protected DataSpeciesInfo info =
    new DataSpeciesInfo(dsEventPrioritiesClass != null ? dsEventPrioritiesClass : (dsEventPrioritiesClass = classForName("tridium.notification.dataspecies.DsEventPriorities")));

  static
  {
    // One property per priority field, with the same names as the fields and in the same order as
    // the stream layout.
    info.add("toOffnormalPriority", 5, 0);
    info.add("toFaultPriority", 5, 0);
    info.add("toNormalPriority", 5, 0);
  }

  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // Turning the checked exception into an Error aborts class initialization if the name cannot
      // be resolved.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  ////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public DsEventPriorities(int toOffnormalPriority, int toFaultPriority, int toNormalPriority)
  {
    this.toOffnormalPriority = toOffnormalPriority;
    this.toFaultPriority = toFaultPriority;
    this.toNormalPriority = toNormalPriority;
  }

  protected DsEventPriorities(DsEventPriorities that)
  {
    // Reuses copyFrom, so copying the three fields is written in one place.
    this.copyFrom(that);
  }

  public DsEventPriorities()
  {
    // Starts every priority at 255; the three-argument constructor takes explicit values instead.
    toNormalPriority = 0xff;
    toFaultPriority = 0xff;
    toOffnormalPriority = 0xff;
  }
}
