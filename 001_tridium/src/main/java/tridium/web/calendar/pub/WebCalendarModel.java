/*
 * Keeps the calendar entries shown by an applet, loads them from a server URL, saves them back,
 * and tells registered listeners after each change. load must run first, because it reads the
 * writable flag the server grants. Until then the model is read-only, and addEntry, removeEntry,
 * removeEntries and save return without effect. Changes set the dirty flag, and a completed load
 * or save clears it. Entries travel as a binary stream in which each entry writes itself and is
 * read back through WebCalendarEntry.readFromDataInputStream.
 */
package tridium.web.calendar.pub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Vector;

public class WebCalendarModel
{

  public boolean isWritable()
  {
    return writable;
  }

  /**
   * Before anything has been loaded or added the list is null, so a fresh empty enumeration is
   * returned instead.
   */
  public Enumeration getEntries()
  {
    if(entryList == null)
      return(new Vector(0).elements());
    else
      return(entryList.getEntries());
  }

  /**
   * Same null guard; filtering by month and year is left to the entry list.
   */
  public Enumeration getEntries(int month, int year)
  {
    if(entryList == null)
      return(new Vector(0).elements());
    else
      return(entryList.getEntries(month, year));
  }

  public Enumeration getEntries(WebDate date)
  {
    if(entryList == null)
      return(new Vector(0).elements());
    else
      return(entryList.getEntries(date));
  }

  /**
   * An entry the list already contains is ignored, so no duplicate is stored and no change event
   * fires. The list is created lazily with room for five.
   */
  public void addEntry(WebCalendarEntry entry)
  {
    if(!writable)
      return;
    if(entryList != null && entryList.contains(entry))
      return;
    if(entryList == null)
      entryList = new WebCalEntryList(5);
    entryList.addEntry(entry);
    dirty = true;
    fireChange();
  }

  public void removeEntry(WebCalendarEntry entry)
  {
    if(!writable)
      return;
    if(entryList == null)
      return;
    entryList.removeEntry(entry);
    dirty = true;
    fireChange();
  }

  /**
   * The dirty flag is set and listeners are notified once for the whole batch, even when none of
   * the given entries was in the list.
   */
  public void removeEntries(WebCalendarEntry entries[])
  {
    if(!writable)
      return;
    if(entryList == null)
      return;
    for(int i = 0; i < entries.length; i++)
      entryList.removeEntry(entries[i]);

    dirty = true;
    fireChange();
  }

  public boolean isDirty()
  {
    return dirty;
  }

  public boolean isEditable()
  {
    return writable;
  }

  /**
   * Reads a stream laid out as a boolean writable flag, an int entry count, then that many
   * entries. If the connection cannot be opened or its stream obtained, the status bar shows the
   * error and the model is left untouched.
   */
  public void load()
  {
    URL url = getDataUrl();
    if(url == null)
      return;
    URLConnection conn = null;
    try
    {
      conn = url.openConnection();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      applet.showStatus("Connection failed: " + e.getMessage());
      return;
    }
    DataInputStream din = null;
    try
    {
      conn.connect();
      din = new DataInputStream(conn.getInputStream());
    }
    catch(Exception e)
    {
      e.printStackTrace();
      applet.showStatus("Connection failed: " + e.getMessage());
      return;
    }
    try
    {
      // The server decides editability here; this is the only place writable can become true.
      writable = din.readBoolean();
      int size = din.readInt();
      // An existing list is emptied and reused rather than replaced.
      if(entryList == null)
        entryList = new WebCalEntryList(size);
      else
      {
        entryList.removeAllEntries();
        entryList.ensureCapacity(size);
      }
      for(int i = 0; i < size; i++)
      {
        WebCalendarEntry entry = WebCalendarEntry.readFromDataInputStream(din);
        entryList.addEntry(entry);
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      applet.showStatus("Load error: " + e.getMessage());
    }
    try
    {
      din.close();
    }
    catch(Exception ex) { }
    dirty = false;
    fireChange();
  }

  /**
   * Posts the bytes from getCalendarData with a custom content type. Unlike the load stream, it
   * carries no writable flag, only the count and the entries.
   */
  public void save()
  {
    if(!writable)
      return;
    URL url = getDataUrl();
    if(url == null)
      return;
    URLConnection conn = null;
    try
    {
      conn = url.openConnection();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      applet.showStatus("Connection failed: " + e.getMessage());
      return;
    }
    conn.setDoInput(true);
    conn.setDoOutput(true);
    conn.setUseCaches(false);
    conn.setRequestProperty("Content-Type", "application/x-tridium-calendar");
    byte bytes[] = getCalendarData();
    conn.setRequestProperty("Content-Length", Integer.toString(bytes.length));
    DataOutputStream dout = null;
    DataInputStream din = null;
    try
    {
      dout = new DataOutputStream(conn.getOutputStream());
      dout.write(bytes);
      dout.flush();
      dout.close();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      try
      {
        dout.close();
      }
      catch(Exception ex) { }
      applet.showStatus("Save failed: " + e.getMessage());
      return;
    }
    // Opening the response stream completes the request/response exchange. If that fails, dirty
    // stays set, so the data is still reported as unsaved.
    try
    {
      din = new DataInputStream(conn.getInputStream());
      din.close();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      try
      {
        din.close();
      }
      catch(Exception ex) { }
      applet.showStatus("Cannot read response: " + e.getMessage());
      return;
    }
    dirty = false;
    fireChange();
  }

  /**
   * Resolves "/sched" followed directly by the applet's swid parameter against the page's document
   * base. The leading slash replaces the page's path, so swid "12" on a page at /cal/index.html
   * gives /sched12 on the same host. Returns null, after showing the error, when the URL cannot be
   * built.
   */
  public URL getDataUrl()
  {
    String swid = applet.getParameter("swid");
    URL url = null;
    try
    {
      url = new URL(applet.getDocumentBase(), (new StringBuffer()).append("/sched").append(swid).toString());
    }
    catch(Exception e)
    {
      e.printStackTrace();
      applet.showStatus((new StringBuffer()).append("Invalid swid: ").append(swid).toString());
    }
    return url;
  }

  /**
   * Serialises the entry count followed by each entry's own encoding into a byte array, and
   * returns null if writing fails. entryList must already exist.
   */
  public byte[] getCalendarData()
  {
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
      DataOutputStream dout = new DataOutputStream(baos);
      dout.writeInt(entryList.getSize());
      Enumeration entries = entryList.getEntries();
      while(entries.hasMoreElements()) 
      {
        WebCalendarEntry entry = (WebCalendarEntry)entries.nextElement();
        entry.writeToDataOutputStream(dout);
      }
      dout.flush();
      byte data[] = baos.toByteArray();
      dout.close();
      baos.close();
      return data;
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  public void addCalendarListener(CalendarListener listener)
  {
    if(listeners == null)
      listeners = new Vector(2);
    listeners.addElement(listener);
  }

  public void removeCalendarListener(CalendarListener listener)
  {
    if(listeners == null)
      return;
    listeners.removeElement(listener);
  }

  /**
   * Passes this model to each listener in registration order.
   */
  public void fireChange()
  {
    if(listeners == null)
      return;
    for(int i = 0; i < listeners.size(); i++)
      ((CalendarListener)listeners.elementAt(i)).calendarChanged(this);

  }

  /**
   * A new model is read-only and clean until load succeeds.
   */
  public WebCalendarModel(CalendarApplet applet)
  {
    writable = false;
    dirty = false;
    this.applet = applet;
  }

  private CalendarApplet applet;
  /**
   * Null until the first load or addEntry.
   */
  private WebCalEntryList entryList;
  private boolean writable;
  private Vector listeners;
  private boolean dirty;
}
