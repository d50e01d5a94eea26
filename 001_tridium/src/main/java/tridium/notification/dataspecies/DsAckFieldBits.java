/*
 * A fixed-length bit string of ten flags, one per field of an acknowledgement record, from the
 * event SWID through the time of acknowledgement. The index constants, the tags array and the
 * static info entries must agree: each index names the tag at the same position and is bound to
 * that tag in info. allBits builds a string with every flag set, and clone goes through the copy
 * constructor.
 */
package tridium.notification.dataspecies;

import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.dataspecies.DsGenericBitString;

public class DsAckFieldBits extends DsGenericBitString
{
////////////////////////////////////////////////////////////////
// Tags
////////////////////////////////////////////////////////////////

  public static final int SWID  = 0;
  public static final int NAME  = 1;
  public static final int TSTAMP  = 2;
  public static final int NOTIFICATION_CLASS  = 3;
  public static final int PRIORITY  = 4;
  public static final int EVENT_TYPE  = 5;
  public static final int TO_STATE  = 6;
  public static final int STATUS_FLAGS  = 7;
  public static final int ACK_SOURCE  = 8;
  public static final int TIME_OF_ACK  = 9;
  
  /**
   * Must equal the count of index constants and the length of tags; allBits and getBitLength both
   * rely on it.
   */
  public static final int NUM_BITS        = 10;

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public static DsAckFieldBits allBits()
  {
  
    // A new boolean array starts all false, so the loop is what turns on all ten flags.
    boolean[] bits = new boolean[NUM_BITS];
    for(int i=0; i<NUM_BITS; i++)
      bits[i] = true;
    return new DsAckFieldBits(bits);
  }

  public DsAckFieldBits()
  {
    super();
  }

  public DsAckFieldBits(boolean[] bits)
  {
    super(bits);
  }

  public DsAckFieldBits(DsAckFieldBits other)
  {
    super(other);
  }

////////////////////////////////////////////////////////////////
// BitString
////////////////////////////////////////////////////////////////

  public int getBitLength()
  {
    return NUM_BITS;
  }

  public String[] getBitTags()
  {
    // Returns the shared static array itself, so a caller that writes into it changes the tags
    // seen by every instance.
    return tags;
  }
  
  private static String[] tags = 
  {
    "eventSwid", 
    "name", 
    "tstamp", 
    "notificationClass", 
    "priority", 
    "eventType", 
    "toState", 
    "status", 
    "ackSource", 
    "timeOfAck" 
  };
  ////////////////////////////////////////////////////////////////
// DataSpecies
////////////////////////////////////////////////////////////////

  public int getTypeCode()
  {
    return 112;
  }

  public Object clone()
  {
    return new DsAckFieldBits(this);
  }

  public boolean equals(Object x)
  {
    // The type check comes first, so another bit string with the same flags, such as
    // DsEventFieldBits, is never equal.
    if (!(x instanceof DsAckFieldBits)) return false;
    return super.equals(x);
  }

  public DataSpeciesInfo getInfo()
  {
    return info;
  }
		/**
		 * Lazily filled class handle for the info below; the static initializer resolves
		 * DsAckFieldBits by name, so getInfo here returns the info built for that class name.
		 */
		private static Class dsAckFieldBitsClass;
  static protected final DataSpeciesInfo info =
		new DataSpeciesInfo(dsAckFieldBitsClass != null ? dsAckFieldBitsClass : (dsAckFieldBitsClass = classForName("tridium.notification.dataspecies.DsAckFieldBits")));
  static
  {
    // Each add call binds one tag name to its index; a new field needs a constant, a larger
    // NUM_BITS, a tags entry and an add here.
    info.setProgramAccessible(false);
    info.add("eventSwid", 1, 512).setBitStringIndex(SWID);
   info.add("name", 1, 512).setBitStringIndex(NAME);
   info.add("tstamp", 1, 512).setBitStringIndex(TSTAMP);
   info.add("notificationClass", 1, 512).setBitStringIndex(NOTIFICATION_CLASS);
   info.add("priority", 1, 512).setBitStringIndex(PRIORITY);
   info.add("eventType", 1, 512).setBitStringIndex(EVENT_TYPE);
   info.add("toState", 1, 512).setBitStringIndex(TO_STATE);
   info.add("status", 1, 512).setBitStringIndex(STATUS_FLAGS);
   info.add("ackSource", 1, 512).setBitStringIndex(ACK_SOURCE);
   info.add("timeOfAck", 1, 512).setBitStringIndex(TIME_OF_ACK);
  }
  
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // Rethrowing as an Error makes a failed name lookup abort class initialization instead of
      // leaving info unset.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
