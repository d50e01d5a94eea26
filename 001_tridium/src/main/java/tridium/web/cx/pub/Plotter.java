/*
 * Draws a chart's plot area into a cached offscreen image and lets the user zoom by dragging
 * across it. paint rebuilds the image only when it is missing or resized, copies it to the screen,
 * then overlays the drag highlight; refresh drops the image so the next paint redraws it.
 * paintBuffer draws the background, the optional 3D base and grid, and then each series in zorder,
 * turning times and values into pixels through the chart's time axis and the series' unit axis.
 * The mouse handlers share drag state through inDrag, dragAnchor and dragCurrent, and on release
 * hand the selected time span to the chart's zoomIn. The xs/ys arrays are shared scratch space for
 * four-point polygons.
 */
package tridium.web.cx.pub;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.text.SimpleDateFormat;
import java.util.Date;

import tridium.web.cx.pub.data.Data;
import tridium.web.cx.pub.data.EnumRecord;
import tridium.web.cx.pub.data.FloatRecord;
import tridium.web.cx.pub.data.Record;
import tridium.web.cx.pub.data.Series;

//////////////////////////////////////////////////////////////////////////
// Plotter
//////////////////////////////////////////////////////////////////////////

/**
 * Plotter is the plot area of the Chart.
 */
class Plotter extends CxComponent
{
  ////////////////////////////////////////////////////////////////
  // Mouse Handlers
  ////////////////////////////////////////////////////////////////

  static class MouseHandler extends MouseAdapter
  {
    MouseHandler(Plotter p) { this.plotter = p; }
    public void mousePressed(MouseEvent e)
    {
      // A press sets anchor and current to the same x, so the highlight starts with zero width and
      // stays hidden until the drag passes DRAG_TOLERANCE.
      plotter.inDrag = true;
      plotter.dragAnchor = plotter.dragCurrent = e.getX();
      plotter.repaint();
    }

    public void mouseReleased(MouseEvent e)
    {
      Data data = plotter.chart.data;
      plotter.inDrag = false;

      // The endpoints are ordered because the user may drag right to left.
      int x1 = Math.min(plotter.dragAnchor, e.getX());
      int x2 = Math.max(plotter.dragAnchor, e.getX());
      // Drags of DRAG_TOLERANCE pixels or less count as clicks and do not zoom; e.g. a press at
      // 100 and a release at 102 give a width of 2, so nothing happens.
      if (x2 - x1 > DRAG_TOLERANCE)
      {
        long t1 = plotter.chart.timeAxis.pixelToMillis(x1);
        long t2 = plotter.chart.timeAxis.pixelToMillis(x2);
        // The span is clamped to the data's time range, so a zoom never reaches past the first or
        // last record.
        if (t1 < data.minTime) t1 = data.minTime;
        if (t2 > data.maxTime) t2 = data.maxTime;
        plotter.chart.zoomIn(t1, t2);
      }
      // Repaint even without a zoom, because inDrag is now false and the highlight must be erased.
      plotter.repaint();
    }

    public void mouseExited(MouseEvent e)
    {
      plotter.chart.setStatus(null);
    }

    private final Plotter plotter;
  }

  static class MouseMotionHandler extends MouseMotionAdapter
  {
    MouseMotionHandler(Plotter p) { this.plotter = (p); }

    public void mouseMoved(MouseEvent e)
    {
      plotter.updateStatus(e.getX(), e.getY());
    }

    public void mouseDragged(MouseEvent e)
    {
      plotter.updateStatus(e.getX(), e.getY());
      // Only the x of the drag matters; the selection always covers the full plot height.
      plotter.dragCurrent = e.getX();
      plotter.repaint();
    }

    private final Plotter plotter;
  }

  /**
   * Builds the status text from each unit axis's value at y, joined by " | ", with the time at x
   * appended; e.g. two axes give "v1 | v2 | time".
   */
  void updateStatus(int x, int y)
  {
    Dimension size = getSize();

    StringBuffer buf = new StringBuffer();
    for(int i = 0; i < chart.unitAxis.size(); i++)
    {
      UnitAxis ua = (UnitAxis) chart.unitAxis.elementAt(i);
      String s = ua.pixelToValueString(size.height, y);
      buf.append(s).append(" | ");
    }

    long m = chart.timeAxis.pixelToMillis(x);
    buf.append(format.format(new Date(m)));

    chart.setStatus(buf.toString());
  }

////////////////////////////////////////////////////////////////
// Refresh
////////////////////////////////////////////////////////////////

  void refresh()
  {
    // A null buffer makes the next paint call paintBuffer, so data or setting changes become
    // visible.
    buffer = null;
    repaint();
  }

////////////////////////////////////////////////////////////////
// paint
////////////////////////////////////////////////////////////////

  public void paint(Graphics g)
  {
    Dimension size = getSize();
    int width = size.width;
    int height = size.height;

    // The image is rebuilt only when needed, so the repaints during a drag just copy the cached
    // image and redraw the highlight.
    if (buffer == null || buffer.getWidth(this) != width || buffer.getHeight(this) != height)
    {
      buffer = createImage(width, height);
      paintBuffer(width, height);
    }
    g.drawImage(buffer, 0, 0, this);

    // select range
    if (inDrag)
    {
      g.setColor(Color.yellow);
      // XOR mode tints the plotted pixels under the selection instead of covering them.
      g.setXORMode(Color.black);
      int x = Math.min(dragAnchor, dragCurrent);
      int w = Math.abs(dragAnchor - dragCurrent);
      if (w > DRAG_TOLERANCE) g.fillRect(x, 0, w, height);
    }
  }

  void paintBuffer(int width, int height)
  {
    Graphics g = buffer.getGraphics();

    // fill in the background
    g.setColor(background);
    g.fillRect(0, 0, width, height);

    // paint base and grid
    boolean is3D = chart.data.is3D;
    // 3D adds a floor strip Y_3D high along the bottom and a left wall X_3D wide, giving an
    // oblique depth offset of 20 right and 25 up.
    if (is3D)
    {
      g.setColor(Colors.side3D);
      g.fillRect(0, height-Y_3D, width, Y_3D);
      this.setXs(0, 0, X_3D, X_3D);
      this.setYs(Y_3D, height, height-Y_3D, 0);
      // The wall polygon runs (0,25), (0,height), (20,height-25), (20,0).
      g.fillPolygon(xs, ys, 4);
    }
    if (chart.gridToggle.isActive)
    {
      g.setColor(Colors.grid);
      int pix = chart.timeAxis.pixelsPerTick;
      // Vertical grid lines fall every pixelsPerTick pixels; the pix > 0 test stops an endless
      // loop when the step is zero. In 3D the line at 0 is skipped because the wall edge sits
      // there, and each line is moved onto the back plane with a diagonal across the floor.
      for (int i=0; pix > 0 && i<width; i+=pix)
      {
        if (is3D)
        {
          if (i==0) continue;
          g.drawLine(i+X_3D, 0, i+X_3D, height-Y_3D);
          g.drawLine(i, height-1, i+X_3D, height-Y_3D);
        }
        else
          g.drawLine(i, 0, i, height-1);
      }
      // Horizontal grid lines use the y pixel ticks of the last unit axis only.
      int[] ticks = ((UnitAxis)chart.unitAxis.lastElement()).ticks;
      for (int i=0; ticks != null && i<ticks.length; ++i)
      {
        if (is3D)
        {
          if (i==0) continue;
          g.drawLine(0, ticks[i], X_3D, ticks[i]-Y_3D);
          g.drawLine(X_3D, ticks[i]-Y_3D, width, ticks[i]-Y_3D);
        }
        else
          g.drawLine(0, ticks[i], width, ticks[i]);
      }
    }
    // The wall and floor outlines are drawn after the grid, so the edges stay on top.
    if (is3D)
    {
      g.setColor(Color.black);
      g.drawLine(0, Y_3D, 0, height-1);
      g.drawLine(0, Y_3D, X_3D, 0);
      g.drawLine(X_3D, 0, X_3D, height-Y_3D);
      g.drawLine(X_3D, height-Y_3D, 0, height-1);
      g.drawLine(0, height-1, width, height-1);
      g.drawLine(X_3D, height-Y_3D, width, height-Y_3D);
    }

    // compute bar widths
    int numBars = 0;
    Series[] zorder = chart.data.zorder;
    // Bar series share each tick's slot side by side; e.g. pixelsPerTick 41 and two bar series
    // give barWidth (41-1)/2 = 20, with the second series offset by 20.
    for (int i=0; i<zorder.length; ++i) if (zorder[i].isBarGraph()) numBars++;
    TimeAxis ta = chart.timeAxis;
    int barWidth = 0;
    int barStart = 0;
    if (numBars > 0) barWidth = (ta.pixelsPerTick-1)/numBars;

    // if 3D, paint all the bars first, tick by tick
    if (is3D && numBars > 0)
    {
      // In 3D, every bar series is computed first and then painted tick by tick, left to right.
      // Each bar's top and side faces reach X_3D to the right, so a later bar covers its left
      // neighbour's faces.
      Bar[][] bars = new Bar[numBars][];
      for (int i=0, k=0; i<zorder.length; ++i)
      {
        Series s  = zorder[i];
        if (!s.isBarGraph()) continue;
        FloatRecord[] r = (FloatRecord[])s.records;
        UnitAxis ua = chart.unitAxisForSeries(s);
        Color c = (Color)s.graphColor;
        // Any bar series whose mode is not 2 is built as a min/max bar.
        if (s.graphMode == 2) // average bar
          bars[k++] = avgBar(g, ta, ua, height, r, barWidth, barStart, c);
        else
          bars[k++] = minMaxBar(g, ta, ua, height, r, barWidth, barStart, c);
        barStart += barWidth;
      }
      // Every array here has ta.labels.length entries, or none when labels are null, so bars[0]
      // gives the common length.
      for (int i=0; i < bars[0].length; ++i)
      {
        for (int j=0; j < bars.length; ++j)
        {
          Bar b = bars[j][i];
          if (b != null) paintBar(g, b);
        }
      }
    }

    // paint the series from back to front
    for (int i=0; i<zorder.length; ++i)
    {
      Series s = zorder[i];
      Record[] r = s.records;
      UnitAxis ua = chart.unitAxisForSeries(s);
      Color c = (Color)s.graphColor;
      g.setColor(c);
      switch (s.graphMode)
      {
        case 0: // line
          // isFloat selects which record type the array is cast to.
          if (s.isFloat()) lineFloats(g, ta, ua, height, (FloatRecord[])r);
          else lineEnums(g, ta, ua, height, (EnumRecord[])r);
          break;
        // Area mode fills down to the bottom edge.
        case 1: // area
          if (s.isFloat()) areaFloats(g, ta, ua, height, (FloatRecord[])r);
          else areaEnums(g, ta, ua, height, (EnumRecord[])r);
          break;
        case 2: // average bar
          Bar[] bars = avgBar(g, ta, ua, height, (FloatRecord[])r, barWidth, barStart, c);
          if (!is3D) paintBars(g, bars);
          barStart+=barWidth;
          break;
        case 3: // min/max bar
          bars = minMaxBar(g, ta, ua, height, (FloatRecord[])r, barWidth, barStart, c);
          if (!is3D) paintBars(g, bars);
          barStart+=barWidth;
          break;
      }
    }

    // The Graphics obtained from the buffer is released after drawing.
    g.dispose();
  }

////////////////////////////////////////////////////////////////
// lineFloats
////////////////////////////////////////////////////////////////

  void lineFloats(Graphics g, TimeAxis ta, UnitAxis ua, int height, FloatRecord[] r)
  {
    int lastX = 0, lastY = 0;
    for (int i = 0; i < r.length; ++i)
    {
      FloatRecord t  = r[i];
      int x = ta.millisToPixel(t.millis);
      int y = ua.valueToPixel(height, t.value);
      // Each point is marked with a 3x3 pixel square, and from the second point on it is joined to
      // the previous one by a straight line.
      g.drawLine(x-1, y-1, x+1, y-1);
      g.drawLine(x-1, y,   x+1, y);
      g.drawLine(x-1, y+1, x+1, y+1);
      if (i > 0) g.drawLine(lastX, lastY, x, y);
      lastX = x;
      lastY = y;
    }
  }

////////////////////////////////////////////////////////////////
// lineEnums
////////////////////////////////////////////////////////////////

  void lineEnums(Graphics g, TimeAxis ta, UnitAxis ua, int height, EnumRecord[] r)
  {
    int lastX = 0, lastY = 0;
    for (int i = 0; i < r.length; ++i)
    {
      EnumRecord t  = r[i];
      int x = ta.millisToPixel(t.millis);
      int y = ua.valueToPixel(height, t.value);
      // A step line: a 3-pixel-thick horizontal run at the previous value up to the new x, then a
      // vertical jump to the new value. The last record gets no run after it.
      if (i > 0)
      {
        g.drawLine(lastX, lastY-1, x, lastY-1);
        g.drawLine(lastX, lastY, x, lastY);
        g.drawLine(lastX, lastY+1, x, lastY+1);
        g.drawLine(x, lastY, x, y);
      }
      lastX = x;
      lastY = y;
    }
  }

////////////////////////////////////////////////////////////////
// areaFloats
////////////////////////////////////////////////////////////////

  void areaFloats(Graphics g, TimeAxis ta, UnitAxis ua, int height, FloatRecord[] r)
  {
    // At least one record is needed, because the closing vertices copy the first and last real one.
    if (r.length < 1) return;

    // Two extra vertices close the shape down to the bottom edge; e.g. 3 records give 5 vertices:
    // p0, p1, p2, (x2,height), (x0,height).
    int[] xs = new int[r.length+2];
    int[] ys = new int[r.length+2];
    for (int i = 0; i < r.length; ++i)
    {
      FloatRecord t  = r[i];
      xs[i] = ta.millisToPixel(t.millis);
      ys[i] = ua.valueToPixel(height, t.value);
    }
    xs[xs.length-2] = xs[xs.length-3];
    ys[ys.length-2] = height;
    xs[xs.length-1] = xs[0];
    ys[ys.length-1] = height;

    g.fillPolygon(xs, ys, xs.length);
    g.setColor(Color.black);
    g.drawPolygon(xs, ys, xs.length);
  }

////////////////////////////////////////////////////////////////
// areaEnums
////////////////////////////////////////////////////////////////

  void areaEnums(Graphics g, TimeAxis ta, UnitAxis ua, int height, EnumRecord[] r)
  {
    if (r.length < 1) return;

    // One extra vertex carries the last state 5 pixels to the right so it still shows a block.
    int[] xs = new int[r.length+1];
    int[] ys = new int[r.length+1];
    for (int i = 0; i < r.length; ++i)
    {
      EnumRecord t  = r[i];
      xs[i] = ta.millisToPixel(t.millis);
      ys[i] = ua.valueToPixel(height, t.value);
    }
    xs[xs.length-1] = xs[xs.length-2] + 5;
    ys[ys.length-1] = ys[ys.length-2];

    Color c = g.getColor();
    // Each state is a rectangle from its x to the next x, reaching the bottom; the black outline
    // is drawn first, then the fill 1 pixel inside it.
    for (int i = 0; i < xs.length - 1; ++i)
    {
      int x1 = xs[i];
      int y1 = ys[i];
      int x2 = xs[i+1];
      int y2 = ys[i+1];
      g.setColor(Color.black);
      g.drawRect(x1, y1, x2-x1, height-y1);
      g.setColor(c);
      g.fillRect(x1+1, y1+1, x2-x1-1, height-y1-1);
      g.setColor(Color.black);
      if (i > 0)
      {
        g.setColor(c);
        // The larger y is the lower of the two tops. Below it, the shared vertical edge is
        // repainted in the fill colour, so neighbouring blocks merge and only the step itself
        // stays outlined.
        int y = Math.max(y1, ys[i-1])+1;
        g.drawLine(x1, y, x1, height);
      }
    }
  }

////////////////////////////////////////////////////////////////
// avgBar
////////////////////////////////////////////////////////////////

  Bar[] avgBar(Graphics g, TimeAxis ta, UnitAxis ua, int height,
               FloatRecord[] r, int barWidth, int barStart, Color c)
  {
    // Without time labels there are no ticks, so no bars.
    if (ta.labels == null) return new Bar[0];

    // compute sum and count for each tick
    float[] sum = new float[ta.labels.length];
    int[] count = new int[sum.length];
    for (int i = 0; i < r.length; ++i)
    {
      FloatRecord t  = r[i];
      int tick = ta.millisToTick(t.millis);
      // Records whose tick falls outside the labelled range are ignored.
      if (tick < 0 || tick >= sum.length)continue;
      sum[tick] += t.value;
      count[tick]++;
    }

    // compute the averaged bar for each tick
    Bar[] bars = new Bar[sum.length];
    for (int i=0; i<sum.length; ++i)
    {
      // Ticks with no records keep a null bar and are skipped when painting.
      if (count[i] == 0) continue;
      float avg = sum[i] / count[i];
      // E.g. values 10 and 20 in tick 3 average to 15, and the bar starts at x = 3*pixelsPerTick +
      // barStart and reaches from that value's pixel down to the bottom.
      int x = i * ta.pixelsPerTick + barStart;
      int y = ua.valueToPixel(height, avg);
      bars[i] = new Bar(x, y, barWidth, height-y, c);
    }
    return bars;
  }

////////////////////////////////////////////////////////////////
// minMaxBar
////////////////////////////////////////////////////////////////

  Bar[] minMaxBar(Graphics g, TimeAxis ta, UnitAxis ua, int height,
                  FloatRecord[] r, int barWidth, int barStart, Color c)
  {
    if (ta.labels == null) return new Bar[0];

    // compute min and max for each tick
    float[] min = new float[ta.labels.length];
    float[] max = new float[min.length];
    for (int i=0; i<min.length; ++i)
    {
      // The extreme sentinels let the first value in a tick replace both min and max.
      min[i] = Float.MAX_VALUE;
      max[i] = -Float.MAX_VALUE;
    }
    for (int i = 0; i < r.length; ++i)
    {
      FloatRecord t  = r[i];
      int tick = ta.millisToTick(t.millis);
      if (tick < 0 || tick >= min.length) continue;
      min[tick] = Math.min(min[tick], t.value);
      max[tick] = Math.max(max[tick], t.value);
    }

    // compute the min/max bar for each tick
    Bar[] bars = new Bar[min.length];
    for (int i=0; i<min.length; ++i)
    {
      // A min still at its sentinel means the tick had no records.
      if (min[i] == Float.MAX_VALUE) continue;
      int x = i * ta.pixelsPerTick + barStart;
      int y1 = ua.valueToPixel(height, min[i]);
      int y2 = ua.valueToPixel(height, max[i]);
      // When min and max map to the same pixel, the bar is widened to 3 pixels (y1+1 minus y2-2)
      // so a flat range still shows.
      if (y1 == y2) { y1++; y2 -= 2; }

      // The top is the max's pixel, the smaller y, and the height runs down to the min's pixel.
      bars[i] = new Bar(x, y2, barWidth, y1-y2, c);
    }
    return bars;
  }

////////////////////////////////////////////////////////////////
// 3D Bars
////////////////////////////////////////////////////////////////

  void setXs(int x0, int x1, int x2, int x3)
  {
    // Writes the shared xs/ys scratch arrays, so callers must use them before the next setXs/setYs
    // call.
    xs[0] = x0; xs[1] = x1; xs[2] = x2; xs[3] = x3;
  }
  void setYs(int y0, int y1, int y2, int y3)
  {
    ys[0] = y0; ys[1] = y1; ys[2] = y2; ys[3] = y3;
  }
  void paintBars(Graphics g, Bar[] bars)
  {
    for (int i=0; i<bars.length; ++i) if (bars[i] != null) paintBar(g, bars[i]);
  }
  void paintBar(Graphics g, Bar b)
  {
    int x = b.x;
    int y = b.y;
    int w = b.w;
    int h = b.h;

    // 3D bars get a brighter top parallelogram and a darker right side, each shifted X_3D right
    // and Y_3D up.
    if (chart.data.is3D)
    {
      // top
      setXs(x, x+w-1, x+w+X_3D-1, x+X_3D);
      setYs(y, y, y-Y_3D, y-Y_3D);
      g.setColor(b.c.brighter().brighter());
      g.fillPolygon(xs, ys, 4);
      g.setColor(Color.black);
      g.drawPolygon(xs, ys, 4);

      // side
      setXs(x+w-1, x+w-1, x+w+X_3D-1, x+w+X_3D-1);
      setYs(y, y+h-1, y+h-Y_3D-1, y-Y_3D);
      g.setColor(b.c.darker().darker());
      g.fillPolygon(xs, ys, 4);
      g.setColor(Color.black);
      g.drawPolygon(xs, ys, 4);
    }

    // interior
    g.setColor(b.c);
    // The outline is inset by one pixel, so the border stays inside the w by h fill.
    g.fillRect(x, y, w, h);
    g.setColor(Color.black);
    g.drawRect(x, y, w-1, h-1);
  }

////////////////////////////////////////////////////////////////
// inner class Bar
////////////////////////////////////////////////////////////////

  static class Bar { Bar(int x, int y, int w, int h, Color c) { this.x = x; this.y = y; this.w = w; this.h = h; this.c = c; } int x, y, w, h; Color c; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  static final int X_3D = 20;
  /**
   * Vertical depth offset in pixels for 3D drawing; X_3D is the horizontal one.
   */
  static final int Y_3D = 25;
  /**
   * Minimum drag width in pixels before a drag counts as a zoom selection.
   */
  static final int DRAG_TOLERANCE = 2;

  Chart chart;
  /**
   * Cached rendering of the plot; null marks it stale.
   */
  Image buffer;
  SimpleDateFormat format;
  boolean inDrag = false;
  /**
   * x where the drag started, and the x of the latest drag event.
   */
  int dragAnchor;
  int dragCurrent;
  /**
   * Four-point polygon scratch arrays, shared by the 3D base and every 3D bar face.
   */
  int[] xs = new int[4];
  int[] ys = new int[4];

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public Plotter(Chart chart)
  {
    super(450, 300);
    this.chart = chart;
    background = Colors.bgPlot;

    // time formatter for status bar
    format = new SimpleDateFormat(chart.lex("time.format"));
    format.setTimeZone(this.chart.data.timeZone);
    format.setDateFormatSymbols(chart.dateFormatSymbols);

    // listen to mouse events
    this.addMouseListener(       new MouseHandler(this));
    this.addMouseMotionListener( new MouseMotionHandler(this));
  }
}
