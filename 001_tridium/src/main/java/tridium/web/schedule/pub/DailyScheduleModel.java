/*
 * Holds one WebDailySchedule per slot of a fixed array, with optional display names and two value
 * colors, and is the single place where events are added, deleted or changed. Each edit is passed
 * to the schedule for that day; when the schedule reports a change, the model sets its dirty flag
 * and notifies registered ScheduleChangeListeners. load reads the editable flag and every schedule
 * from a URL built from the applet's document base, swid and type, and save posts the serialized
 * schedules to the same URL. Subclasses add their own data through the readAdditionalInfo and
 * doGetSaveData hooks.
 */
package tridium.web.schedule.pub;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import tridium.web.pub.TApplet;

/*
 * Model of a set of daily schedules loaded from and saved to the server.
 */
public class DailyScheduleModel
{ 
  /*
   * Supported schedule types
   */
  public static final int WEEKLY = 0;
  public static final int HOLIDAY = 1;
  public static final int SPECIAL_EVENT = 2;

  protected TApplet applet;
  protected String swid;
  protected int type;
  /**
   * Replaced by the first boolean read in load; while it is false, save returns at once.
   */
  protected boolean editable = true;
  /**
   * Set by each successful add, delete or change, and cleared after load and after a save whose
   * response stream was opened.
   */
  protected boolean dirty = false;

  private int scheduleCount;
  private WebDailySchedule[] days;
  private String[] names;

  /**
   * Created on the first addScheduleChangeListener call, so it stays null while nobody listens.
   */
  private Vector listeners;
  private Color activeColor, inactiveColor;
  private String redirectOnSave;


  /*
   * Basic info on model instances
   */
  public int getScheduleCount() { return days.length; }
  /**
   * Out-of-range day indexes give null here and in the event accessors below, rather than
   * throwing.
   */
  public WebDailySchedule getDailySchedule( int day )
  {
    if (day < 0 || day >= days.length) return null;
    return days[day];
  }
  public int getNameCount() { return names == null ? 0 : names.length; }
  public String getName( int day )
  {
    if (names == null) return null;
    if (day < 0 || day >= names.length) return null;
    return names[day];
  }
  public String[] getNames() { return names; }
  public Color getValueColor( boolean active )
  {
    return active ? activeColor : inactiveColor;
  }

  /*
   * Manipulation of events
   */
  public WebTimeValue getEvent( int day, WebTime t, int selectionHint )
  {
    if (day < 0 || day >= days.length) return null;
    return days[day].getEvent(t,selectionHint);
  }
  public WebTimeValue getPreviousEvent( int day, WebTime t )
  {
    if (day < 0 || day >= days.length) return null;
    return days[day].getPreviousEvent(t);
  }
  public WebTimeValue getLastEvent( int day )
  {
    if (day < 0 || day >= days.length) return null;
    return days[day].getLastEvent();
  }
  /**
   * Event codes passed to fireChange: 0 for an add, 1 for a delete, 2 for a change; load and save
   * send index -1 with code 2 to mean the whole model changed.
   */
  public boolean addEvent( int day, WebTimeValue tv )
  {
    if (day < 0 || day >= days.length) return false;
    // Listeners hear nothing and dirty stays as it was when the day's schedule reports no change.
    if (days[day].addEvent(tv))
    {
      dirty = true;
      fireChange(day,0);
      return true;
    }
    else return false;
  }
  public void deleteEvent( int day, WebTime t )
  {
    if (day < 0 || day >= days.length) return;
    if (days[day].deleteEvent(t))
    {
      dirty = true;
      fireChange(day,1);
    }
  }
  public void changeEvent( int day, WebTime oldTime, WebTimeValue newTv )
  {
    if (day < 0 || day >= days.length) return;
    if (days[day].changeEvent(oldTime,newTv))
    {
      dirty = true;
      fireChange(day,2);
    }
  }

  /*
   * Other model information
   */
  public boolean isEditable() { return editable; }
  public boolean isDirty() { return dirty; }

  /*
   * Load the schedule from the server
   */
  public void load()
  {
    URL dataUrl = getDataUrl();
    if (dataUrl == null) return;
    try
    {
      URLConnection con = null;
      try
      {
        con = dataUrl.openConnection();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        applet.showStatus("Connection failed: "+e.getMessage());
        return;
      }

      DataInputStream in = null;
      try
      {
        con.connect();
        in = new DataInputStream(con.getInputStream());
      }
      catch (Exception e)
      {
        e.printStackTrace();
        applet.showStatus("Connection failed: "+e.getMessage());
        return;
      }

      try
      {
        // The number of schedules read comes from the length of the array given to the
        // constructor, not from the stream, so the stream must hold exactly that many after the
        // flag.
        editable = in.readBoolean();
        for (int i=0; i< days.length; i++)
          days[i] = WebDailySchedule.readFromDataInputStream(in);
        readAdditionalInfo(in);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        applet.showStatus("Load error: "+e.getMessage());
      }
      try { in.close(); } catch (Exception ehandled) {}
      // Also reached after a read error, because that catch does not return, so listeners get the
      // whole-model event even after a partial load.
      dirty = false;
      fireChange(-1,2);
    }
    catch (Exception e)
    {
      applet.showStatus("Cannot load schedule data.");
    }
  }

  /**
   * Called after every daily schedule has been read; any IOException or ClassNotFoundException is
   * reported as a load error.
   */
  protected void readAdditionalInfo( DataInputStream in )
    throws IOException, ClassNotFoundException
  {
    // For subclasses...
  }

  public void setRedirectOnSave( String url )
  {
    this.redirectOnSave = url;
  }

  /*
   * Save the schedule to the server
   */
  public void save()
  {
    if (!editable) return;

    URL dataUrl = getDataUrl();
    if (dataUrl == null) return;

    URLConnection con = null;
    try { con = dataUrl.openConnection(); }
    catch (Exception e)
    {
      e.printStackTrace();
      applet.showStatus("Connection failed: "+e.getMessage());
      return;
    }

    con.setDoInput(true);
    con.setDoOutput(true);
    con.setUseCaches(false);
    // The body is a binary stream of schedules, and its exact length goes in Content-Length.
    con.setRequestProperty("Content-Type","application/x-tridium-schedule");

    byte[] buf = getSaveData();
    con.setRequestProperty("Content-Length",Integer.toString(buf.length));

    // Write the data
    DataOutputStream out = null;
    DataInputStream in = null;
    try
    {
      out = new DataOutputStream(con.getOutputStream());
      out.write(buf);
      out.flush();
      out.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      try { out.close(); } catch (Exception ehandled) {}

      applet.showStatus("Save failed: "+e.getMessage());
      return;
    }

    // The reply body is opened and closed unread; with URLConnection, asking for the input stream
    // makes the request complete, and a failure here leaves the model dirty.
    try
    {
      in = new DataInputStream(con.getInputStream());
      in.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      try { in.close(); } catch (Exception ehandled) {}

      applet.showStatus("Cannot read response: "+e.getMessage());
      return;
    }
    
    dirty = false;
    fireChange(-1,2);

    // The redirect happens only after a save whose reply was opened; a failed showDocument is
    // reported on the status line.
    if (redirectOnSave != null)
    {
      try { applet.showDocument(redirectOnSave); }
      catch (Exception e) { applet.showStatus("Save failed: "+e); }
    }
  }

  /*
   * Construct the URL to a schedule data file
   */
  public URL getDataUrl()
  {
    try
    {
      String dataName = null;
      if (type == WEEKLY)
        dataName = "weeklyData";
      else if (type == HOLIDAY)
        dataName = "holidayData";
      else if (type == SPECIAL_EVENT)
        dataName = "eventData";
      // For swid "5" and type WEEKLY this resolves "/sched5?weeklyData"; the leading slash makes
      // the path start at the root of the document base's host.
      return new URL(applet.getDocumentBase(),"/sched"+swid+"?"+dataName);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /*
   * Get data to save to the server
   */
  public final byte[] getSaveData()
  {
    // Subclass data is written first, then each day in index order; any failure prints the trace
    // and returns null.
    try
    {
      ByteArrayOutputStream bo = new ByteArrayOutputStream(512);
      DataOutputStream out = new DataOutputStream(bo);

      doGetSaveData(out);
      for (int i=0; i<days.length; i++)
        days[i].writeToDataOutputStream(out);

      out.flush();
      byte[] buf = bo.toByteArray();
      out.close();
      bo.close();
      return buf;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
  }

  protected void doGetSaveData( DataOutputStream out )
    throws IOException
  {
    // Override for subclass to attach special save information
  }

  /*
   * Listeners
   */
  public void addScheduleChangeListener( ScheduleChangeListener b )
  {
    if (listeners == null) listeners = new Vector(1);
    listeners.addElement(b);
  }
  public void removeScheduleChangeListener( ScheduleChangeListener b )
  {
    if (listeners == null) return;
    listeners.removeElement(b);
  }

  /**
   * Wraps the day index and event code in a ScheduleChangeEvent whose source is this model.
   */
  protected void fireChange( int index, int event )
  {
    fireChangeEvent(new ScheduleChangeEvent(this,index,event));
  }

  protected void fireChangeEvent( ScheduleChangeEvent e )
  {
    if (listeners == null) return;
    // Listeners are called in registration order; one added twice is called twice, and one
    // removeScheduleChangeListener drops only its first entry.
    for (int i=0; i<listeners.size(); i++)
      ((ScheduleChangeListener)listeners.elementAt(i)).scheduleChanged(e);
  }

  public void dump()
  {
    System.out.println("-------------------------");
    for (int i=0; i<days.length; i++)
      System.out.println(i+": "+days[i]);
  }

  /*
   * Construct from applet, swid, type, and data
   */
  public DailyScheduleModel( ScheduleApplet applet, 
                             String swid, 
                             int type,
                             WebDailySchedule[] days,
                             String[] names )
  {
    // The arrays are kept as given, so the length of days fixes the schedule count and the bounds
    // used by each accessor.
    this.applet = applet;
    this.swid = swid;
    this.type = type;
    this.days = days;
    this.names = names;

    // Both parameters take green as their default value.
    int color = applet.getParameterInt("activeColor",Color.green.getRGB(),16);
    activeColor = new Color(color);
    int color2 = applet.getParameterInt("inactiveColor",Color.green.getRGB(),16);
    inactiveColor = new Color(color2);
  }
}
