/*
 * Applet that stacks the network, time and system panels above a button panel, and gives them HTTP
 * helpers relative to the page's document base. init builds the panels, reads the platform header
 * from /status/ping, and then reload fills the two data panels. apply saves those panels and
 * reloads them, with the buttons disabled while it runs. doLayout records each panel's y position,
 * and paint uses those positions and the cached size to draw separators, so paint depends on
 * doLayout having run.
 */
package tridium.webadmin;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

////////////////////////////////////////////////////////////////
//  WebAdminApplet
////////////////////////////////////////////////////////////////

/**
  * WebAdminApplet is the Applet entry point for WebAdmin.
  * All its panes are embedded in this class.
  */
public class WebAdminApplet
  extends Applet
{                                        
  /////////////////////////////////////////////////////////////
  // Layout All-Time Access
  /////////////////////////////////////////////////////////////

  private boolean initComplete = false;
  /**
   * w and h cache the applet size from doLayout for paint and sep; titleFont and titleFm are
   * created lazily by checkFont.
   */
  private String title;
  private Font titleFont;
  private FontMetrics titleFm;
  private int titleBaseline;
  private int w;
  private int h;

  /////////////////////////////////////////////////////////////
  // Layout All-Time Access
  /////////////////////////////////////////////////////////////

  private NetworkSettings netSettings;
  /**
   * Each y field is the panel's top edge from the latest doLayout; paint draws separators relative
   * to it.
   */
  private int netSettingsY;

  private SystemTime sysTime;
  private int sysTimeY;

  private SystemCommands sysCommands;
  private int sysCommandsY;

  private ButtonPanel buttons;
  private int buttonsY;

  /////////////////////////////////////////////////////////////
  // Instance Fields
  /////////////////////////////////////////////////////////////

  private String plat;                    // Niagara-Platform

  /////////////////////////////////////////////////////////////
  // Applet
  /////////////////////////////////////////////////////////////

  public void init()
  {
    // title
    title = getParameter("title");
    // Used when the applet tag has no "title" parameter.
    if (title == null) title = "Niagara Web Administration";

    // panels
    netSettings = new NetworkSettings(this); add(netSettings);
    // Positions come from the overridden doLayout via setBounds, so the add order does not decide
    // placement.
    sysTime     = new SystemTime(this);      add(sysTime);
    sysCommands = new SystemCommands(this);  add(sysCommands);
    buttons     = new ButtonPanel(this);     add(buttons);

    // load
    initPlatform();
    // Until this flag is set, doLayout returns without placing anything, so panels are not
    // positioned half-built.
    initComplete = true;
    // Runs after initPlatform because NetworkSettings.load calls isNt to decide whether the DHCP
    // choice is enabled.
    reload();
  }

  /////////////////////////////////////////////////////////////
  // WebAdminApplet
  /////////////////////////////////////////////////////////////

  /**
   * Load 'Niagara-Platform' header using 
   * ping page on server.
   */
  private final void initPlatform()
  {   
    try
    {
      URLConnection c = new URL(getDocumentBase(), "/status/ping").openConnection();
      // getHeaderField returns null when the header is absent; isNt treats null as NT.
      plat = c.getHeaderField("Niagara-Platform");
      c.getInputStream().close();
    }
    catch(Exception e) { e.printStackTrace(); plat = "NT"; }
  }

  /**
   * Get 'Niagara-Platform' header or null.
   */
  public String getPlatform() { return plat; }
  /**
   * For example, "NT4" or null gives true, and any value not starting with "NT" gives false.
   */
  public boolean isNt() { return plat == null || plat.startsWith("NT"); }

  /**
   * Save un-saved panels, then reload.
   */
  public void apply()
  {
    // Disabling the buttons blocks a second apply while saves are running.
    buttons.setEnabled(false);
    try 
    { 
      // Both saves share one try, so an exception from the network save skips the time save.
      netSettings.save();
      sysTime.save();
    }
    catch(Exception e) { e.printStackTrace(); }
    // Reloads even after a failed save, so the panels show what the server now holds.
    try { reload(); } catch(Exception e) { e.printStackTrace(); }
    buttons.setEnabled(true);
  }

  /**
   * Load all panels.
   */
  public void reload()
  {
    // Restores the previous state instead of forcing it on; when apply calls this, the buttons
    // stay disabled until apply re-enables them.
    boolean enabled = buttons.isEnabled();
    buttons.setEnabled(false);
    try 
    { 
      // An exception from the network load skips the time load.
      netSettings.load();
      sysTime.load();
    }
    catch(Exception e) { e.printStackTrace(); }
    buttons.setEnabled(enabled);
  }

  /**
   * Get the text data for specified page.
   */
  public String getText(String name)
    throws Exception
  {
    URLConnection c = new URL(getDocumentBase(), name).openConnection();
    // The buffer is sized from Content-Length and filled with readFully, which throws EOFException
    // if the body is shorter. new String uses the platform default charset.
    byte[] buf = new byte[c.getContentLength()];
    DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
    in.readFully(buf);
    return new String(buf);
  }

  /**
   * Submit query to the server.
   */
  public void submit(String query)
    throws Exception
  {   
    URLConnection c = new URL(getDocumentBase(), query).openConnection();
    // Asking for the content length sends the request, so the query acts as a GET. A body is read
    // and discarded only when a positive length is reported.
    int len = c.getContentLength();
    if (len > 0)
    {
      byte[] buf = new byte[len];
      DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
      in.readFully(buf);
    }
  }

  /**
   * Post the ASCII text string.
   */
  public void post(String name, String str)
    throws Exception
  {   
    try
    {
      // Encoded with the platform default charset; Content-Length is set from the encoded byte
      // count.
      byte[] buf = str.getBytes();
      int len = buf.length;
      URLConnection c = new URL(getDocumentBase(), name).openConnection();
      // With doOutput set, an HTTP connection sends the body as a POST.
      c.setDoOutput(true);
      c.setDoInput(true);
      c.setRequestProperty("Content-Length", Integer.toString(len));
      OutputStream out = c.getOutputStream();
      out.write(buf);
      out.flush();
      out.close();
      InputStream in = c.getInputStream();
      // Reads the response to its end and discards it, which completes the exchange before
      // returning.
      while(true) 
      {
        int b = in.read();
        if (b == -1) break;
      }
    }
    catch(Exception e) { e.printStackTrace(); }
    
  }

  /////////////////////////////////////////////////////////////
  // Layout Utils
  /////////////////////////////////////////////////////////////

  public void checkFont()
  {
    // The title font and metrics are created once; paint and doLayout both call this because
    // either may run first.
    if (titleFont != null) return;
    Toolkit kit = Toolkit.getDefaultToolkit();
    titleFont = new Font("Arial", Font.BOLD, 18);
    titleFm   = kit.getFontMetrics(titleFont);
  }

  /***********************************************************
  // Layout
  ***********************************************************/

  public void doLayout()
  {  
    // only after first loaded
    if (!initComplete) return;
    
    // lazy load font
    checkFont();

    // common
    titleBaseline = titleFm.getHeight();
    Dimension size = getSize();
    this.w = size.width;
    this.h = size.height;

    // netSettings
    Dimension ns = netSettings.getPreferredSize();
    // The network panel starts 10 pixels below the title baseline; for example, a font height of
    // 22 puts it at y = 32.
    netSettingsY = titleBaseline+10;
    netSettings.setBounds(4, netSettingsY, w-8, ns.height);
    
    // sysTime
    Dimension st = sysTime.getPreferredSize();
    // A 4-pixel gap follows the network panel; with ns.height 200 and netSettingsY 32, sysTime
    // starts at 236.
    sysTimeY = netSettingsY + ns.height + 4;
    sysTime.setBounds(4, sysTimeY, w-8, st.height);

    // sysCommands
    Dimension sc = sysCommands.getPreferredSize();
    sysCommandsY = sysTimeY + st.height + 8;
    // The system panel gets an 8-pixel gap above it and 6 extra pixels of height.
    sysCommands.setBounds(4, sysCommandsY, w-8, sc.height+6);

    // buttons
    Dimension bp = buttons.getPreferredSize();
    // The button panel is anchored 2 pixels above the bottom edge, independent of the panels above
    // it.
    buttonsY = h - bp.height - 2;
    buttons.setBounds(4, buttonsY, w-8, bp.height);
  }

  /***********************************************************
  // Paint
  ***********************************************************/
 
  public void paint(Graphics g)
  {  
    checkFont();

    //size
    int w = this.w;
    int h = this.h;

    // backgound
    g.setColor(SystemColor.control);
    g.fillRect(0, 0, w, h);
    // Before the first doLayout, w and h are still 0, so nothing is filled.
    DrawTool.draw3dBorder(g, 0, 0, w, h, false);

    // title
    g.setColor(Color.black);
    g.setFont(titleFont);
    g.drawString(title, 5, titleBaseline);

    // seperators
    sep(g, netSettingsY - 4);
    sep(g, sysTimeY - 4);
    sep(g, sysCommandsY - 4);
    sep(g, buttonsY - 2);
  }

  public void sep(Graphics g, int y)
  {
    // Passes the same left inset of 4 and width w-8 that the panels use.
    DrawTool.drawSeparator(g, 4, y, w-8, 0);
  }

}
