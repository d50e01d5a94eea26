/*
 * Daily schedule model for one special event, extending the base model's load and save data with a
 * description, a priority and a date period. For an existing event it fetches from a URL that
 * names the event by its description parameter. After the base data it reads priority then period,
 * and fires EVENT_INFO_CHANGED so the applet can refresh its fields. Saving appends description,
 * priority and period after the base save data, and a model for an event that does not exist yet
 * never loads.
 */
package tridium.web.schedule.pub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;

import tridium.web.calendar.pub.WebCalendarEntry;

public class SpecialEventModel
  extends DailyScheduleModel
{
  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  public SpecialEventModel(ScheduleApplet applet, String swid, 
    WebDailySchedule[] schedules, String[] units, boolean exists)
  {
    // Type 2 is passed to the base model; getDataUrl builds the event-specific URL only when type
    // is 2.
    super(applet, swid, 2, schedules, units);
    this.exists = exists;
  }

  ////////////////////////////////////////////////////////////////
  // Load/Save
  ////////////////////////////////////////////////////////////////

  public URL getDataUrl()
  {
    if ((type == 2) && exists)
    {
      // encode some info as query string params
      String descParam = applet.getParameter("description").replace(' ', '+');

      // get url from document base
      try
      {
        String query = "eventData="+descParam.toString();
        return new URL(applet.getDocumentBase(), "/" + "sched" + swid + "?" + query);
      }
      catch(Exception e)
      {
        // A URL that cannot be built yields null instead of an exception.
        return null;
      }
    }
    else
    {
      return super.getDataUrl();
    }
  }

  protected void readAdditionalInfo(DataInputStream is)  
    throws IOException, ClassNotFoundException
  {
    // Read order must match the incoming data after the base part: an int priority, then the
    // calendar entry.
    priority = is.readInt();
    period = WebCalendarEntry.readFromDataInputStream(is);
    // Fired after both fields are read, so listeners see the new priority and period.
    fireChange(0, ScheduleChangeEvent.EVENT_INFO_CHANGED);
  }

  public boolean isEditable() { return editable; }

  public boolean isDirty() { return dirty; }

  ////////////////////////////////////////////////////////////////
  // Events
  ////////////////////////////////////////////////////////////////

  public String getDescription() { return description; }
  public void   setDescription(String description) { this.description = description; }

  public int getPriority() { return priority; }
  public void setPriority(int priority) { this.priority = priority; }

  public WebCalendarEntry getPeriod() { return period; }
  public void setPeriod(WebCalendarEntry period) { this.period = period; }

  ////////////////////////////////////////////////////////////////
  // Read/Write
  ////////////////////////////////////////////////////////////////

  public void load()
  {
    // don't try to load for non-existing schedule
    if (!exists)
    {
      // A new event has nothing on the server yet, so loading is skipped and the defaults set by
      // the applet stay in place.
      return;
    }
    else
    {
      super.load();
   }
  }

  protected void doGetSaveData(DataOutputStream os) 
    throws IOException
  {
    // This order defines the save format: base data, UTF description, int priority, then the
    // period; description and period must be set before save, because writeUTF(null) throws
    // NullPointerException and period is dereferenced.
    super.doGetSaveData(os);
    os.writeUTF(description);
    os.writeInt(priority);
    period.writeToDataOutputStream(os); 
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private boolean exists;
  private String description;
  private int priority;
  private WebCalendarEntry period;

}
