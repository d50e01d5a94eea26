package tridium.web.gx.pub;

import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.net.URLEncoder;

import tridium.gx.data.GxCmd;
import tridium.gx.data.GxCmdArg;
import tridium.gx.data.GxConst;
import tridium.gx.glyphs.GxSingleBindingGlyph;

/**
 * CmdHandler is used to associate a glyph's command
 * with a AWT menu item.  It is responsible for the plumbing
 * used to tell an AWT object how to handle an action
 * (click) on an object.  It then handles the communication
 * with the server required to run the command with user input.
 *
 */
public class CmdHandler
  implements ActionListener, GxConst
{

//////////////////////////////////////////////////////////////////////////
// Actions
//////////////////////////////////////////////////////////////////////////
 
  /**
   * Method invoked when a AWT component is clicked.
   */
  public void actionPerformed(ActionEvent ev)
  {
    // The description is fetched from the server on the AWT event thread, so a slow server stalls
    // the UI until the request returns or fails.
    GxCmdArg arg = getCommandArg();
    // argType 0 means the command takes no argument
    if (arg.argType != 0)
      new CmdInput(this, arg);
    else
      invokeCommand(arg, null);
  }

  /**
   * Ask server for the arg required to execute command.
   */
  public GxCmdArg getCommandArg()
  {
    // defaults to no argument if the request fails
    GxCmdArg arg = new GxCmdArg();
    arg.argType = 0;

    try
    {
      // fetch argument description
      String uri = "/gx/getArg/"+glyph.data.handle+";"+cmd.id+";"+cmd.subId;
      // The path joins handle, id and subId with ";", so the server splits them in that order.
      URL url = applet.getUrl(uri);

      TObjectInputStream in = new TObjectInputStream(url.openStream());
      // If reading fails partway, fields already read stay in arg, and argType may no longer be 0.
      arg.readExternal(in);
      in.close();
    }
    catch(Exception e) { e.printStackTrace(); }

    return arg;
  }

  /**
   * Ask server to invoke the command.  If argVal is non-null, 
   * then it has been entered by the user.
   */
  public void invokeCommand(GxCmdArg arg, String argVal)
  {
    // All failures are swallowed, so the user gets no sign that the command did not run.
    try
    {
      // build the command
      String cmdStr = "/gx/cmd/" + glyph.data.handle + ";" + cmd.id + ";" + cmd.subId;
      if (argVal != null)
      {
        // The arg type is sent only when a user value is present, giving five ";" fields instead
        // of three.
        cmdStr += ";" + arg.argType + ";" + URLEncoder.encode(argVal);
      }

      // build request
      URL url = applet.getUrl(cmdStr);

      // fetch response and ignore it
      url.openStream().close();
    }
    catch(Exception e) { }
  }

//////////////////////////////////////////////////////////////////////////
// CmdHandler
//////////////////////////////////////////////////////////////////////////

  public CmdHandler(GxApplet applet,GxSingleBindingGlyph glyph, GxCmd cmd, MenuItem item)
  {
    // The handler is reachable only through the menu item's listener list, and lives as long as
    // that item does.
    this.applet = applet; this.glyph = glyph; this.cmd = cmd;
    item.addActionListener(this);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public GxApplet applet;
  public GxSingleBindingGlyph glyph;
  public GxCmd cmd;
}
