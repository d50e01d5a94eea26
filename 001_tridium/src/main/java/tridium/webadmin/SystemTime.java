package tridium.webadmin;

import java.awt.Choice;
import java.awt.Label;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

////////////////////////////////////////////////////////////////
//  SystemTime
////////////////////////////////////////////////////////////////

public class SystemTime
  extends AdminPanel 
{  
  /////////////////////////////////////////////////////////////
  // Layout All-Time Access
  /////////////////////////////////////////////////////////////

  private AbsTimeEditor timeEditor;
  private Choice tzChoice;

  /////////////////////////////////////////////////////////////
  // Instance Fields
  /////////////////////////////////////////////////////////////

  private String origTime;
  private String origTimeZone;

  private String time;
  private String timeZone;

  private TimeZoneDb zoneDb;

  /////////////////////////////////////////////////////////////
  // Public methods
  /////////////////////////////////////////////////////////////

  /**
   * Load the server's time zones list and current
   * time info.  The time zone Choice is only rebuilt
   * if the server's list differs from its items.
   */
  public void load()
  {
    // current info
    String timeTxt     = null;
    String infoTxt     = null;
    try
    {
      // If either request fails its text stays null, and the parsing below then throws, ending
      // load() early.
      timeTxt     = applet.getText("/system/timeZoneList");
      infoTxt     = applet.getText("/system/timeInfo");
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    
    // parse
    parseTimeZoneList(timeTxt);
    parseTimeInfo(infoTxt);

    // layout
    invalidate();
    validate();
  }
 
  /**
   * Save the current time info if it has changed 
   * from what it was loaded from the server.  This
   * includes both the absolute time and time zone.
   */
  public void save()
    throws Exception 
  {   
    // compute flags for what was changed
    TimeZone tz = getTimeZone(timeZone);
    String timeTxt = timeEditor.get(tz);
    String zone = tzChoice.getSelectedItem();
    // Comparing the editor's text with the loaded text means simply reformatting the same time may
    // count as a change.
    boolean changedTime = !timeTxt.equals(origTime);
    boolean changedZone = !zone.equals(origTimeZone);

    // build post buffer
    StringBuffer b = new StringBuffer(128);
    // When both values changed, the body is "<time>\n<zone>", matching the format read from
    // /system/timeInfo.
    if (changedTime) b.append(timeTxt);
    if (changedZone)
    {
      if (changedTime) b.append('\n');
      b.append(zone);
    }

    // post based on what changed
    if (changedTime && changedZone)
      applet.post("/system/timeInfo", b.toString());
    else
    {
      if (changedTime)
        applet.post("/system/currentTime", b.toString());
      else if (changedZone)
        applet.post("/system/timeZone", b.toString());
    }
  }

  /////////////////////////////////////////////////////////////
  // Parsing
  /////////////////////////////////////////////////////////////

  /**
   * Parsing the time zone list will only actually
   * modify the itemlist of the time zone Choice
   * if it's list differs from the Choice.  Also
   * note that this method does not actual set the
   * current choice selection.
   */
  private final void parseTimeZoneList(String s)
  {
    // parse into vector
    Vector v = new Vector(100);
    StringTokenizer st = new StringTokenizer(s, "\n\r");
    while(st.hasMoreTokens()) 
      v.addElement(st.nextToken());

    // we only re-layout if different
    boolean dif = false;
    int n = v.size();
    // Rebuilding is skipped when the list is identical, avoiding needless item churn on every
    // reload.
    if (n != tzChoice.getItemCount())
      dif = true;
    else
    {
      for(int i=0; i<n; ++i)
      {
        String x = (String)v.elementAt(i);
        String y = tzChoice.getItem(i);
        if (!x.equals(y)) 
        {
          dif = true;
          break;
        }
      }
    }

    // rebuild items
    if (dif)
    {
      tzChoice.removeAll();
      for(int i=0; i<n; ++i)
        tzChoice.addItem((String)v.elementAt(i));
    }
  }

  private final void parseTimeInfo(String s)
  {
    // parse time info: <time>\n<zoneName>
    StringTokenizer st = new StringTokenizer(s, "\n\r");
    // Expects at least two tokens; fewer throws NoSuchElementException.
    time     = st.nextToken();
    timeZone = st.nextToken();

    // get current info
    origTime     = time;
    origTimeZone = timeZone;

    // set time editor to display time in this zone
    TimeZone tz = getTimeZone(timeZone);
    // The zone is resolved before the editor is set, so the time is shown in the server's zone.
    timeEditor.set(time, tz);

    // select the choice
    tzChoice.select(timeZone);
  }

  private final TimeZone getTimeZone(String id)
  {
    // first try java
    TimeZone tz = TimeZone.getTimeZone(id);

    // if not found (java falls back to GMT), then try zone db
    if (tz == null || (tz.getID().equals("GMT") && !id.equals("GMT")))
    {
      if (zoneDb == null)
        zoneDb = loadZoneDb();
      TimeZone dbTz = zoneDb.get(id);
      if (dbTz != null) tz = dbTz;

    }
    return tz;
  }

  private final TimeZoneDb loadZoneDb()
  {
    try
    {
      return TimeZoneDb.make(applet.getText("/rel/nre/lib/timezones.txt"));
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return new TimeZoneDb();
    }
  }

  /////////////////////////////////////////////////////////////
  // Construction
  /////////////////////////////////////////////////////////////

  /**
   * Panel builder.
   */
  public SystemTime(WebAdminApplet applet)
  {                        
    super(applet, "System Time");

    // Current Time
    addInRow(new Label("Current Time"));
    timeEditor = new AbsTimeEditor();
    addRowEnd(timeEditor);

    // Time Zone
    addInRow(new Label("Time Zone"));
    tzChoice = new Choice();
    addRowEnd(tzChoice);
  }

}
