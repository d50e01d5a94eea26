/*
 * A fixed-length bit string of fifteen flags, one per field of an event record, running from the
 * event SWID through ack-required, from and to state, status and the new value, setpoint, error
 * limit and deadband. The index constants, the tags array and the static info entries must line
 * up, so that each index names the tag at the same position and is bound to it in info. allBits
 * returns a string with every flag set, and clone copies another instance through the copy
 * constructor.
 */
package tridium.notification.dataspecies;

import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.dataspecies.DsGenericBitString;

public class DsEventFieldBits extends DsGenericBitString
{
////////////////////////////////////////////////////////////////
// Tags
////////////////////////////////////////////////////////////////

  public static final int SWID  = 0;
  public static final int NAME  = 1;
  /**
   * These are bit positions, not row slots: TSTAMP is 2 here, while NotificationEvent reads the
   * timestamp from slot 1.
   */
  public static final int TSTAMP  = 2;
  public static final int NOTIFICATION_CLASS  = 3;
  public static final int PRIORITY  = 4;
  public static final int EVENT_TYPE  = 5;
  public static final int MESSAGE_TEXT  = 6;
  public static final int ACK_REQUIRED  = 7;
  public static final int FROM_STATE  = 8;
  public static final int TO_STATE  = 9;
  public static final int STATUS_FLAGS  = 10;
  public static final int NEW_VALUE  = 11;
  public static final int SETPOINT  = 12;
  public static final int ERROR_LIMIT  = 13;
  public static final int DEADBAND  = 14;
  
  /**
   * Must equal the count of index constants and the length of tags; allBits and getBitLength
   * depend on it.
   */
  public static final int NUM_BITS        = 15;

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public static DsEventFieldBits allBits()
  {
  
    // A new boolean array is all false; the loop switches on all fifteen flags.
    boolean[] bits = new boolean[NUM_BITS];
    for(int i=0; i<NUM_BITS; i++)
      bits[i] = true;
    return new DsEventFieldBits(bits);
  }

  public DsEventFieldBits()
  {
    super();
  }

  public DsEventFieldBits(boolean[] bits)
  {
    super(bits);
  }

  public DsEventFieldBits(DsEventFieldBits other)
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
    // Returns the one shared static array, so writing into it changes the tags for every instance.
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
    "messageText", 
    "ackRequired", 
    "fromState", 
    "toState", 
    "status", 
    "newValue", 
    "setpointValue", 
    "errorLimit", 
    "deadband" 
  };
  ////////////////////////////////////////////////////////////////
// DataSpecies
////////////////////////////////////////////////////////////////

  public int getTypeCode()
  {
    return 111;
  }

  public Object clone()
  {
    return new DsEventFieldBits(this);
  }

  public boolean equals(Object x)
  {
    // The type check runs first, so an alert or acknowledgement bit string with the same flags
    // never compares equal.
    if (!(x instanceof DsEventFieldBits)) return false;
    return super.equals(x);
  }

  public DataSpeciesInfo getInfo()
  {
    return info;
  }
		/**
		 * Still null when info is built, because it has no initializer, so classForName always
		 * runs once during class initialization.
		 */
		private static Class dsEventFieldBitsClass;
  static protected final DataSpeciesInfo info =
		new DataSpeciesInfo(dsEventFieldBitsClass != null ? dsEventFieldBitsClass : (dsEventFieldBitsClass = classForName("tridium.notification.dataspecies.DsEventFieldBits")));
  static
  {
    // Each add binds one tag to its index; adding a field means a new constant, a larger NUM_BITS,
    // a tags entry and an add here.
    info.setProgramAccessible(false);
    info.add("eventSwid", 1, 512).setBitStringIndex(SWID);
   info.add("name", 1, 512).setBitStringIndex(NAME);
   info.add("tstamp", 1, 512).setBitStringIndex(TSTAMP);
   info.add("notificationClass", 1, 512).setBitStringIndex(NOTIFICATION_CLASS);
   info.add("priority", 1, 512).setBitStringIndex(PRIORITY);
   info.add("eventType", 1, 512).setBitStringIndex(EVENT_TYPE);
   info.add("messageText", 1, 512).setBitStringIndex(MESSAGE_TEXT);
   info.add("ackRequired", 1, 512).setBitStringIndex(ACK_REQUIRED);
   info.add("fromState", 1, 512).setBitStringIndex(FROM_STATE);
   info.add("toState", 1, 512).setBitStringIndex(TO_STATE);
   info.add("status", 1, 512).setBitStringIndex(STATUS_FLAGS);
   info.add("newValue", 1, 512).setBitStringIndex(NEW_VALUE);
   info.add("setpointValue", 1, 512).setBitStringIndex(SETPOINT);
   info.add("errorLimit", 1, 512).setBitStringIndex(ERROR_LIMIT);
   info.add("deadband", 1, 512).setBitStringIndex(DEADBAND);
  }
  
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // Rethrowing as an Error makes a failed lookup stop class initialization.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
