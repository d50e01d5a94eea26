/*
 * Runs as an applet that reads its series from URLs named in applet parameters, builds a Data
 * model and shows it in a Chart. Loading runs on a separate thread. Meanwhile msg holds a splash
 * text that paint draws in place of children, and clearing msg hands painting back to the chart.
 * The applet also serves the chart's images. It saves the chart's settings by serializing them as
 * Properties and posting them to the server, using the same parameter keys that loading reads.
 */
package tridium.web.cx.pub;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import tridium.web.cx.pub.data.Data;
import tridium.web.cx.pub.data.EnumRecord;
import tridium.web.cx.pub.data.FloatRecord;
import tridium.web.cx.pub.data.Record;
import tridium.web.cx.pub.data.Series;
import tridium.web.pub.TApplet;

public class CxApplet extends TApplet implements Runnable, ImageLoader
{                                                       
//////////////////////////////////////////////////////////////////
// Image Loader
//////////////////////////////////////////////////////////////////

  public Image getImage(String path)
  { 
    // The class path is tried first, with the applet's getUrl as a fallback. Any exception is
    // printed and yields null.
    String t = "/tridium/web/cx/pub/images/" + path;               
    try 
    {                                                  
      URL u = getClass().getResource(t);           
      if (u == null) u = getUrl(t);                
      return getToolkit().getImage(u);             
    }
    catch(Exception e)
    {
      System.out.println("Could not get: " + t);
      return null;
    }
  }
  
//////////////////////////////////////////////////////////////////
// Applet
//////////////////////////////////////////////////////////////////     

  public void doStart()
  {
    // Clearing the children lets a restart build a fresh chart, and loading runs off the calling
    // thread.
    removeAll();
    new Thread(this).start();
  }

  public void run()
  {
    // show splash message while loading
    msg = "Loading...";
    
    // load series data
    int seriesCount = getParameterInt("seriesCount", 0);
    Series[] series = new Series[seriesCount];
    boolean any3D=false;
    for(int i=0; i<seriesCount; ++i)
    {
      msg = "Loading data set " + i + "...";
      repaint();

      series[i] = loadSeries(i);      
      // A failed series stops the whole load: msg keeps the error text set by loadSeries, and no
      // chart is built.
      if (series[i] == null) return;

      if (series[i].is3D) any3D=true;
    }              

    // load applet default options
    String title        = TApplet.unescape(getParameter("title", "Untitled"));
    TimeZone timeZone   = TimeZone.getDefault();
    String tz           = getParameter("timeZone", null); 
    // A value that begins with "?" is treated as absent, and the default zone stays.
    if (tz != null && !tz.startsWith("?"))
      timeZone = TimeZone.getTimeZone(tz);
    // When no parameter is given, the chart starts in 3D if any loaded series asked for it.
    boolean is3D        = getParameterBoolean("threeD", any3D);
    boolean saveEnabled = getParameterBoolean("saveEnabled", true);
    
    // create chart
    Data data = new Data(title, series, timeZone);
    data.is3D = is3D;

    // replace splash with chart     
    msg = null;
    setVisible(false);
    Chart chart = new Chart(this, this, data);
    chart.save.setEnabled(saveEnabled);
    showStatus(" ");
    setLayout(new BorderLayout());
    add(chart, BorderLayout.CENTER);
    validate();
    setVisible(true);
  }         
  
//////////////////////////////////////////////////////////////////
// Load
//////////////////////////////////////////////////////////////////  
  
  public Series loadSeries(int index)
  {          
    // series url to load
    String param   = "series" + index;
    String urlParm = getParameter(param + "Url", null);
    if (urlParm == null)
    {
      msg = "Missing Applet parameter: " + param + "Url";
      return null;
    }                                 
    
    // load series from url
    Series series = null;
    Object loc = null;
    boolean sort = false;
    try                      
    {              
      InputStream in0 = getUrl(urlParm).openStream();
      DataInputStream in = new DataInputStream(in0);

      // The stream is read in this order: UTF url, UTF name, int count, UTF type, then count
      // records (a long millis and a float, or a long millis and an int), UTF units, an int tag
      // count, the tags, an int graphMode, an int graphRGB and a boolean is3D.
      String url = in.readUTF();
      String name = in.readUTF();
      int size = in.readInt();
      if (size < 0) throw new IOException("Invalid record count: " + size);
      Record[] records = null;
      
      String type = in.readUTF();
      if (type.equals("float"))
      {
        Vector list = new Vector();
        for(int i=0; i<size; ++i)
        {
          long millis = in.readLong();
          float val = in.readFloat();
          // Only neighbouring timestamps are compared, and the flag stays set once raised. For
          // millis 10, 30, 20, it is set at the third record.
          if (!sort && i>0 && ((Record)list.lastElement()).millis > millis) sort = true; 
          list.addElement(new FloatRecord(millis, val));
        }
        records = new FloatRecord[list.size()];
        list.copyInto(records);
      }                      
      else if (type.equals("enum"))
      {
        Vector list = new Vector();
        for(int i=0; i<size; ++i)
        {
          long millis = in.readLong();
          int val = in.readInt();
          if (!sort && i>0 && ((Record)list.lastElement()).millis > millis) sort = true; 
          list.addElement(new EnumRecord(millis, val));
        }
        records = new EnumRecord[list.size()];
        list.copyInto(records);
      }
      
      String units = in.readUTF();
      series = new Series(name, units, records);
      series.url = url;

      int tagLength = in.readInt();
      // A count of -1 encodes null tags, and anything below -1 is rejected.
      if (tagLength < -1) throw new IOException("Invalid tag count: " + tagLength);
      if (tagLength == -1) series.tags = null;
      else
      {
        Vector tags = new Vector();
        for(int i=0; i<tagLength; ++i)
          tags.addElement(in.readUTF());
        series.tags = new String[tags.size()];
        tags.copyInto(series.tags);
      }
                         
      series.graphMode = in.readInt();
      series.graphRGB = in.readInt();
      series.is3D = in.readBoolean();

      in.close();
    }
    catch(Exception e)
    {
      System.out.println("Cannot load: " + urlParm);
      e.printStackTrace();
      msg = "Cannot load series";
      return null;
    }
    
    // apply parameter overrides
    try
    {                           
      // Parameters override the stream values. The stream text is escaped as the default, so
      // unescaping gives it back unchanged when the parameter is absent.
      series.url = urlParm;                   
      series.name = TApplet.unescape(getParameter(param + "Legend", TApplet.escape(series.name)));
      series.units = TApplet.unescape(getParameter(param + "Axis", TApplet.escape(series.units)));
      series.graphMode = getParameterInt(param + "Graph", series.graphMode);
      String graphRGB = getParameter(param + "Color", null);
      // The color is read as hex, so "ff0000" gives 0xFF0000. Without it, series after the first
      // get -1 and take a palette color in allocColors, while series 0 keeps the color from the
      // stream.
      if (graphRGB != null) series.graphRGB = Integer.parseInt(graphRGB, 16);
      else if (index > 0) series.graphRGB = -1;
    }
    catch(Exception e) {e.printStackTrace();}
    
    // sort series if necessary
    if (sort)
    {
      System.out.println("Sort series: " + urlParm);
      sortSeries(series.records);
    }
    
    return series;
  }     
  
  // shell sort by timestamp
  static void sortSeries(Record[] a)
  {
    // Shell sort in place with gaps halving from n/2 to 1 (for n=5, gaps 2 and then 1). It is not
    // stable, so records with equal millis may change order.
    int n=a.length;              
    for (int gap = n/2; gap>0; gap/=2) 
    {
      for (int i = gap; i<n; i++) 
      {
        Record t = a[i];
        int j;
        for (j = i; j>=gap && t.millis < a[j-gap].millis; j-=gap)
          a[j] = a[j - gap];
        a[j] = t;
      }
    }
  }

//////////////////////////////////////////////////////////////////
// SaveServer
//////////////////////////////////////////////////////////////////  
  
  Properties saveToProperties(Data data)
  {
    // Series are written in z-order, so reloading restores the current stacking as series0,
    // series1 and so on.
    Series[] series = data.zorder;
    Properties p = new Properties();
    p.put("title", data.title);
    p.put("seriesCount", "" + series.length);
    p.put("timeZone", data.timeZone.getID());
    p.put("threeD", "" + data.is3D);

    for(int i=0; i<series.length; ++i)
    {
      Series s = series[i];
      String prefix = "series" + i;
      p.put(prefix + "Url",   s.url);
      p.put(prefix + "Legend", s.name);
      p.put(prefix + "Axis",  s.units);
      // Masking drops the alpha byte: opaque red becomes "ff0000", which parseInt(…,16) in
      // loadSeries can read back. The unmasked value would overflow an int.
      p.put(prefix + "Color", Integer.toHexString(((Color)s.graphColor).getRGB() & 0xffffff));
      p.put(prefix + "Graph", "" + s.graphMode);
    }
    return p;
  }

  void saveToServer(Chart chart)
  {
    try
    {                          
      // encode properties to byte array
      URL base = getDocumentBase();
      // The path is absolute, so it resolves against the document's host with the document path
      // dropped.
      URL url  = new URL(base, "/chart/savePost");
      Properties p = saveToProperties(chart.data);
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      ObjectOutputStream oout = new ObjectOutputStream(bout);
      oout.writeObject(p);
      oout.close();
      byte[] b = bout.toByteArray();

      // write bytes via post
      URLConnection c = url.openConnection();
      c.setDoInput(true);
      c.setDoOutput(true);
      c.setUseCaches(false);
      c.setRequestProperty("Content-Type", "application/x-tridium-chart-savePost");
      c.setRequestProperty("Content-Length", "" + b.length);
      OutputStream out = c.getOutputStream();
      out.write(b);
      out.flush();

      // get response
      InputStream in = c.getInputStream();
      try
      {         
        // getInputStream makes the connection finish the request and read the response. The body
        // is then read and thrown away, and errors while reading it are ignored.
        int len = c.getContentLength();                           
        if (len > 0)
        {
          // At most 2048 bytes are buffered, and the buffer is reused, so a 5000-byte reply is
          // read in several chunks.
          byte[] temp = new byte[Math.min(len, 2048)];
          int nread = 0, n;
          while (nread < len)
          {
            n = in.read(temp);
            if (n < 0) break;
            nread += n;
          }
        }
        else                  
        {
          // assume bytes available
          while (in.available() > 0)
            in.read();
        }
      }
      catch(Exception e) {};

      out.close();
      in.close();
      
      // success
      chart.setStatus("*** Save Successful! ***");
    }
    catch(Exception e)
    {
      chart.setStatus("*** Error on Save! ***");
      e.printStackTrace();
    }
  }


//////////////////////////////////////////////////////////////////
// Paint
//////////////////////////////////////////////////////////////////  
  
  public void update(Graphics g) { paint(g); }
  
  /**
   * update skips AWT's default clearing of the background and paints directly. While msg is set,
   * paintSplash draws it instead of the children.
   */
  public void paint(Graphics g)
  {                                 
    if (msg != null)
    {
      paintSplash(g, msg);
      return;
    }
    
    super.paint(g);
  }
  
  /**
   * Written by the loading thread and read by paint. Null means the chart is ready.
   */
  private String msg;          

}
