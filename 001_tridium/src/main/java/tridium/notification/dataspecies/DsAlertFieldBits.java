/*
 * A fixed-length bit string of eight flags, one per field of an alert record, from the alert SWID
 * through the alert limit. Its index constants, its tags array and the add calls in the static
 * block must stay in step, position for position. allBits returns a string with every flag set,
 * and clone copies another instance's bits through the copy constructor.
 */
package tridium.notification.dataspecies;

import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.dataspecies.DsGenericBitString;

public class DsAlertFieldBits extends DsGenericBitString
{
////////////////////////////////////////////////////////////////
// Tags
////////////////////////////////////////////////////////////////

  public static final int SWID  = 0;
  public static final int NAME  = 1;
  public static final int TSTAMP  = 2;
  public static final int NOTIFICATION_CLASS  = 3;
  public static final int PRIORITY  = 4;
  public static final int ALERT_TYPE  = 5;
  public static final int MESSAGE_TEXT  = 6;
  public static final int ALERT_LIMIT  = 7;
  
  /**
   * Must match the count of index constants and the length of tags; getBitLength and allBits both
   * use it.
   */
  public static final int NUM_BITS        = 8;

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public static DsAlertFieldBits allBits()
  {
  
    // The array starts all false; the loop sets all eight flags.
    boolean[] bits = new boolean[NUM_BITS];
    for(int i=0; i<NUM_BITS; i++)
      bits[i] = true;
    return new DsAlertFieldBits(bits);
  }

  public DsAlertFieldBits()
  {
    super();
  }

  public DsAlertFieldBits(boolean[] bits)
  {
    super(bits);
  }

  public DsAlertFieldBits(DsAlertFieldBits other)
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
    // Hands out the shared static array, not a copy, so writing into it alters the tags for all
    // instances.
    return tags;
  }
  
  private static String[] tags = 
  {
    "alertSwid", 
    "name", 
    "tstamp", 
    "notificationClass", 
    "priority", 
    "alertType", 
    "messageText", 
    "alertLimit" 
  };
  ////////////////////////////////////////////////////////////////
// DataSpecies
////////////////////////////////////////////////////////////////

  public int getTypeCode()
  {
    return 113;
  }

  public Object clone()
  {
    return new DsAlertFieldBits(this);
  }

  public boolean equals(Object x)
  {
    // Rejects any other type before comparing bits, so an event or acknowledgement bit string with
    // equal flags is unequal.
    if (!(x instanceof DsAlertFieldBits)) return false;
    return super.equals(x);
  }

  public DataSpeciesInfo getInfo()
  {
    return info;
  }
		/**
		 * Declared without an initializer, so it is still null when info is built and the ternary
		 * always calls classForName during class initialization.
		 */
		private static Class dsAlertFieldBitsClass;
  static protected final DataSpeciesInfo info =
		new DataSpeciesInfo(dsAlertFieldBitsClass != null ? dsAlertFieldBitsClass : (dsAlertFieldBitsClass = classForName("tridium.notification.dataspecies.DsAlertFieldBits")));
  static
  {
    // Each add binds one tag to its index constant, in the same order as tags.
    info.setProgramAccessible(false);
    info.add("alertSwid", 1, 512).setBitStringIndex(SWID);
   info.add("name", 1, 512).setBitStringIndex(NAME);
   info.add("tstamp", 1, 512).setBitStringIndex(TSTAMP);
   info.add("notificationClass", 1, 512).setBitStringIndex(NOTIFICATION_CLASS);
   info.add("priority", 1, 512).setBitStringIndex(PRIORITY);
   info.add("alertType", 1, 512).setBitStringIndex(ALERT_TYPE);
   info.add("messageText", 1, 512).setBitStringIndex(MESSAGE_TEXT);
   info.add("alertLimit", 1, 512).setBitStringIndex(ALERT_LIMIT);
  }
  
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // Converting to an Error makes an unresolvable name fail class initialization.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
