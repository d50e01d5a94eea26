/*
 * Keeps three on/off archive options in a bit string, one bit each at positions 0, 1 and 2. The
 * tags array, the bit constants and the static registration must stay aligned, because each
 * registered element takes its name from tags at the same index it points to in the bit string.
 */
package tridium.log.dataspecies;

import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.dataspecies.DsGenericBitString;

/**
 * DsLogArchiveSetup holds the archive flags of a log:
 * near full, daily and polled.
 */
public class DsLogArchiveSetup extends DsGenericBitString
{
  //
  // Public Interface
  //

  public static final int NUM_BITS  = 3;

  public static final int NEAR_FULL = 0;
  public static final int DAILY     = 1;
  public static final int POLLED    = 2;

  /**
   * Sets only the daily bit on a new setup.
   */
  public static DsLogArchiveSetup createDaily()
  {
    DsLogArchiveSetup ret = new DsLogArchiveSetup();
    ret.setBit(DAILY, true);
    return ret;
  }

  /**
   * Fixes the bit string at three bits, one per entry in tags.
   */
  public int getBitLength() { return NUM_BITS; }

  public String[] getBitTags() { return tags; }

  public int getTypeCode() { return 92; }

  public Object clone() { return new DsLogArchiveSetup(this); }

  public boolean equals(Object obj)
  {
    // A plain DsGenericBitString with the same bits is not equal to a setup, because the type is
    // checked first.
    if (!(obj instanceof DsLogArchiveSetup)) return false;
    return super.equals(obj);
  }

  public final boolean isNearFull() { return getBit(NEAR_FULL); }
  public final boolean isDaily()    { return getBit(DAILY); }
  public final boolean isPolled()   { return getBit(POLLED); }

  public DataSpeciesInfo getInfo() { return info; }


  //
  // Private
  //

  private static final String[] tags = { "nearFull", "daily", "polled" };

  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }


  //
  // FACTORY
  //

  static protected final DataSpeciesInfo info =
    new DataSpeciesInfo(DsLogArchiveSetup.loadedClass != null ? DsLogArchiveSetup.loadedClass : (DsLogArchiveSetup.loadedClass = classForName("tridium.log.dataspecies.DsLogArchiveSetup")));

  static private Class loadedClass;

  static
  {
    info.setProgramAccessible(false);

    info.add(tags[NEAR_FULL], 1, 512).setBitStringIndex(NEAR_FULL);
    info.add(tags[DAILY],     1, 512).setBitStringIndex(DAILY);
    info.add(tags[POLLED],    1, 512).setBitStringIndex(POLLED);
  }


  //
  // Constructors
  //

  public DsLogArchiveSetup() {}
  public DsLogArchiveSetup(DsLogArchiveSetup copyFrom) { super(copyFrom); }
}
