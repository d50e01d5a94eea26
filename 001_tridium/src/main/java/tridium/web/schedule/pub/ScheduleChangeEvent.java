/*
 * Notification handed to ScheduleChangeListener, carrying its source object, an index and a kind
 * id taken from the constants below; its fields are set only in the constructor.
 */
package tridium.web.schedule.pub;

public class ScheduleChangeEvent
{
  ////////////////////////////////////////////////////////////////
  // Constants
  ////////////////////////////////////////////////////////////////

  static public final int INSERTED            = 0;
  static public final int DELETED             = 1;
  static public final int CHANGED             = 2;
  static public final int EVENT_INFO_CHANGED  = 3;

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  public Object getSource() { return src; }
  
  public int getIndex() { return index; }

  /**
   * SpecialEventApplet compares this id against EVENT_INFO_CHANGED to decide whether to refresh
   * its priority and period fields.
   */
  public int getId() { return id; }

  ////////////////////////////////////////////////////////////////
  //Constructor
  ////////////////////////////////////////////////////////////////  

  public ScheduleChangeEvent(Object src, int index, int id)
  {
    this.src         = src;
    this.index       = index;
    this.id          = id;
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private Object src;
  private int index;
  private int id;   

}
