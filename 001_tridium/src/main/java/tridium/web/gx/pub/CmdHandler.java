/*
 * Ties one popup menu item to a server command on a single-binding glyph. When the item fires, it
 * asks the server whether the command needs an argument. The request is built from the glyph's
 * handle and the command's id and subId. With no argument the command is sent at once. Otherwise a
 * CmdInput panel opens, and that panel later calls invokeCommand with the user's value.
 */
package tridium.web.gx.pub;

import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import tridium.gx.data.GxCmd;
import tridium.gx.data.GxCmdArg;
import tridium.gx.data.GxConst;
import tridium.gx.glyphs.GxSingleBindingGlyph;

public class CmdHandler
    implements ActionListener, GxConst
{
	/////////////////////////////////////////////////////////////////////////////////
	// Event Logic
	/////////////////////////////////////////////////////////////////////////////////

    public void actionPerformed(ActionEvent e)
    {
        GxCmdArg cmdArg = getCommandArg();
        // getCommandArg presets argType to 0, so a query that throws before the argument is read
        // sends the command with no argument.
        if (cmdArg.argType == 0) // no argument required
            invokeCommand(cmdArg, null);
        else
           new CmdInput(this, cmdArg);
    }

    public GxCmdArg getCommandArg()
    {
        GxCmdArg arg = new GxCmdArg();
        arg.argType = 0;
        try
        {
            // format is: /gx/getArg/<handle>;<id>;<subId>
            String queryUrl = "/gx/getArg/" + glyph.data.handle + ";" + cmd.id + ";" + cmd.subId;
            URL url = applet.getUrl(queryUrl);
            TObjectInputStream in = new TObjectInputStream(url.openStream());
            arg.readExternal(in);
            in.close();
        }
        catch(Exception e) { e.printStackTrace(); }
        return arg;
    }

    public void invokeCommand(GxCmdArg arg, String argval)
    {
        try
        {
            // format is: /gx/cmd/<handle>;<id>;<subId>;<type>;<value>
            String commandUrl = "/gx/cmd/" + glyph.data.handle + ";" + cmd.id + ";" + cmd.subId;
            // The type and URL-encoded value are appended only when a value is given. For example,
            // handle 7, id 3, subId 0, float type 1 and value 1.5 give /gx/cmd/7;3;0;1;1.5.
            if (argval != null)
                commandUrl += ";" + arg.argType + ";" + URLEncoder.encode(argval);

            URL url = applet.getUrl(commandUrl);
            // Opening the URL is what sends the command. The reply is closed unread, and any
            // failure is dropped silently.
            InputStream in = url.openStream();
            in.close();
        }
        catch(Exception e) {}
    }

	/////////////////////////////////////////////////////////////////////////////////
	// Instance Fields
	/////////////////////////////////////////////////////////////////////////////////

    public GxApplet applet;
    public GxSingleBindingGlyph glyph;
    public GxCmd cmd;

	/////////////////////////////////////////////////////////////////////////////////
	// Constructor
	/////////////////////////////////////////////////////////////////////////////////

    public CmdHandler(GxApplet applet, GxSingleBindingGlyph glyph, GxCmd cmd, MenuItem item)
    {
        this.applet = applet;
        this.glyph  = glyph;
        this.cmd    = cmd;
        // Constructing the handler is all a caller needs to do to wire the item.
        item.addActionListener(this);
    }
}
