/*
 * Shows a page of glyphs fed by a GxMaestro thread and lets the user follow links and send
 * commands. doStart launches the maestro, which connects to the server and keeps the glyph data
 * current. It also starts a GxAnimate thread that animates glyphs every 50 ms and repaints the
 * union of their dirty rectangles. doStop kills the maestro and clears the field, which also ends
 * the animation loop. Painting goes through an off-screen buffer, with a splash until the maestro
 * reports RUNNING. Mouse releases either open a command popup wired through CmdHandler or follow
 * the glyph's hyperlink.
 */
package tridium.web.gx.pub;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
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

public class GxApplet
    extends TApplet
    implements Runnable, MouseListener, MouseMotionListener, GxConst
{
	/////////////////////////////////////////////////////////////////////////////////
	// Init
	/////////////////////////////////////////////////////////////////////////////////

    public void doInit()
    {
        setLayout(null);
        swid = getParameter("swid");
        // pda is on only when the parameter is exactly true.
        pda  = getParameter("pda", "false").equals("true");
        addMouseListener(this);
        addMouseMotionListener(this);
    }

    public void doStart()
    {
        maestro = new GxMaestro(this);
        ((Thread)maestro).start();
        // Each start launches a fresh animation thread that runs while maestro is set.
        Thread t = new Thread(this, "GxAnimate");
        t.start();
    }

    public void doStop()
    {
        maestro.kill();
        // Nulling maestro is what stops run here, since run checks the field after every sleep.
        maestro = null;
    }

	/////////////////////////////////////////////////////////////////////////////////
	// Service Loop
	/////////////////////////////////////////////////////////////////////////////////

    public void run()
    {
        int count = 0;
        while(maestro != null)
        {
            try
            {
                // sleep
                Thread.sleep(50);
                // The field is rechecked after sleeping because doStop may have cleared it
                // meanwhile. No animation runs until the maestro reaches RUNNING.
                if (maestro == null) break;
                if (maestro.state != maestro.RUNNING) continue;

                // check flash
                boolean flashThisCycle = false;
                // Every tenth 50 ms tick, about 500 ms, toggles flashOff. On that tick, flashing
                // glyphs are repainted whole instead of animated.
                if (++count == 10)
                { flashThisCycle = true; count = 0; flashOff = !flashOff; }

                // animate each glyph
                long now = System.currentTimeMillis();
                Rectangle totalBounds = null;
                for (int i=0; i<maestro.glyphs.length; ++i)
                {
                    GxGlyph g = maestro.glyphs[i];
                    Rectangle bounds = null;
                    if (flashThisCycle && g.data.isFlashing())
                        bounds = g.rect;
                    else
                        bounds = g.animate(now);
                    // A null bounds adds nothing, and the union gives one repaint covering every
                    // change. For example, (0,0,10,10) and (20,0,10,10) give (0,0,30,10).
                    if (bounds != null)
                        totalBounds = totalBounds == null ? bounds : bounds.union(totalBounds);
                }

                // repaint total dirty bounds
                if (totalBounds != null)
                    repaint(totalBounds.x, totalBounds.y, totalBounds.width, totalBounds.height);
            }
            catch(InterruptedException e) { break; }
            catch(Exception e) { e.printStackTrace(); }
        }
    }

	/////////////////////////////////////////////////////////////////////////////////
	// Paint
	/////////////////////////////////////////////////////////////////////////////////

    public void update(Graphics g)
    {
        // paint is called directly without a clear first; the buffer fill covers every pixel.
        paint(g);
    }

    public void paint(Graphics graphics)
    {
        if (maestro == null) return;

        // create buffer of applet bounds
        Dimension s = getSize();
        // The buffer is made once, at the size of the first paint, and reused after that.
        if (buffer == null) buffer = createImage(s.width, s.height);
        Graphics g = buffer.getGraphics();
        g.setColor(maestro.background);
        g.fillRect(0, 0, s.width, s.height);

        // handle boot/config sequence
        if (maestro.state != maestro.RUNNING)
        {
            // The splash is drawn straight to the screen graphics, with its text chosen from
            // STATES by the current state.
            paintSplash(graphics, maestro.STATES[maestro.state]);
            return;
        }

        // Only glyphs meeting the repaint clip are drawn. Each is translated to its own origin and
        // clipped to its own size.
        Rectangle clip = graphics.getClipBounds();

        // paint each visible glyph
        for (int i=0; i<maestro.glyphs.length; ++i)
        {
            GxGlyph g2 = maestro.glyphs[i];
            GxData data = g2.data;

            if (!data.isVisible) continue;
            // Flashing glyphs are left out during the off half of the flash cycle.
            if (data.isFlashing() && flashOff) continue;
            if (data.intersects(clip.x, clip.y, clip.width, clip.height))
            {
                g.translate(data.x, data.y);
                g.setClip(0, 0, data.width, data.height);
                g2.paintGlyph(g);
                g.translate(-data.x, -data.y);
            }
        }

        // commandable highlight
        if (commandable != null && commandable.data.highlightCommandable)
        {
            GxData data = commandable.data;
            g.translate(data.x, data.y);
            g.setClip(0, 0, data.width, data.height);
            g.setColor(Color.red);
            g.drawRect(0, 0, data.width-1, data.height-1);
        }

        // blit the buffer
        g.dispose();
        graphics.drawImage(buffer, 0, 0, this);
    }

    public void mousePressed(MouseEvent e)
    {
        // Any press cancels an open argument panel before the release decides what the click does.
        if (cmdInput != null) cmdInput.doCancel();
    }

    public void mouseReleased(MouseEvent e)
    {
        GxGlyph target = glyphAt(e.getX(), e.getY());
        if (target == null) return;
        GxData data = target.data;

        // right mouse pops up menu of commands to be invoked
        if (pda || ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0))
            if (data instanceof GxSingleBindingData)
            {
                GxSingleBindingGlyph glyph = (GxSingleBindingGlyph)target;
                GxSingleBindingData sbdat  = (GxSingleBindingData)data;
                if (sbdat.cmds != null && sbdat.cmds.length > 0)
                {
                    PopupMenu popup = new PopupMenu();
                    for (int i=0; i<sbdat.cmds.length; ++i)
                    {
                        GxCmd cmd = sbdat.cmds[i];
                        // Only commands the user's permissions allow are listed. If none pass, an
                        // empty popup is still shown and the hyperlink is not followed.
                        if (maestro.hasCommandPrivilege(data, cmd))
                        {
                            MenuItem item = new MenuItem(cmd.text);
                            // CmdHandler registers itself as the item's listener, so no reference
                            // to it is kept here.
                            new CmdHandler(this, glyph, cmd, item);
                            popup.add(item);
                        }
                    }
                    add(popup);
                    popup.show(this, e.getX(), e.getY());
                    return;
                }
            }

        // otherwise follow the hyperlink
        if (data.hyperlink != null && data.hyperlink.length() > 1)
        {
            try { showDocument(data.hyperlink); }
            catch(Exception ex) { ex.printStackTrace(); }
        }
    }

    public void mouseEntered(MouseEvent e) {}

    public void mouseExited(MouseEvent e) {}

    public void mouseClicked(MouseEvent e) {}

    public void mouseMoved(MouseEvent e)
    {
        // check hyperlink
        GxGlyph target = glyphAt(e.getX(), e.getY());
        String hyperlink = target == null ? null : target.data.hyperlink;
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

        // commandable changed
        if (target != commandable)
        {
            // A change of glyph under the mouse repaints the whole applet so the highlight moves.
            commandable = target;
            repaint();
        }
    }

    public void mouseDragged(MouseEvent e) {}

    public GxGlyph glyphAt(int x, int y)
    {
        if (maestro == null) return null;
        if (maestro.glyphs == null) return null;

	    // The search runs from the end because later glyphs are painted on top, so the topmost
	    // visible glyph under the point is found first.
	    for(int i=maestro.glyphs.length-1; i>=0;--i)
	    {
		    GxGlyph g = maestro.glyphs[i];
		    if (g == null)      continue;
		    if (!g.data.isVisible) continue;
		    if (g.rect.contains(x,y)) return g;
	    }
	    return null;
    }

	/////////////////////////////////////////////////////////////////////////////////
	// Status
	/////////////////////////////////////////////////////////////////////////////////

    public void setStatus(String status)
    {
        // A null status maps to DEFAULT_STATUS, which clears the status bar.
        this.status = status;
        if (this.status == null)
            showStatus(DEFAULT_STATUS);
        else
            showStatus(status);
    }

	/////////////////////////////////////////////////////////////////////////////////
	// Instance Fields
	/////////////////////////////////////////////////////////////////////////////////

    public GxMaestro maestro;
    public String swid;
    /**
     * The open argument panel, or null; set by CmdInput.build and cleared by CmdInput.doCancel.
     */
    public CmdInput cmdInput;

    private String status = null;
    private Image buffer;
    /**
     * Toggled by the animation loop; while true, paint skips flashing glyphs.
     */
    private boolean flashOff = false;
    /**
     * The glyph last seen under the mouse, used for the highlight.
     */
    private GxGlyph commandable;
    public boolean pda;

	/////////////////////////////////////////////////////////////////////////////////
	// Constants
	/////////////////////////////////////////////////////////////////////////////////

    public static final int MSG_KEEP_ALIVE  = 1;
    public static final int MSG_UPDATES     = 2;

    /**
     * Millisecond period between FailSafeMonitor checks; twelve of them form the default timeout.
     */
    public static final int    KEEP_ALIVE_TIME = 5000;
    private static final String DEFAULT_STATUS  = " ";
}
