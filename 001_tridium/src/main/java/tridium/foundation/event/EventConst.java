/*
 * Holds the constants shared by the event classes: single-bit masks for event classes, the
 * listener interface names that go with those masks, and the id codes of node events. The masks
 * are distinct powers of two, so several can be ORed into one int and tested with a bitwise AND.
 */
package tridium.foundation.event;

/**
 * This interface defines constants for class and id codes for
 * built-in node events.
 */
public interface EventConst
{

  /**
   * Each mask is 1 shifted left by its position, from bit 0 up to bit 6 for STATUS_LINE_MASK, so
   * combining PROPERTY_CHANGE_MASK and MESSAGE_MASK gives 33.
   */
  public static final int PROPERTY_CHANGE_MASK  = 1;
  public static final int LIFECYCLE_MASK        = 2;
  public static final int REQUEST_MASK          = 4;
  public static final int PROGRAM_DEBUG_MASK    = 8;
  public static final int NOTIFICATION_MASK     = 16;
  public static final int MESSAGE_MASK          = 32;
  public static final int STATUS_LINE_MASK      = 64;

  /**
   * Entries follow the same order as the seven masks, so entry i goes with mask 1 << i; the slot
   * for REQUEST_MASK holds null.
   */
  public static final String[] LISTENER_CLASS_NAMES =
  {
    "tridium.foundation.event.NodePropertyChangeListener",
    "tridium.foundation.event.NodeLifecycleListener",
    null,
    "tridium.apps.program.ProgramDebugListener",
    "tridium.notification.NotificationListener",
    "tridium.foundation.event.MessageListener",
    "tridium.foundation.event.StatusLineListener",
  };

  /**
   * Node event ids are expected to fall from 1 through 256, inclusive.
   */
  public static final int NODE_FIRST_ID         = 1;
  public static final int NODE_LAST_ID          = 256;

  /**
   * All fourteen node event ids below lie inside NODE_FIRST_ID..NODE_LAST_ID, and each one is
   * unique.
   */
  public static final int PROPERTY_CHANGED_ID   = 1;
  public static final int RENAMED_ID            = 2;
  public static final int REORDER_ID            = 3;
  public static final int LINK_ADDED_ID         = 4;
  public static final int LINK_REMOVED_ID       = 5;
  public static final int ADD_CHILD_ID          = 6;
  public static final int REMOVED_ID            = 7;
  public static final int COMMAND_ID            = 8;
  public static final int FACETS_CHANGED_ID     = 9;
  public static final int SCHEMA_CHANGED_ID     = 10;
  public static final int TRANSACTION_ID        = 11;
  public static final int CUT_ID                = 12;
  public static final int PASTE_ID              = 13;
  public static final int HISTORY_CHANGED_ID    = 14;

}
