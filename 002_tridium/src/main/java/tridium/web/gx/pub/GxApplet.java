package tridium.web.gx.pub;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import tridium.gx.data.GxCmd;
import tridium.gx.data.GxConst;
import tridium.gx.data.GxData;
import tridium.gx.data.GxSingleBindingData;
import tridium.gx.glyphs.GxGlyph;
import tridium.gx.glyphs.GxSingleBindingGlyph;
import tridium.web.pub.TApplet;

/**
 * GxApplet is our top level applet object.  It starts a GxMaestro
 * and animates and paints the glyphs it provides.
 *
 */
public class GxApplet
  extends TApplet
  implements Runnable, MouseListener, MouseMotionListener, GxConst
{

//////////////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////////////

  public static final int MSG_KEEP_ALIVE = 1;
  public static final int MSG_UPDATES    = 2;
  /**
   * The animation loop sleeps 50 ms per tick and toggles flashing every 10 ticks, so glyphs flash
   * on and off about every 500 ms.
   */
  public static final int KEEP_ALIVE_TIME = 5000;
  private static final String DEFAULT_STATUS = " ";

//////////////////////////////////////////////////////////////////////////
// Initialization
//////////////////////////////////////////////////////////////////////////

  /**
   * Base TApplet initialization.
   */
  public void doInit()
  {
    setLayout(null);
    swid = getParameter("swid");
    pda = getParameter("pda", "false").equals("true");
    addMouseListener(this);
    addMouseMotionListener(this);
  }

  /**
   * Start the GxMaestro and the animation thread.
   */
  public void doStart()
  {
    maestro = new GxMaestro(this);
    maestro.start();

    // A new thread starts each time doStart runs. One started earlier exits only once it sees
    // maestro as null.
    Thread anim = new Thread(this, "GxAnimate");
    anim.start();
  }

  /**
   * Stop the GxMaestro thread running.
   */
  public void doStop()
  {
    maestro.kill();
    // Setting maestro to null is what makes the animation thread leave its loop.
    maestro = null;
  }

//////////////////////////////////////////////////////////////////////////
// Runnable
//////////////////////////////////////////////////////////////////////////

  /**
   * GxApplet.run animates the glyphs and toggles flashing
   * until the maestro is stopped.
   */
  public void run()
  {
    // call repaint() about 20/sec to animate the screen
    int flashCount = 0;
    while (maestro != null)
    {
      try
      {
        // maestro is read again after the sleep, because doStop may clear it in the meantime.
        Thread.sleep(50);

        // if we are no longer running then break out
        if (maestro == null) break;

        // if not in running state (2), then just continue to
        // loop so we can break once maestro is null
        if (maestro.state != 2) continue;

        Rectangle all = null;

        // toggle flashing every 10 ticks
        flashCount++;
        boolean toggleFlash = (flashCount == 10);
        if (toggleFlash)
        {
          flashCount = 0;
          flashOff = !flashOff;
        }

        // animation loop
        long now = System.currentTimeMillis();
        for(int i=0; i<maestro.glyphs.length; ++i)
        {
          GxGlyph glyph = maestro.glyphs[i];
          Rectangle r = null;
          if (toggleFlash && glyph.data.isFlashing())
            r = glyph.rect;
          else
            r = glyph.animate(now);
          if (r != null)
            all = (all == null) ? r : r.union(all);
        }

        // repaint all rectangles affected by animate
        if (all != null)
          repaint(all.x, all.y, all.width, all.height);
      }
      catch(InterruptedException e) { break; }
      catch(Exception e) { e.printStackTrace(); }
    }
  }

//////////////////////////////////////////////////////////////////////////
// DoubleBuffering:
//////////////////////////////////////////////////////////////////////////

  public void update(Graphics g)
  {
    // update is overridden so AWT does not clear the screen first, which would flicker.
    paint(g);
  }

  public void paint(Graphics g)
  {
    if (maestro == null) return;
    Dimension dim = getSize();

    // initialize buffer
    if (buffer == null) buffer = createImage(dim.width, dim.height);
    Graphics bg = buffer.getGraphics();
    bg.setColor(maestro.background);
    bg.fillRect(0, 0, dim.width, dim.height);

    // if not in running state (2), paint splash or error
    if (maestro.state != 2)
    {
      // The splash goes straight to g, so the cleared buffer is not used in this case.
      paintSplash(g, GxMaestro.STATES[maestro.state]);
      return;
    }

    // Only glyphs that meet the clip area are drawn into the buffer, yet the whole buffer is
    // copied out. Other areas keep their earlier contents.
    Rectangle clip = g.getClipBounds();

    // paint each glyph
    for(int i=0; i<maestro.glyphs.length; ++i)
    {
      GxGlyph glyph = maestro.glyphs[i];
      GxData data = glyph.data;
      if (!data.isVisible) continue;
      if (data.isFlashing() && flashOff) continue;
      if (data.intersects(clip.x, clip.y, clip.width, clip.height))
      {
        // Each glyph paints in its own coordinates, clipped to its bounds. The offset is undone,
        // but the clip is reset by the next setClip.
        bg.translate(data.x, data.y);
        bg.setClip(0, 0, data.width, data.height);
        glyph.paintGlyph(bg);
        bg.translate(-data.x, -data.y);
      }
    }

    // paint highlight rectangle around current glyph with command
    if (commandable != null && commandable.data.highlightCommandable)
    {
      GxData data = commandable.data;
      bg.translate(data.x, data.y);
      bg.setClip(0, 0, data.width, data.height);
      bg.setColor(Color.red);
      // Width and height are reduced by one so the outline fits inside the glyph's clip.
      bg.drawRect(0, 0, data.width-1, data.height-1);
    }

    // dispose of buffer graphics and draw buffer to screen
    bg.dispose();
    g.drawImage(buffer, 0, 0, this);
  }

//////////////////////////////////////////////////////////////////////////
// AWT Mouse Listeners
//////////////////////////////////////////////////////////////////////////

  public void mousePressed(MouseEvent event)
  {
    // a press anywhere closes an open command input
    if (cmdInput != null) cmdInput.doCancel();
  }

  public void mouseReleased(MouseEvent event)
  {
    // find glyph
    GxGlyph g = glyphAt(event.getX(), event.getY());
    if (g==null) return;
    GxData data = g.data;

    // check command stuff
    if ((pda || (event.getModifiers() & MouseEvent.BUTTON3_MASK) != 0) &&
         data instanceof GxSingleBindingData)
    {
      GxSingleBindingGlyph glyph = (GxSingleBindingGlyph)g;
      GxSingleBindingData sbData = (GxSingleBindingData)data;

      if (sbData.cmds != null && sbData.cmds.length > 0)
      {
        PopupMenu menu = new PopupMenu();
        for(int i=0; i<sbData.cmds.length; ++i)
        {
          GxCmd cmd = sbData.cmds[i];
          // Commands the user lacks privilege for are left out, so the menu can end up empty and
          // still be shown.
          if (!maestro.hasCommandPrivilege(data, cmd)) continue;

          MenuItem item = new MenuItem(cmd.text);
          new CmdHandler(this, glyph, cmd, item);
          menu.add(item);
        }
        // Each release adds a new PopupMenu to the applet, and none are removed here.
        add(menu);
        menu.show(this, event.getX(), event.getY());
        return;
      }
    }

    // handle hyperlink
    if (data.hyperlink != null && data.hyperlink.length() > 1)
    {
      try { showDocument(data.hyperlink); }
      catch(Exception e) { e.printStackTrace(); }
      return;
    }
  }

  public void mouseEntered(MouseEvent event)
  {
  }
  public void mouseExited(MouseEvent event)
  {
  }

  public void mouseClicked(MouseEvent event)
  {
  }

  public void mouseMoved(MouseEvent event)
  {
    GxGlyph g = glyphAt(event.getX(), event.getY());
    String hyperlink = (g==null) ? null : g.data.hyperlink;

    if (hyperlink != null && hyperlink.length() > 1)
    {
      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      showStatus("Link to \"" + hyperlink + "\"");
    }
    else
    {
      showStatus(DEFAULT_STATUS);
      setCursor(Cursor.getDefaultCursor());
    }

    if (g != commandable)
    {
      commandable = g;
      // The whole applet is repainted so the old highlight is cleared and the new one drawn.
      repaint();
    }
  }

  public void mouseDragged(MouseEvent event)
  {
  }

//////////////////////////////////////////////////////////////////////////
// Utility
//////////////////////////////////////////////////////////////////////////

  /**
   * Get the GxGlyph object at the specified pixel coordinates
   * Return null if no one found.
   */
  public GxGlyph glyphAt(int x, int y)
  {
    if (maestro == null) return null;
    if (maestro.glyphs == null) return null;
    // The search runs from last to first, because later glyphs paint on top and so take the hit.
    for(int i=maestro.glyphs.length-1; i>=0; --i) // reverse painting order
    {
      GxGlyph g = maestro.glyphs[i];
      if (g != null && g.data.isVisible && g.rect.contains(x, y)) return g;
    }
    return null;
  }

  /**
   * Set the status line.
   */
  public void setStatus(String s) {
    status = s;
    if (status == null)
      showStatus(DEFAULT_STATUS);
    else
      showStatus(s);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public GxMaestro maestro;         // maestro class
  public String swid;
  public CmdInput cmdInput;         // current CmdInput
  private String status = null;     // set status string
  private Image buffer;             // screen buffer
  private boolean flashOff = false; // are glyphs that are flashing off right now
  private GxGlyph commandable;
  public  boolean pda;              // are we running under a PDA?
}
