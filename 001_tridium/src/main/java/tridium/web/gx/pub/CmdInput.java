/*
 * Shows a small panel over a glyph asking for a command argument, checks the value and passes it
 * back to CmdHandler. The constructor picks a builder by argType: 1 float, 2 int, 3 boolean, 4
 * string. Each builder sets comp to a TextField or a Choice and then calls build. build adds the
 * panel to the applet, records it in applet.cmdInput and places it centred on the glyph. Ok or
 * Enter runs doOk and Cancel runs doCancel. After sending the command, doOk calls doCancel to
 * remove the panel.
 */
package tridium.web.gx.pub;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import tridium.gx.data.GxCmd;
import tridium.gx.data.GxCmdArg;
import tridium.gx.data.GxConst;
import tridium.web.pub.DrawTool;

public class CmdInput
    extends Panel
    implements ActionListener, GxConst
{
	/////////////////////////////////////////////////////////////////////////////////
	// Event Logic
	/////////////////////////////////////////////////////////////////////////////////

    public void paint(Graphics g)
    {
        Dimension s = getSize();
        int x = s.width - 1;
        int y = s.height - 1;
        g.setColor(SystemColor.control);
        g.fillRect(0, 0, x, y);
        DrawTool.draw3dBorder(g, 0, 0, x, y, false);
        // Children are painted after the background fill and border, so they sit on top of them.
        super.paint(g);
    }

    public void actionPerformed(ActionEvent e)
    {
        String cmd = e.getActionCommand();
        // Enter in a TextField gives the field's text as the action command, so anything but
        // Cancel counts as Ok. Typed text that reads exactly Cancel takes the cancel path.
        if (cmd.equals(CANCEL))
            doCancel();
        else
            doOk();
    }

    public void doOk()
    {
        String argval = null;

        // validate user input
        try
        {
            if (comp instanceof TextField)
            {
                argval = ((TextField)comp).getText();

                // An int is parsed only to validate it; the original text is what gets sent.
                if (cmdArg.argType == 2) // int
                    Integer.parseInt(argval);
                else if (cmdArg.argType == 1) // float
                {
                    // A NaN bound means no limit on that side, and typed NaN passes both checks
                    // because comparisons with NaN are false. For example, with bounds [0,10] the
                    // input 12 throws "12.0 > [0.0,10.0]".
                    float f = s2f(argval);
                    float min = cmdArg.floatMin;
                    float max = cmdArg.floatMax;
                    if (!Float.isNaN(min) && f < min)
                        throw new Exception(f + " < [" + min + "," + max + "]");
                    if (!Float.isNaN(max) && f > max)
                        throw new Exception(f + " > [" + min + "," + max + "]");
                }
                else if (cmdArg.argType == 4) // string
                    if (argval.indexOf("+") >= 0 || argval.indexOf(";") >= 0)
                        throw new Exception("+ and ; are reserved and not allowed in input string");
            }
            else
            {
                // On the Choice path, an int maps the selected tag to the value at the same index.
                // A boolean sends true only when the active text is chosen.
                String text = ((Choice)comp).getSelectedItem();
                if (cmdArg.argType == 2) // int
                {
					// If no tag matches the selection, argval stays null and the command is sent
					// with no argument.
					int len = cmdArg.intTags.length;
					for (int i=0; i<len; ++i)
						if (cmdArg.intTags[i].equals(text))
							argval = String.valueOf(cmdArg.intValues[i]);
                }
                else if (cmdArg.argType == 3) // boolean
                {
                    boolean val = text.equals(cmdArg.activeText);
                    argval = String.valueOf(val);
                }
            }
        }
        catch(NumberFormatException e) {
			// On a bad value the panel stays open and the reason goes to the status bar, so the
			// user can correct the input.
			String msg = "Invalid number format: " + e.getMessage();
			applet.setStatus(msg);
			return;
		}
        catch(Exception e) {
			String msg = "Invalid input: " + e.getMessage();
			applet.setStatus(msg);
			return;
		}

        // invoke the command
        handler.invokeCommand(cmdArg, argval);
        doCancel();
    }

    public void doCancel()
    {
        // Clearing cmdInput keeps GxApplet.mousePressed from cancelling a panel that is already
        // gone. validate lays the applet out again, and a null status restores the default text.
        applet.cmdInput = null;
        applet.remove(this);
        applet.validate();
        applet.setStatus(null);
    }

	/////////////////////////////////////////////////////////////////////////////////
	// Builders
	/////////////////////////////////////////////////////////////////////////////////

    public void buildFloat()
    {
        TextField field = new TextField(8);
        field.setText(f2s(cmdArg.floatDefault));
        field.selectAll();
        field.addActionListener(this);
        comp = field;
        build();
    }

    public void buildInt()
    {
        // Without tags the int is typed freely. With tags, a Choice lists them and intDefault is
        // used as the index of the item to select.
        if (cmdArg.intTags == null || cmdArg.intTags.length <= 0)
        {
            TextField field = new TextField(8);
            field.setText(String.valueOf(cmdArg.intDefault));
            field.selectAll();
            field.addActionListener(this);
            comp = field;
        }
        else
        {
            Choice choice = new Choice();
            int len = cmdArg.intTags.length;
            for (int i=0; i<len; ++i)
                choice.add(cmdArg.intTags[i]);
            comp = choice;
            choice.select(cmdArg.intDefault);
        }
        build();
    }

    public void buildBoolean()
    {
        Choice choice = new Choice();
        choice.add(cmdArg.activeText);
        choice.add(cmdArg.inactiveText);
        comp = choice;
        build();
    }

    public void buildString()
    {
        String text = String.valueOf(cmdArg.stringValue);
        // The field's column count follows the length of the current value.
        TextField field = new TextField(text.length());
        field.setText(text);
        field.selectAll();
        field.addActionListener(this);
        comp = field;
        build();
    }

    public void build()
    {
        Button ok = new Button(OK);
        Button cancel = new Button(CANCEL);
        ok.addActionListener(this);
        cancel.addActionListener(this);

        // With no layout manager, every bound is set by hand below.
        setLayout(null);
        add(comp);
        add(ok);
        add(cancel);

        applet.add(this);
        // Recording the panel here lets any mouse press on the applet cancel it.
        applet.cmdInput = this;

        Dimension app = applet.getSize();
        Dimension pref = comp.getPreferredSize();
        Dimension okPref = cancel.getPreferredSize();
        Rectangle rect = handler.glyph.rect;

        // compute panel bounds
        final int inset = INSETS;
        // The row is the field, then Ok and Cancel, both buttons using Cancel's preferred width.
        // For example, with field 80, button 50 and applet 200, the limit is 188 and w=180 fits,
        // so insets make the panel 192 wide. With applet 150 the limit is 138, so w clamps to 138
        // and the field shrinks to 38.
        int h = Math.max(pref.height, okPref.height);
        int w = pref.width + (2 * okPref.width);
        int max = app.width - (2*inset);
        if (w > max)
        {
            w = max;
            pref.width = max - (2*okPref.width);
        }
        w += 2*inset;
        h += 2*inset;

        // layout
        comp  .setBounds(inset,                       inset, pref.width,     h - 2*inset);
        ok    .setBounds(inset+pref.width,            inset, okPref.width,   h - 2*inset);
        cancel.setBounds(inset+pref.width+okPref.width, inset, okPref.width, h - 2*inset);

        // compute panel location
        int x = rect.x + (rect.width  - w) / 2;
        int y = rect.y + (rect.height - h) / 2;
        if (x + w > app.width)  x = app.width-w-2;
        if (y + h > app.height) y = app.height-h-2;
        if (x < 0) x = 2;
        if (y < 0) y = 2;
        setBounds(x, y, w, h);

        applet.validate();
        // Focus goes to the input so typing reaches it straight away.
        comp.requestFocus();
    }

    /**
     * The float field writes and reads NaN as the text NaN. Other text goes through Float parsing,
     * whose NumberFormatException doOk reports as an invalid number.
     */
    public static String f2s(float x)
        { if (Float.isNaN(x)) return "NaN"; else return String.valueOf(x); }

    public static float s2f(String x)
        { if (x.equals("NaN")) return Float.NaN; else return new Float(x).floatValue(); }

	/////////////////////////////////////////////////////////////////////////////////
	// Instance Fields
	/////////////////////////////////////////////////////////////////////////////////

    private CmdHandler handler;
    private GxCmd cmd;
    private GxCmdArg cmdArg;
    private GxApplet applet;
    /**
     * The single input control, set by a builder, laid out by build and read back by doOk.
     */
    private Component comp;

	/////////////////////////////////////////////////////////////////////////////////
	// Constants
	/////////////////////////////////////////////////////////////////////////////////

    private static final String OK = "Ok";
    private static final String CANCEL = "Cancel";
    /**
     * Pixel margin around the row and on each side of the panel.
     */
    private static final int INSETS = 6;

	/////////////////////////////////////////////////////////////////////////////////
	// Constructor
	/////////////////////////////////////////////////////////////////////////////////

    public CmdInput(CmdHandler handler, GxCmdArg cmdArg)
    {
        this.handler = handler;
        this.cmd     = handler.cmd;
        this.cmdArg  = cmdArg;
        this.applet  = handler.applet;
        // An argType outside 1 to 4 builds nothing, so no panel appears and this prompt stays in
        // the status bar.
        applet.setStatus("Command argument?");

        switch(cmdArg.argType)
        {
            case 1: buildFloat(); break;
            case 2: buildInt(); break;
            case 3: buildBoolean(); break;
            case 4: buildString(); break;
        }
    }
}
