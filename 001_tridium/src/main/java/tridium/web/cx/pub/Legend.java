/*
 * Paints one 15-pixel row per chart series, each with a color square and the series title.
 * Clicking a row selects it, and clicking it again clears it. The selection is painted in yellow
 * and passed to the chart through setSelection. When the width changes, the preferred size is
 * recomputed from the widest title.
 */
package tridium.web.cx.pub;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import tridium.web.cx.pub.data.Series;

/**
 * Legend provides a key for color all the series in the chart.
 * 
 */
class Legend extends CxComponent
{
  public void paint(Graphics g)
  {
    Series[] series = chart.data.series;
    
    FontMetrics fm = g.getFontMetrics(Colors.textFont);
    Dimension d = getSize();
    int w = d.width;
    int h = d.height;
    
    // clear
    g.setColor(background);
    g.fillRect(0, 0, w, h);
    
    // if we have selection, paint highlight for the selected series
    if (selection >= 0)
    {
      g.setColor(Color.yellow);
      // Row i covers y from i*15 to i*15+15, the same rows the mouse handler maps with y/15.
      g.fillRect(0, selection*15, w, 15);
    }
    
    // if the width changed, recompute the preferred width from the
    // widest title (below a max of 200) and update the preferred size
    if (lastWidth != w)
    {
      lastWidth = w;
      int maxW = Integer.MIN_VALUE;
      for(int i=0; i<series.length; ++i)
        maxW = Math.max(maxW, fm.stringWidth(series[i].title()));
      
      int prefW = maxW+16;
      if (prefW < 200)
        if (prefW > w || prefW-20 < w) 
        {
          // Height is 15 per series plus 4, so 3 series give 49. Calling invalidate and repainting
          // the chart lets the parent lay out again with the new size.
          prefSize = new Dimension(prefW, series.length*15+4);
          invalidate();
          chart.repaint();
        }
    }
    
    // labels
    g.setFont(Colors.textFont);
    for(int i=0; i<series.length; ++i)
    {
      Series s = series[i];
      
      // draw color cube
      g.setColor((Color)s.graphColor);
      g.fillRect(2, i*15+4, 7, 7);
      g.setColor(Color.black);
      g.drawRect(2, i*15+4, 7, 7);
      
      // label
      String title = s.title();
      if (fm.stringWidth(title) > w-12)
      {
        // Titles too wide for the row are cut to the text after the last '/' before the last '(';
        // for example, "a/b/c (x)" becomes "c (x)". A slash at index 0 is ignored.
        int end = title.lastIndexOf('(');
        if (end < 0) end = title.length()-1;
        int first = title.lastIndexOf('/', end);
        if (first > 0) title = title.substring(first+1);
      }      
      g.setColor(Colors.text);
      g.drawString(title, 12, i*15+12);
    }
  }
  
  public Legend(Chart chart)
  {
    // Defaults to a 150x15 preferred size until the first paint recomputes it.
    super(150, 15);
    this.chart = chart;
    this.background = Colors.work;
    
    addMouseListener(new MouseHandler(this));
  }
  
  Chart chart;
  int lastWidth = -1;
  int selection = -1;

  static class MouseHandler extends MouseAdapter
  {
    MouseHandler(Legend legend)
    {
      this.legend = legend;
    }
    
    public void mousePressed(MouseEvent e) 
    { 
      // A click below the last row, or on the row already selected, clears the selection, and the
      // chart is then told -1.
      int y = e.getY() / 15;
      if (y < 0 || y >= legend.chart.data.series.length)
        legend.selection = -1;
      else if (legend.selection == y) 
        legend.selection = -1;
      else 
        legend.selection = y;

      legend.chart.setSelection(legend.selection);
      legend.repaint(); 
    }

    private final Legend legend;
  }
}
