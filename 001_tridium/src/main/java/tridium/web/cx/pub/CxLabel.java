/*
 * Paints a label as either an image at the origin or a text string in Colors.text over the label
 * background. The image takes priority over the text.
 */
package tridium.web.cx.pub;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

/**
 * CxLabel displays either a text string or an image.
 */
class CxLabel extends CxComponent
{
  public void paint(Graphics g)
  {
    Dimension d = getSize();
    int w = d.width;
    int h = d.height;
    
    // clear
    g.setColor(background);
    g.fillRect(0, 0, w, h);
    
    // paint label
    if (image != null) 
    {
      g.drawImage(image, 0, 0, this);
    }
    else
    {
      // compute font height
      FontMetrics fm = getFontMetrics(font);
      int fw = fm.stringWidth(text);
      int fh = fm.getHeight();
      
      // label y and x
      int x = 2, y = h;
      // Centering example: w=100 and fw=40 give x=30. Text wider than the box starts at x=4.
      if (center) x = Math.max(4, (w-fw)/2);
      // Places the baseline near the vertical middle: h=16 and fh=12 give y=16-2-2=12. When h is
      // not above fh, the baseline is at the bottom.
      if (h > fh) y = h - ((h - fh) / 2) - 2;

      // paint label string
      g.setColor(Colors.text);
      g.setFont(font);
      g.drawString(text, x, y);
    }  
  }

  public CxLabel(String s, Font f)
  {
    // Preferred height is the font size plus 4 pixels; the width starts at 5.
    super(5, f.getSize() + 4);
    this.text = s;
    this.font = f;
    background = Colors.bgLabel;
  }

  public CxLabel(Image image)
  {
    super(16, 16);
    this.image = image;
    background = Colors.bgLabel;
  }

  Font font;
  String text;
  Image image;
  boolean center = true;
}
