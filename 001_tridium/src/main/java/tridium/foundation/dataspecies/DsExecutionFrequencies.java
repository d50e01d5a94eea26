/*
 * Stores four integer times, one for each execution frequency level. The named getters and setters
 * all go through getTime and setTime, so the mapping from enum constant to field lives in just
 * those two methods. Instances are copied with copyFrom, compared field by field in equals and
 * rendered as a comma-separated list. They are serialized as four ints in the order fastest,
 * faster, normal, slower, and readExternal reads them back in that same order.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.TIllegalArgumentException;
import tridium.foundation.enum_.ExecutionFrequencyEnum;
import tridium.foundation.node.NodeConst;

/**
  * DsExecutionFrequencies holds several execution times.
  *
  */
public final class DsExecutionFrequencies
    extends DataSpecies
    implements NodeConst
{

  /**
    * Default constructor.
    */
  public DsExecutionFrequencies() {}

  /**
    * Construct from another.
    */
  public DsExecutionFrequencies(DsExecutionFrequencies x) { copyFrom(x); }

  /**
    * Return an instance of DsExecutionFrequencies with r21 defaults.
    */
  public final static DsExecutionFrequencies defaultForR21()
  {
    // The new instance starts from the field initializers (400, 600, 800, 2000), and all four are
    // overwritten here, giving 500, 1000, 2000 and 5000.
    DsExecutionFrequencies d = new DsExecutionFrequencies();
    d.fastest =  500;
    d.faster  = 1000;
    d.normal  = 2000;
    d.slower  = 5000;
    return d;
  }

  /////////////////////////////////////////////////////////////////
  // attributes
  /////////////////////////////////////////////////////////////////

  public final int getFastest()              { return getTime(EXECUTE_FASTEST); }
  /**
   * None of the setters check the range, so zero or negative values are stored as given.
   */
  public final void setFastest(int t)        { setTime(EXECUTE_FASTEST, t); }

  public final int getFaster()               { return getTime(EXECUTE_FASTER); }
  public final void setFaster(int t)         { setTime(EXECUTE_FASTER, t);  }

  public final int getNormal()               { return getTime(EXECUTE_NORMAL); }
  public final void setNormal(int t)         { setTime(EXECUTE_NORMAL, t);  }

  public final int getSlower()               { return getTime(EXECUTE_SLOWER); }
  public final void setSlower(int t)         { setTime(EXECUTE_SLOWER, t);  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public final int getTime(ExecutionFrequencyEnum i)
  {
    // The enum is matched by reference against the four NodeConst constants; any other value,
    // including null, falls through to TIllegalArgumentException.
    if (i == EXECUTE_FASTEST)     return fastest;
    else if (i == EXECUTE_FASTER) return faster;
    else if (i == EXECUTE_NORMAL) return normal;
    else if (i == EXECUTE_SLOWER) return slower;
    else                          throw new TIllegalArgumentException();
  }

  /**
   * This uses the same mapping and the same exception as getTime, so a new frequency level has to
   * be added to both methods.
   */
  public final void setTime(ExecutionFrequencyEnum i, int time)
  {
    if (i == EXECUTE_FASTEST)      fastest = time;
    else if (i == EXECUTE_FASTER)  faster = time;
    else if (i == EXECUTE_NORMAL)  normal = time;
    else if (i == EXECUTE_SLOWER)  slower = time;
    else throw new TIllegalArgumentException();
  }

////////////////////////////////////////////////////////////////
// species
////////////////////////////////////////////////////////////////

  public final int getTypeCode() { return 38; }

  public final Object clone()
  {
    // Goes through the copy constructor and therefore through copyFrom, so all four times are
    // carried over.
    return new DsExecutionFrequencies(this);
  }

  public final boolean equals(Object x)
  {
    // A null argument fails the instanceof test and returns false.
    if (!(x instanceof DsExecutionFrequencies)) return false;
    DsExecutionFrequencies that = (DsExecutionFrequencies)x;
    return (this.fastest == that.fastest &&
            this.faster  == that.faster  &&
            this.normal  == that.normal  &&
            this.slower  == that.slower);
  }

  public final void copyFrom(Object x)
  {
    // An argument that is not a DsExecutionFrequencies throws ClassCastException, and null throws
    // NullPointerException when the fields are read.
    DsExecutionFrequencies that = (DsExecutionFrequencies)x;
    this.fastest = that.fastest;
    this.faster  = that.faster;
    this.normal  = that.normal;
    this.slower  = that.slower;
  }

  public final String toString(FacetValues f)
  {
    // The FacetValues argument is ignored; for example, the defaultForR21 values render as
    // 500,1000,2000,5000.
    return new StringBuffer().
      append(fastest).append(','). // Do not put spaces between the values.
      append(faster) .append(",").
      append(normal) .append(",").
      append(slower).toString();
  }

  public final String getEditorClassName() { return "tridium.ui.editors.DsExecutionFrequenciesEditor"; }

////////////////////////////////////////////////////////////////
// serialization
////////////////////////////////////////////////////////////////

  public final void writeExternal(ObjectOutput out) throws IOException
  {
    // Each writeInt emits four bytes, so one instance takes 16 bytes on the stream.
    out.writeInt(fastest);
    out.writeInt(faster);
    out.writeInt(normal);
    out.writeInt(slower);
  }

  public final void readExternal(ObjectInput in) throws IOException
  {
    // The reads must keep writeExternal's order, or the times land in the wrong levels.
    fastest = in.readInt();
    faster  = in.readInt();
    normal  = in.readInt();
    slower  = in.readInt();
  }

////////////////////////////////////////////////////////////////
// core
////////////////////////////////////////////////////////////////


  public final DataSpeciesInfo getInfo() { return info; }
  /**
   * Static initializers run in textual order, so dsExecutionFrequenciesClass is still null here;
   * loadClass resolves the class by name and stores it, and the later field declaration has no
   * initializer, so it keeps that value.
   */
  protected final static DataSpeciesInfo info =
    new DataSpeciesInfo(DsExecutionFrequencies.dsExecutionFrequenciesClass!=null?DsExecutionFrequencies.dsExecutionFrequenciesClass:(DsExecutionFrequencies.dsExecutionFrequenciesClass = loadClass("tridium.foundation.dataspecies.DsExecutionFrequencies")));
  private static Class dsExecutionFrequenciesClass;
  static
  {
    // Attributes are registered as slower, normal, faster, fastest, the reverse of the
    // serialization order.
    info.setProgramAccessible(false);
    info.add("slower", 5, 0);
    info.add("normal", 5, 0);
    info.add("faster", 5, 0);
    info.add("fastest", 5, 0);
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Rethrowing as NoClassDefFoundError, an Error, lets a failed lookup escape the static
      // initializer.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * These are the starting values for the no-argument constructor; defaultForR21 replaces all of
   * them.
   */
  private int fastest = 400;
  private int faster  = 600;
  private int normal  = 800;
  private int slower  = 2000;
}
