/*
 * Background thread that connects to the server for the applet's page, loads its glyphs, then
 * applies streamed updates. run steps state through CONNECTING, LOADING and RUNNING. It reads a
 * LoadMsg to build glyphs, then loops on messages that are either keep-alives or batches of
 * updates addressed by glyph handle. A FailSafeMonitor thread calls error when nothing arrives
 * within its timeout and closes the stream so the blocked read fails. The class also serves as the
 * GxFramework through which glyphs get images, colours, drawing helpers and repaints.
 */
package tridium.web.gx.pub;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.image.ImageObserver;
import java.io.InputStream;
import java.net.URL;

import tridium.gx.data.GxCmd;
import tridium.gx.data.GxConst;
import tridium.gx.data.GxData;
import tridium.gx.glyphs.GxFramework;
import tridium.gx.glyphs.GxGlyph;
import tridium.web.pub.DrawTool;
import tridium.web.pub.TApplet;

public class GxMaestro
    extends Thread
    implements GxConst, GxFramework
{
	/////////////////////////////////////////////////////////////////////////////////
	// Service Loop
	/////////////////////////////////////////////////////////////////////////////////

    public void run()
    {
        // CONNECT, LOAD, and STARTUP
        try
        {
            // connect
            state = CONNECTING;
            // swid is appended directly after /gx/conn, with no separator.
            String queryUrl = "/gx/conn" + applet.swid;
            URL url = new URL(applet.getDocumentBase(), queryUrl);
            InputStream input = url.openStream();
            in = new TObjectInputStream(input);

            // load
            state = LOADING;
            // This repaint lets the applet's splash show Loading while the glyphs are built.
            applet.repaint();
            LoadMsg load = new LoadMsg();
            load.readExternal(in);

            userMask   = load.userMask;
            background = new Color(load.bgColor);
            glyphs     = new GxGlyph[load.data.length];
            for(int i=0; i<glyphs.length; ++i)
            {
                // Each glyph receives updateData with type 0 once, the same call that later
                // follows every streamed update.
                glyphs[i] = GxGlyph.create(this, load.data[i]);
                glyphs[i].updateData(0);
            }

            // running
            state = RUNNING;
            applet.repaint();
            // lastRead is set before the monitor starts, so its first check does not count the
            // load time.
            lastRead = System.currentTimeMillis();
            failSafe = new FailSafeMonitor(this);
            failSafe.start();
        }
        catch(Exception e)
        {
            // error starting
            state = ERROR;
            in    = null;
            System.out.println("*** Cannot load GxApplet ***");
            e.printStackTrace();
            applet.repaint();
            return;
        }

        // run loop
        while (state == RUNNING)
        {
            try
            {
                int msgType = in.readInt();
                // Every message, whatever its type, refreshes lastRead for the monitor.
                lastRead = System.currentTimeMillis();
                if (msgType == GxApplet.MSG_KEEP_ALIVE)
                {
                    ; // nothing to do, lastRead already refreshed
                }
                else if (msgType == GxApplet.MSG_UPDATES)
                {
                    // A batch is a count, then for each update its type, the glyph handle and the
                    // data that readExternal reads for that type.
                    int numUpdates = in.readInt();
                    Rectangle total = null;
                    for(int i=0; i<numUpdates; ++i)
                    {
                        // get data instance
                        int updateType = in.readInt();
                        int handle = in.readInt();

                        // find glyph
                        boolean found = false;
                        for(int j=0; j<glyphs.length; ++j)
                            if (glyphs[j].data.handle == handle)
                            {
                                GxGlyph g = glyphs[j];
                                g.data.readExternal(updateType, in);
                                g.updateData(updateType);
                                // total keeps growing across the batch. After each update a
                                // repaint of the union so far is requested, to happen within 200
                                // ms.
                                total = total == null ? g.rect : g.rect.union(total);
                                found = true;
                                break;
                            }
                        // An unknown handle reloads the whole page from its document base.
                        if (!found)
                        {
                            System.out.println("GxPage: Handle not found: " + handle);

                            System.out.println("Reloading...");
                            applet.showDocument(""+applet.getDocumentBase());
                        }

                        // paint bounds
                        applet.repaint(200L, total.x, total.y, total.width, total.height);
                    }
                }
                else
                   System.out.println("Unknown msg type: " + msgType);
            }
            catch(Exception e)
            {   
                // kill sets SHUTDOWN before closing the stream, so a read failing after shutdown
                // returns quietly. A failure while still RUNNING is treated as a lost connection.
                if (state != RUNNING) return;   
                e.printStackTrace();
                error();
                return;   
            }
        }
        // Reached only when state leaves RUNNING between messages.
        state = SHUTDOWN;
    }

    public void error()
    {
        // The grey background and ERROR state make the applet paint the Error splash.
        this.background = Color.lightGray;
        state = ERROR;
        System.out.println("*** Lost connection with server***");
        applet.repaint();
    }

    public void kill()
    {
        // The state changes before the stream closes, so the run loop reads the resulting
        // exception as a shutdown.
        state = SHUTDOWN;    
        try { in.close(); } catch(Exception e) {}

        // stop failsafe
        try
        {
            if (failSafe != null)
            {
                // The interrupt wakes the monitor from its sleep, and its loop then ends because
                // state is no longer RUNNING.
                failSafe.interrupt();
                failSafe = null;
            }
        }
        catch(Exception e) {}

        // dispose glyph images unless disposeImages=false
        try
        {
            String disposeImages = getParameter("disposeImages");

            // Images are disposed unless the parameter is exactly false. If no glyphs were loaded,
            // the loop throws and the empty catch skips it.
            if (disposeImages == null || disposeImages.equals("false") == false)
            {
                System.out.println("GxMaestro.kill: dispose");
                for (int i=0; i<glyphs.length; ++i)
                    glyphs[i].dispose();
            }
            else
                System.out.println("GxMaestro.kill: no dispose");
        }
        catch(Exception e) {}
        glyphs = null;
        in = null;
    }

	/////////////////////////////////////////////////////////////////////////////////
	// GxFramework
	/////////////////////////////////////////////////////////////////////////////////

    public Color getBackground()        { return background; }
    public Color getControlColor()      { return SystemColor.control; }
    public Color getControlTextColor()  { return SystemColor.controlText; }

    public ImageObserver getImageObserver() { return (ImageObserver)applet; }

    public Image getImage(String filename)
    {
        try
        {
            // An empty name means no image, and any lookup failure also yields null.
            if (filename.length() == 0) return null;
            URL url = applet.getUrl(filename);
            return applet.getImage(url);
        }
        catch(Exception e) { return null; }
    }

    public boolean isEditMode() { return false; }

    public void draw3dBorder(Graphics g,
        int x, int y, int w, int h, boolean norm)
    {
        DrawTool.draw3dBorder(g, x, y, w, h, norm);
    }

    public void crossHatchFill(Graphics g,
        int x, int y, int w, int h)
    {
        DrawTool.crossHatchFill(g, x, y, w, h, 2);
    }

	/////////////////////////////////////////////////////////////////////////////////
	// Helpers
	/////////////////////////////////////////////////////////////////////////////////

    public boolean hasCommandPrivilege(GxData data, GxCmd cmd)
    {
        // Decides which commands GxApplet lists in a glyph's popup for the current user.
        return TApplet.checkPermission(userMask, data.securityGroups, cmd.level);
    }

    public void repaintCanvas(int x, int y, int w, int h)
        { applet.repaint(x, y, w, h); }

    public boolean isApplet() { return true; }

    public String getParameter(String name)
    {
        return applet.getParameter(name);
    }

	/////////////////////////////////////////////////////////////////////////////////
	// Inner Classes
	/////////////////////////////////////////////////////////////////////////////////

    static class FailSafeMonitor extends Thread
    {
        FailSafeMonitor(GxMaestro mgr)
        {
            super("FailSafeMonitor");
            this.mgr = mgr;
        }

        public void run()
        {
            // The default is twelve keep-alive periods, 60000 ms. failsafe.timeout overrides it in
            // milliseconds, and an unparsable value keeps the default.
            long timeOut = GxApplet.KEEP_ALIVE_TIME*12;
            try
            {
                String s = mgr.applet.getParameter("failsafe.timeout", null);
                if (s != null) timeOut = Integer.parseInt(s); 
            }
            catch(Exception e) {}
            System.out.println("GxApplet failsafe timeout = " + timeOut + "ms");

            while(mgr.state == RUNNING)
            {
                try
                {
                    // check every five seconds
                    Thread.sleep(GxApplet.KEEP_ALIVE_TIME);
                    long t = System.currentTimeMillis();
                    // The check runs every 5000 ms, so an expiry may be noticed up to one period
                    // late. For example, with the default timeout, a last read 62000 ms ago
                    // triggers error.
                    if (t - mgr.lastRead > timeOut)
                    {
                        System.out.println("ERROR: GxApplet fail safe timer expired " +
                            (t - mgr.lastRead) + " > " + timeOut);
                        mgr.error();
                        // Closing the stream unblocks the maestro's readInt, and with state now
                        // ERROR its catch simply returns.
                        try { mgr.in.close(); } catch(Exception e) {}
                    }
                }
                catch(Exception e) { }
            }
        }
        GxMaestro mgr;
    }

	/////////////////////////////////////////////////////////////////////////////////
	// Instance Fields
	/////////////////////////////////////////////////////////////////////////////////

    public GxApplet applet;
    public Color background = Color.lightGray;
    public GxGlyph[] glyphs;
    /**
     * One of the constants below, read by the applet and the monitor from their own threads.
     */
    public int state;

    private long userMask;
    /**
     * Time of the last message of any kind, compared against the timeout by the monitor.
     */
    private long lastRead;
    private FailSafeMonitor failSafe;
    private TObjectInputStream in;

	/////////////////////////////////////////////////////////////////////////////////
	// Constants
	/////////////////////////////////////////////////////////////////////////////////

    public static final int CONNECTING = 0;
    public static final int LOADING    = 1;
    public static final int RUNNING    = 2;
    public static final int SHUTDOWN     = 3;
    public static final int ERROR      = 4;
    /**
     * Splash texts indexed by the state constants, in the same order.
     */
    public static final String[] STATES =
        { "Connecting...", "Loading...", "Running...", "Shutdown.", "Error" };

	/////////////////////////////////////////////////////////////////////////////////
	// Constructor
	/////////////////////////////////////////////////////////////////////////////////

    public GxMaestro(GxApplet applet)
    {
        super("GxMaestro");
        this.applet = applet;
    }
}
