/*
 * Draws a scrolling strip chart of up to four series against a time window. updateData(0) sizes
 * the plot area from the glyph rectangle and label widths, places the legend, and gives each
 * series a history array with one sample per plot column, all set to its current value. animate
 * takes a sample once every rate milliseconds into the column at historyPointer, advances that
 * pointer as a ring buffer, and returns the rectangle to repaint. paintGlyph then draws the
 * labels, the legend, a grid that scrolls with the pointer, and each series from oldest at the
 * left to newest at the right. updateData(0) must run before painting or animating, because it
 * creates plotRect's size, the labels and the arrays.
 */
package tridium.gx.glyphs;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.Date;

import tridium.gx.data.GxData;
import tridium.gx.data.GxTimePlotData;

public class GxTimePlotGlyph
  extends GxGlyph
{
  /**
   * Used both to measure the layout in updateData and to draw text in paintGlyph, so the measured
   * widths match what is drawn.
   */
  public static final Font labelFont = new Font("Helvetica", 0, 12);
  
  public GxTimePlotGlyph(GxFramework f, GxData d) { super(f, d); }
  
  /**
   * Only change code 0 does work here. It rebuilds the whole layout from the current rect size and
   * also clears the history, so every plotted sample is lost each time it runs.
   */
  public void updateData(int change)
  {
    super.updateData(change);
    GxTimePlotData d = (GxTimePlotData)data;
    
    switch (change)
    {
    case 0: 
      int w = rect.width;
      int h = rect.height;
      
      colorA = getColor(d.colorA);
      colorB = getColor(d.colorB);
      colorC = getColor(d.colorC);
      colorD = getColor(d.colorD);
      bgColor = getColor(d.bg);
      gridColor = getColor(d.grid);
      
      // space below the plot for the time labels and, if shown, the legend
      int bottomAreaHeight = 7;
      FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(labelFont);
      // The bottom area is a 7 px margin plus one text line for the time labels. The legend adds
      // two more lines and 14 px. With a 15 px font height this gives 22 px without the legend and
      // 66 px with it.
      bottomAreaHeight += fm.getHeight();
      if (d.showLegend)
      {
        bottomAreaHeight += 14 + 2 * fm.getHeight();
        
        layoutLegend(fm, w, h);
      }
      
      minLabel = (String.valueOf(d.min) + d.units);
      maxLabel = (String.valueOf(d.max) + d.units);
      int minLabelWidth = fm.stringWidth(minLabel);
      int maxLabelWidth = fm.stringWidth(maxLabel);
      int labelWidth = Math.max(minLabelWidth, maxLabelWidth);
      
      // The plot starts to the right of the wider value label, leaving 4 + 6 px of gap. There are
      // 10 px margins at the top and the right.
      plotRect.x = (labelWidth + 4 + 6);
      plotRect.y = 10;
      plotRect.width = (w - plotRect.x - 10);
      plotRect.height = (h - bottomAreaHeight - 10);
      
      // Both value labels are right-aligned so they end at labelWidth + 5. The max label's
      // baseline sits one text line below the plot top, and the min label sits just above the plot
      // bottom.
      maxLabelPt = new Point(labelWidth - maxLabelWidth + 5, plotRect.y + fm.getHeight() - fm.getDescent());
      minLabelPt = new Point(labelWidth - minLabelWidth + 5, plotRect.y + plotRect.height - fm.getDescent() + 2);
      
      // a series is plotted only if its value is not NaN
      historyA_arr = (this.historyB_arr = this.historyC_arr = this.historyD_arr = null);
      
      // Each history holds one short y offset per plot column. Filling it with the current value
      // makes the line start flat across the whole width.
      if (!Float.isNaN(d.valueA)) historyA_arr = newHistory(plotRect.width, d.valueA);
      if (!Float.isNaN(d.valueB)) historyB_arr = newHistory(plotRect.width, d.valueB);
      if (!Float.isNaN(d.valueC)) historyC_arr = newHistory(plotRect.width, d.valueC);
      if (!Float.isNaN(d.valueD)) { historyD_arr = newHistory(plotRect.width, d.valueD);
      }
      
      historyPointer = 0;
      t2 = System.currentTimeMillis();
      // t1 is the time at the left edge, duration minutes before t2 at 60000 ms per minute. It is
      // only used for the time label.
      t1 = (t2 - d.duration * 60000);
      
      time1Label = formatTime(t1);
      time2Label = formatTime(t2);
      
      // milliseconds per plotted pixel column
      rate = (d.duration * 60000 / plotRect.width);
    }
  }
  

  /**
   * Lays out two centered legend columns, A and C on the left and B and D on the right. Each
   * column is a square, a 5 px gap and a name. Name points are text baselines, with the top row
   * one line plus 4 px above the bottom row.
   */
  private final void layoutLegend(FontMetrics fm, int w, int h)
  {
    GxTimePlotData d = (GxTimePlotData)data;
    
    int aw = fm.stringWidth(d.nameA);
    int bw = fm.stringWidth(d.nameB);
    int cw = fm.stringWidth(d.nameC);
    int dw = fm.stringWidth(d.nameD);
    int cs = fm.getHeight() - 4;
    
    int lw = Math.max(Math.max(Math.max(aw, bw), cw), dw);
    
    // two centered columns of color square plus name
    int textColOffset = cs + 5;
    int colWidth = cs + 5 + lw;
    int totalWidth = 2 * colWidth + 10;
    // For example, with w 300, square 11 and widest name 40, colWidth is 56, totalWidth is 122,
    // left is 89 and right is 155.
    int left = (w - totalWidth) / 2;
    int right = left + colWidth + 10;
    int bottom = h - 7;
    int top = bottom - fm.getHeight() - 4;
    
    nameAPt = new Point(left + textColOffset, top);
    nameBPt = new Point(right + textColOffset, top);
    nameCPt = new Point(left + textColOffset, bottom);
    nameDPt = new Point(right + textColOffset, bottom);
    
    // Lifts each square from the text baseline so it lines up with the name's glyphs rather than
    // hanging below them.
    int squareYOffset = fm.getHeight() - fm.getDescent() - 2;
    legendA = new Rectangle(left, top - squareYOffset, cs, cs);
    legendB = new Rectangle(right, top - squareYOffset, cs, cs);
    legendC = new Rectangle(left, bottom - squareYOffset, cs, cs);
    legendD = new Rectangle(right, bottom - squareYOffset, cs, cs);
  }
  
  /**
   * Allocates one history of the given length with every element set to the y offset for v.
   */
  private final short[] newHistory(int size, float v)
  {
    short[] arr = new short[size];
    short value = solve(v);
    for (int i = 0; i < arr.length; i++) arr[i] = value;
    return arr;
  }
  

  // maps a value, clamped to [min, max], to a y offset within the plot area
  private final short solve(float v)
  {
    GxTimePlotData d = (GxTimePlotData)data;
    if (v > d.max) v = d.max;
    if (v < d.min) v = d.min;
    // v at min gives height. Paint adds plotRect.y - 1, so this lands on the plot's bottom row.
    // Larger values move up toward the top row.
    return (short)(plotRect.height - (v - d.min) * ((plotRect.height - 1) / (d.max - d.min)));
  }
  

  public void paintGlyph(Graphics g)
  {
    GxTimePlotData d = (GxTimePlotData)data;
    int w = rect.width;
    int h = rect.height;
    
    // Clears the whole glyph to the control color first, because every part below is drawn over it
    // without other erasing.
    g.setColor(framework.getControlColor());
    g.fillRect(0, 0, w, h);
    
    g.setColor(framework.getControlTextColor());
    g.setFont(labelFont);
    FontMetrics fm = g.getFontMetrics(labelFont);
    int tw1 = fm.stringWidth(time2Label);
    // Both time labels share one baseline 4 px below the plot. The newer time is right-aligned to
    // the plot's right edge.
    int ypt = plotRect.y + plotRect.height + 4 + fm.getHeight() - fm.getDescent();
    int xpt1 = plotRect.x;
    int xpt2 = plotRect.x + plotRect.width - tw1;
    
    g.drawString(minLabel, minLabelPt.x, minLabelPt.y);
    g.drawString(maxLabel, maxLabelPt.x, maxLabelPt.y);
    g.drawString(time1Label, xpt1, ypt);
    g.drawString(time2Label, xpt2, ypt);
    
    if (d.showLegend)
    {
      g.drawString(d.nameA, nameAPt.x, nameAPt.y);
      g.drawString(d.nameB, nameBPt.x, nameBPt.y);
      g.drawString(d.nameC, nameCPt.x, nameCPt.y);
      g.drawString(d.nameD, nameDPt.x, nameDPt.y);
      
      g.setColor(colorA);
      g.fillRect(legendA.x, legendA.y, legendA.width, legendA.height);
      
      g.setColor(colorB);
      g.fillRect(legendB.x, legendB.y, legendB.width, legendB.height);
      
      g.setColor(colorC);
      g.fillRect(legendC.x, legendC.y, legendC.width, legendC.height);
      
      g.setColor(colorD);
      g.fillRect(legendD.x, legendD.y, legendD.width, legendD.height);
      
      g.setColor(framework.getControlTextColor());
      g.drawRect(legendA.x, legendA.y, legendA.width, legendA.height);
      g.drawRect(legendB.x, legendB.y, legendB.width, legendB.height);
      g.drawRect(legendC.x, legendC.y, legendC.width, legendC.height);
      g.drawRect(legendD.x, legendD.y, legendD.width, legendD.height);
    }
    
    g.setColor(bgColor);
    // Fills one pixel beyond plotRect on each side so the sunken border drawn next meets the
    // background with no gap.
    g.fillRect(plotRect.x, plotRect.y - 1, plotRect.width + 1, plotRect.height + 2);
    framework.draw3dBorder(g, plotRect.x - 2, plotRect.y - 3, plotRect.width + 4, plotRect.height + 5, true);
    
    g.setColor(gridColor);
    
    // vertical grid lines scroll along with the history
    int xpt = gridDim - historyPointer % gridDim;
    for (; xpt < plotRect.width; xpt += gridDim)
    {
      int x = plotRect.x + xpt;
      g.drawLine(x, plotRect.y - 1, x, plotRect.y + plotRect.height);
    }
    
    // Starting at height % gridDim spaces the lines up from the bottom edge. A height of 100 gives
    // lines at 10, 25, up to 85.
    int ygrid = plotRect.height % gridDim;
    for (; ygrid < plotRect.height; ygrid += gridDim)
    {
      int y = plotRect.y - 1 + ygrid;
      g.drawLine(plotRect.x, y, plotRect.x + plotRect.width - 1, y);
    }
    
    // history is a ring buffer; the oldest sample is at historyPointer
    int x2 = 0;
    // Draws width - 2 columns. Each column is a vertical stroke from the previous sample to the
    // current one, so steep changes stay connected. With i = width - 1, x2 lands on historyPointer
    // - 1, the newest sample, at the rightmost drawn column.
    for (int i = 2; i < plotRect.width; i++)
    {
      int x = plotRect.x + i - 2;
      int y = plotRect.y - 1;
      
      // Offsetting by historyPointer makes the columns start from the oldest part of the ring
      // buffer. The modulo wraps the index past the end of the array.
      x2 = (i + historyPointer) % plotRect.width;
      
      int x1 = x2 - 1;
      if (x1 < 0) x1 = plotRect.width - 1;
      
      if (x1 == historyPointer) x2 = x1;
      
      if (historyA_arr != null)
      {
        g.setColor(colorA);
        g.drawLine(x, y + historyA_arr[x2], x, y + historyA_arr[x1]);
      }
      
      if (historyB_arr != null)
      {
        g.setColor(colorB);
        g.drawLine(x, y + historyB_arr[x2], x, y + historyB_arr[x1]);
      }
      
      if (historyC_arr != null)
      {
        g.setColor(colorC);
        g.drawLine(x, y + historyC_arr[x2], x, y + historyC_arr[x1]);
      }
      
      if (historyD_arr != null)
      {
        g.setColor(colorD);
        g.drawLine(x, y + historyD_arr[x2], x, y + historyD_arr[x1]);
      }
    }
    
    if (d.showLegend)
    {
      int gap = ypt + 6;
      
      // With the legend, two raised bevels split the glyph 6 px below the time labels, one around
      // the chart and one around the legend.
      framework.draw3dBorder(g, 0, 0, w, gap, false);
      framework.draw3dBorder(g, 0, gap, w, h - gap, false);
    }
    else
    {
      framework.draw3dBorder(g, 0, 0, w, h, false);
    }
  }
  

  /**
   * Returns null when less than rate ms have passed since the last sample, so nothing is
   * repainted. Otherwise it records one sample for each plotted series at the current column,
   * moves the time window to end at clock, and returns rect as the area to repaint. last starts at
   * 0, so the first call always samples.
   */
  public Rectangle animate(long clock)
  {
    if (clock - last < rate) return null;
    GxTimePlotData d = (GxTimePlotData)data;
    int x = historyPointer;
    
    if (historyA_arr != null) historyA_arr[x] = solve(d.valueA);
    if (historyB_arr != null) historyB_arr[x] = solve(d.valueB);
    if (historyC_arr != null) historyC_arr[x] = solve(d.valueC);
    if (historyD_arr != null) historyD_arr[x] = solve(d.valueD);
    
    t2 = clock;
    t1 = (t2 - d.duration * 60000);
    
    time1Label = formatTime(t1);
    time2Label = formatTime(t2);
    
    historyPointer += 1;
    last = clock;
    // Wraps the pointer so the oldest column is overwritten next, keeping historyPointer within
    // the array bounds.
    if (historyPointer >= plotRect.width) { historyPointer = 0;
    }
    return rect;
  }
  
  /**
   * Formats as H:MM:SS in the default time zone. Hours are not padded, so 9 h 5 min 7 s gives
   * "9:05:07".
   */
  private final String formatTime(long time) {
    Date d = new Date(time);
    int hrs = d.getHours();
    int min = d.getMinutes();
    int sec = d.getSeconds();
    
    StringBuffer buf = new StringBuffer(10);
    buf.append(hrs).append(':');
    if (min < 10) buf.append('0');
    buf.append(min).append(':');
    if (sec < 10) { buf.append('0');
    }
    buf.append(sec);
    
    return buf.toString();
  }
  
  /**
   * Only x and y are fixed. width and height are set in updateData and size every history array.
   */
  private Rectangle plotRect = new Rectangle();
  /**
   * Grid spacing in pixels on both axes.
   */
  private int gridDim = 15;
  /**
   * t1 and t2 are epoch milliseconds for the left and right edges. rate is the number of
   * milliseconds per plot column.
   */
  private long t1; private long t2; private int rate;
  /**
   * historyPointer is the next column that animate writes. Because that column is the next to be
   * overwritten, it also holds the oldest sample. last is the clock value of the last sample.
   */
  private String minLabel; private String maxLabel; private String time1Label; private String time2Label; private Point minLabelPt; private Point maxLabelPt; private Point nameAPt; private Point nameBPt; private Point nameCPt; private Point nameDPt; private Rectangle legendA; private Rectangle legendB; private Rectangle legendC; private Rectangle legendD; private Color colorA; private Color colorB; private Color colorC; private Color colorD; private Color bgColor; private Color gridColor; private short[] historyA_arr; private short[] historyB_arr; private short[] historyC_arr; private short[] historyD_arr; private int historyPointer; private long last;
}
