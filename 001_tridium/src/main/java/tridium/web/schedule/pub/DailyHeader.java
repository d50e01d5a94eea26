/*
 * Draws a strip of schedule names, each centred over its column in the grid. The selected name is
 * drawn in yellow. Nothing is drawn until setValues supplies the grid's left margin and column
 * width.
 */
package tridium.web.schedule.pub;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.Toolkit;

public class DailyHeader
  extends Component
{
  /////////////////////////////////////////////////////////
  // ctor
  /////////////////////////////////////////////////////////
  public DailyHeader(String[] labels)
  {
    this.names = labels;
    
    Toolkit tk = Toolkit.getDefaultToolkit();
    f = new Font("Helvetica", Font.BOLD, 12);
    setFont(f);
    fm = tk.getFontMetrics(f);
    
    setBackground(SystemColor.control);
    
    if (labels != null)
    {
      // Label widths are measured once here and reused for centring and for the preferred size.
      lens = new int[labels.length];
      for(int i=0; i<labels.length; ++i)
        lens[i] = fm.stringWidth(labels[i]);
    }
  }

  /////////////////////////////////////////////////////////
  // Components
  /////////////////////////////////////////////////////////
  
  public Dimension getPreferredSize()
  {
    // Computed once and cached. The width is each label's width plus 10 pixels of padding, and the
    // height is one line of the font.
    if (prefSize == null) 
    {
      if (names == null || names.length == 0)
        prefSize = new Dimension(0, 0);
      
      else
      {
        int h = fm.getHeight();
        int w = 0;
        for(int i=0; i<names.length; ++i) w += lens[i] + 10;

        prefSize = new Dimension(w, h);
      }
    }
    return prefSize;    
  }
  
  /////////////////////////////////////////////////////////
  // Public
  /////////////////////////////////////////////////////////
  
  public void setValues(int leftMargin, int colWidth)
  {
    // Must be called before any names appear, because paint stops while leftMargin is still -1.
    this.leftMargin = leftMargin;
    this.colWidth = colWidth;
    repaint();
  } 
  
  public void select(int index)
  {
    this.selection = index;
    repaint();
  }
  
  public void clearSelection()
  {
    // -1 matches no index, so no name is highlighted.
    select(-1);
  }
  
  /////////////////////////////////////////////////////////
  // Paint
  /////////////////////////////////////////////////////////
  
  public void paint(Graphics g)
  {
    Dimension size = getSize();
    g.setFont(f);
    
    // clear background
    g.setColor(getBackground());
    g.fillRect(0, 0, size.width, size.height);
    g.setColor(getForeground());
   
    // layout values not set yet, so don't draw
    if (leftMargin == -1) return;
    
    // if null, then don't draw
    if (names == null) return;
    
    // draw names
    int y = getSize().height - fm.getDescent() - fm.getLeading();
    for(int i=0; i<names.length; ++i)
    {
      // setup for selection
      if (i == selection) g.setColor(selectionColor);
      
      // draw in the col
      int x = leftMargin + i * colWidth + (colWidth - lens[i]) / 2;
      g.drawString(names[i], x, y); 
      
      // unselect
      if (i == selection) g.setColor(getForeground());
    }
  }

  /////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////
  
  private Font f;
  private FontMetrics fm;
  private Dimension prefSize;    
  /**
   * -1 means the layout has not been set yet.
   */
  private int leftMargin = -1;
  private int colWidth;
  private int selection = -1;
  private Color selectionColor = Color.yellow;
  private String[] names;
  private int[] lens;
}
