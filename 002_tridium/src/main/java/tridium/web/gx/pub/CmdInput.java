/*
 * Shows a small input panel inside the applet that asks the user for one command argument, then
 * sends the command. The constructor picks a widget from the argument type, and each build method
 * stores that widget in comp before calling build(). build() lays out the row, centres it over the
 * glyph and keeps it inside the applet. While the panel is open, applet.cmdInput points to it. On
 * Ok, doOk checks the input and passes it to the handler's invokeCommand; doOk and Cancel both end
 * in doCancel, which removes the panel and clears that pointer.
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

/**
 * CmdInput is used to query the user for an input to a 
 * Command.  Its visual representation depends upon the
 * command's argument type.
 *
 */
public class CmdInput extends Panel
  implements ActionListener,  GxConst
{

//////////////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////////////

  private static final String OK = "Ok";
  /**
   * actionPerformed compares each action command with this label. Any other action counts as Ok.
   */
  private static final String CANCEL = "Cancel";
  /**
   * Pixel margin between the panel edge and its contents, on every side.
   */
  private static final int INSETS = 6;

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  public CmdInput(CmdHandler handler, GxCmdArg cmdArg)
  {
    this.handler = handler;
    this.cmd = handler.cmd;
    this.cmdArg = cmdArg;
    this.applet = handler.applet;
    applet.setStatus("Command argument?");

    // argument types: 1 = float, 2 = int, 3 = boolean, 4 = string
    switch(cmdArg.argType)
    {
      // Any other argType calls no build method, so the panel is never added to the applet.
      case 1: buildFloat();   break;
      case 2: buildInt();     break;
      case 3: buildBoolean(); break;
      case 4: buildString();  break;
    }
  }

//////////////////////////////////////////////////////////////////////////
// Visual Construction
//////////////////////////////////////////////////////////////////////////

  public void buildFloat()
  {
    TextField tf = new TextField(8);
    // f2s writes a NaN default as "NaN" so that s2f can read it back.
    tf.setText(f2s(cmdArg.floatDefault));
    tf.selectAll();
    tf.addActionListener(this);
    comp = tf;
    build();
  }

  public void buildInt()
  {
    // With tags, the user picks a label, and doOk maps that label back to intValues by its
    // position.
    if (cmdArg.intTags != null && cmdArg.intTags.length>0)
    {
      Choice choice = new Choice();
      for(int i=0; i<cmdArg.intTags.length; ++i)
        choice.add(cmdArg.intTags[i]);
      comp = choice;
      // intDefault is used as an index into the tag list.
      choice.select(cmdArg.intDefault);
    }
    else
    {
      TextField tf = new TextField(8);
      tf.setText(String.valueOf(cmdArg.intDefault));
      tf.selectAll();
      tf.addActionListener(this);
      comp = tf;
    }
    build();
  }

  public void buildBoolean()
  {
    Choice choice = new Choice();
    // Active goes first, inactive second; doOk sends true only when the chosen item equals
    // activeText.
    choice.add(cmdArg.activeText);
    choice.add(cmdArg.inactiveText);
    comp = choice;
    build();
  }

  public void buildString()
  {
    // The field is sized to the default text, with one column per character.
    String s = String.valueOf(cmdArg.stringValue);
    TextField tf = new TextField(s.length());
    tf.setText(s);
    tf.selectAll();
    tf.addActionListener(this);
    comp = tf;
    build();
  }

  public void build()
  {
    Button btOk = new Button(OK);
    Button btCancel = new Button(CANCEL);

    btOk.addActionListener(this);
    btCancel.addActionListener(this);

    // With no layout manager, every child is placed by the setBounds calls below.
    setLayout(null);
    add(comp);
    add(btOk);
    add(btCancel);

    applet.add(this);
    // Registering the panel lets the applet's mousePressed cancel it.
    applet.cmdInput = this;
    Dimension appSize = applet.getSize();
    Dimension inputSize = comp.getPreferredSize();
    Dimension btSize = btCancel.getPreferredSize();
    Rectangle glyphSize = handler.glyph.rect;

    int h, w;

    h = Math.max(inputSize.height, btSize.height);
    // Both buttons use Cancel's preferred size. For example, an 80 px input and 50 px buttons give
    // a row width of 180.
    w = inputSize.width + 2*btSize.width;

    int maxW = appSize.width - 2*INSETS;
    if (w > maxW)
    {
      w = maxW;
      // Only the input shrinks. With a 200 px applet, maxW is 188 and the input becomes 188 - 100
      // = 88.
      inputSize.width = maxW - 2*btSize.width;
    }

    // panel size including insets
    int pw = w + 2*INSETS;
    int ph = h + 2*INSETS;

    comp.setBounds(INSETS, INSETS, inputSize.width, h);
    btOk.setBounds(INSETS+inputSize.width, INSETS, btSize.width, h);
    btCancel.setBounds(INSETS+inputSize.width+btSize.width, INSETS, btSize.width, h);

    // Centres the panel on the glyph: glyph x=100, width 40 and pw=192 give px = 100 + (40-192)/2
    // = 24.
    int px = glyphSize.x + (glyphSize.width-pw)/2;
    int py = glyphSize.y + (glyphSize.height-ph)/2;

    // The right and bottom edges are clamped first, leaving a 2 px gap. The left and top checks
    // run last, so they win when the panel is larger than the applet.
    if (px+pw > appSize.width) px = appSize.width-pw-2;
    if (py+ph > appSize.height) py = appSize.height-ph-2;
    if (px < 0) px = 2;
    if (py < 0) py = 2;

    setBounds(px, py, pw, ph);

    applet.validate();
    comp.requestFocus();
  }

  public void paint(Graphics g)
  {
    Dimension size = getSize();
    // Subtracting one keeps the border inside the panel's last pixel row and column.
    int w = size.width-1, h = size.height-1;
    g.setColor(SystemColor.control);
    g.fillRect(0, 0, w, h);
    DrawTool.draw3dBorder(g, 0, 0, w, h, false);
    super.paint(g);
  }

//////////////////////////////////////////////////////////////////////////
// Actions
//////////////////////////////////////////////////////////////////////////

  public void actionPerformed(ActionEvent event)
  {
    // Enter in a text field also arrives here, so it submits just like Ok.
    if (event.getActionCommand().equals(CANCEL)) { doCancel(); return; }
    doOk();
  }

  /**
   * Ok was pressed.  Validate input and communicate
   * with server to run the command.
   */
  public void doOk()
  {
    String argVal = null;
    try 
    {
      if (comp instanceof TextField)
      {
        argVal = ((TextField)comp).getText();

        if (cmdArg.argType == 2)
        {
          // The text is parsed only to check it; a NumberFormatException is caught below.
          Integer.parseInt(argVal);
        }
        else if (cmdArg.argType == 1)
        {
          float val = s2f(argVal);
          float min = cmdArg.floatMin;
          float max = cmdArg.floatMax;
          // A NaN bound means no limit on that side.
          if (!Float.isNaN(min) && val < min)
            throw new Exception(val + " < [" + min + "," + max + "]");
          if (!Float.isNaN(max) && val > max)
            throw new Exception(val + " > [" + min + "," + max + "]");
        }
        else if (cmdArg.argType == 4)
        {
          if (argVal.indexOf("+") >= 0 || argVal.indexOf(";") >= 0)
            throw new Exception("+ and ; are reserved and not allowed in input string");
        }
      }
      else
      {
        String tag = ((Choice)comp).getSelectedItem();
        if (cmdArg.argType == 2)
        {
          // If no tag matches, argVal stays null and the command is sent without an argument.
          for (int i=0; i<cmdArg.intTags.length; ++i)
            if (cmdArg.intTags[i].equals(tag))
              argVal = String.valueOf(cmdArg.intValues[i]);
        }
        else if (cmdArg.argType == 3)
        {
          argVal = String.valueOf(tag.equals(cmdArg.activeText));
        }
      }
    }
    catch (NumberFormatException e) 
    { 
      String msg = "Invalid number format: " + e.getMessage();
      applet.setStatus(msg);
      // Returning here leaves the panel open so the user can correct the input.
      return;
    }
    catch (Exception e) 
    { 
      String msg = "Invalid input: " + e.getMessage();
      applet.setStatus(msg);
      return;
    }

    handler.invokeCommand(cmdArg, argVal);
    // The panel is removed only after the command request has been sent.
    doCancel();
  }

  /**
   * Cancel was pressed.  Remove myself.
   */
  public void doCancel()
  {
    // Clearing the pointer tells the applet that no input panel is open.
    applet.cmdInput = null;
    applet.remove(this);
    applet.validate();
    applet.setStatus(null);
  }

//////////////////////////////////////////////////////////////////////////
// Utility
//////////////////////////////////////////////////////////////////////////

  public static String f2s(float f)
  {
    if (Float.isNaN(f)) return "NaN";
    return String.valueOf(f);
  }

  public static float s2f(String s)
  {
    if (s.equals("NaN")) return Float.NaN;
    // Bad text throws NumberFormatException, which doOk reports as an invalid number format.
    return (new Float(s)).floatValue();
  }

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  private CmdHandler handler;
  private GxCmd cmd;
  private GxCmdArg cmdArg;
  private GxApplet applet;
  /**
   * Set by one of the build methods before build() adds and sizes it.
   */
  private Component comp;        // field for user input

}
