package tridium.web.schedule.pub;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import tridium.web.pub.DrawTool;
import tridium.web.pub.TApplet;

/*
 * Base class for schedule applets
 */
public abstract class ScheduleApplet 
  extends TApplet
  implements ActionListener
{
  ////////////////////////////////////////////////////////////////
  // Static
  ////////////////////////////////////////////////////////////////

  public static final String LEXICON = "scheduleApplet.properties";

  ////////////////////////////////////////////////////////////////
  // Lifecycle
  ////////////////////////////////////////////////////////////////

  public Insets getInsets()
  {
    // The 2-pixel inset keeps child components off the border that paint draws around the full
    // applet area.
    return new Insets(2, 2, 2, 2); 
  }

  public void paint(Graphics g)
  {
    Dimension d = getSize();
    // The border is drawn first and super.paint then paints the children on top of it.
    DrawTool.draw3dBorder(g, 0, 0, d.width, d.height, false);
    super.paint(g);
  }

  public void actionPerformed(ActionEvent event) { }

  ////////////////////////////////////////////////////////////////
  // Parse
  ////////////////////////////////////////////////////////////////

  // Decodes \\uXXXX escapes; returns the original string if there are none
  public static String parseStringFromXml(String s)
  {
    StringBuffer buf = new StringBuffer(s.length());
    // out stays true until an escape is decoded, so a string without escapes is returned as the
    // same instance and buf is discarded.
    boolean out = true;
    char last = '\0';
    for (int i = 0, len = s.length(); i < len; ++i)
    {
      char c = s.charAt(i);
      if (c == 'u' && last == '\\')
      {
        buf.setLength(buf.length()-1);
        i++;
        c = (char)(hexDigit(s.charAt(i)) << 12);
        i++;
        c |= hexDigit(s.charAt(i)) << 8;
        i++;
        c |= hexDigit(s.charAt(i)) << 4;
        i++;
        c |= hexDigit(s.charAt(i)) << 0;
        out = false;
      }
      // Whatever is appended becomes last, which the next iteration compares against the
      // backslash.
      buf.append(last = c);
    }
    if (out) return s;
    else return buf.toString();
  }

  public static int hexDigit(char c)
  {
    // Accepts 0-9, A-F and a-f: for 'B', 'B'-'0' is 18 and out of range, so 'B'-'A'+10 = 11 is
    // returned; any other char throws IllegalArgumentException, which propagates out of
    // parseStringFromXml.
    int d = c - '0'; if (0 <= d && d <= 9) { return d; }
    d = c - 'A' + 10; if (10 <= d && d <= 15) { return d; }
    d = c - 'a' + 10; if (10 <= d && d <= 15) { return d; }
    throw new IllegalArgumentException("'"+c+"'");
  }


}
