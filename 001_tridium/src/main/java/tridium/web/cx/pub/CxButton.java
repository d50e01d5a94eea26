/*
 * A 16x16 image button that paints one of three images and reports presses to its Chart. When
 * pressed, it flips isActive if it is a toggle, repaints, and calls chart.actionPerformed with
 * itself. Hovering shows its tip in the chart status and leaving clears it; all mouse handling is
 * ignored while the button is disabled.
 */
package tridium.web.cx.pub;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import tridium.ui.util.DisabledImageGenerator;

/**
 * CxButton wraps an image used to drive a push button.
 * 
 */
class CxButton extends CxComponent
{
  public Color getBackground()
  {
    // A pressed toggle with no separate active image shows its state through the lighter
    // background; every other case uses the work color.
    if (active == null && isActive)
      return Colors.bg;
    else
      return Colors.work;
  }
  
  public void paint(Graphics g)
  {
    Dimension d = getSize();
    int w = d.width;
    int h = d.height;
    
    // background
    g.setColor(getBackground());
    g.fillRect(0, 0, w, h);
    
    // icon
    Image image = null;
    if (!isEnabled()) 
    {
      // The disabled image is built from the inactive image on the first disabled paint and cached
      // after that.
      if (disabled == null) 
      {
        try {
          disabled = new DisabledImageGenerator().toDisabledImage(inactive);
        }
        catch (Exception e) {
          // If generation fails, the disabled button shows the plain inactive image.
          disabled = inactive;
        }
      }
      
      image = disabled;
    }
    else if (isActive && active != null) 
    {
      if (active != null)
        image = active;
    }
    else 
    {
      image = inactive;
    }
    if (image != null) 
      g.drawImage(image, 0, 0, this);
  }

  public CxButton(Chart chart, String inactive, boolean isToggle, String tip)
  {
    // Passing null as active selects the String overload, so this button has only an inactive
    // image.
    this(chart, inactive, null, tip);
    this.isToggle = isToggle;
  }
  
  public CxButton(Chart chart, String inactive, String active, String tip)
  {
    super(16, 16);
    this.chart = chart;
    this.tip = tip;
    
    addMouseListener(new MouseHandler(this));
    
    this.inactive = chart.imageLoader.getImage(inactive);
    if (active != null) 
      this.active = chart.imageLoader.getImage(active);
  }

  Chart chart;
  boolean isActive;
  Image active;
  Image inactive;
  Image disabled;
  int code;
  /**
   * Defaults to true, so buttons built with the four-argument constructor also toggle.
   */
  boolean isToggle = true;
  String tip;
  
  static class MouseHandler extends MouseAdapter
  {
    MouseHandler(CxButton button) 
    { 
      this.button = button; 
    }
    
    public void mousePressed(MouseEvent e) 
    { 
      if (!button.isEnabled()) return;
      
      // For a non-toggle button isActive stays false, and the press only notifies the chart.
      if (button.isToggle) button.isActive = !button.isActive;
      button.repaint();
      button.chart.actionPerformed(button); 
    }

    public void mouseEntered(MouseEvent e) 
    { 
      if (!button.isEnabled()) return;
  
      button.chart.setStatus(button.tip);
    }
    
    public void mouseExited(MouseEvent e) 
    { 
      if (!button.isEnabled()) return;
      
      button.chart.setStatus(null);
    }
    
    private final CxButton button;
  }
}
