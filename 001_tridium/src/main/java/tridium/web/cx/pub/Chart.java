/*
 * Builds a chart view over a Data model: a plot area with a time axis and one unit axis per data
 * group, a legend, and a status bar of toggle buttons. Every button click comes back through
 * actionPerformed, which changes fields of the shared Data or the view and then calls refresh.
 * refresh drops the plotter's buffer and lays out and repaints the tree again. Zooming keeps a
 * stack of time ranges whose top is the range on screen, and popping it back to empty restores the
 * full data range. Construction must finish with build, because build reads the legend and buttons
 * that init creates.
 */
package tridium.web.cx.pub;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.text.DateFormatSymbols;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

import tridium.web.cx.pub.data.Data;
import tridium.web.cx.pub.data.Series;
import tridium.web.pub.Lexicon;

public class Chart extends CxComponent 
{                                                        
//////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////     

  public Chart(Lexicon lexicon, ImageLoader imageLoader, Data data)
  {
    super(new BorderLayout());
    // A null applet leaves the save button out of the controls and keeps setStatus from writing to
    // a browser status line.
    init(null, lexicon, imageLoader, data);
  }    
                                                   
  public Chart(CxApplet applet, ImageLoader imageLoader, Data data)
  {
    super(new BorderLayout());
    // Merging the two property sets lets lex resolve both the chart labels and the month and am/pm
    // names through one lexicon.
    Lexicon l0 = applet.lexicon(getClass(), "chart.properties");
    Lexicon l1 = applet.lexicon(getClass(), "calendar.properties");
    Lexicon lex = Lexicon.merge(l0, l1);
    init(applet, lex, imageLoader, data);
  }    
  
  /**
   * The order matters: lex is assigned before any lex() call, data.init() runs before
   * fixedTimeScale and is3D are read, and build() comes last, once every component it touches
   * exists.
   */
  private final void init(CxApplet applet, Lexicon lexicon, ImageLoader imageLoader, Data data)
  {
    this.applet = applet;
    this.lex = lexicon;
    this.imageLoader = imageLoader;
    this.data = data;
    data.init();

    String[] shortMonths = 
      { 
        lex("jan"), lex("feb"), lex("mar"), lex("apr"), lex("may"), lex("jun"), 
        lex("jul"), lex("aug"), lex("sep"), lex("oct"), lex("nov"), lex("dec")
      };

    dateFormatSymbols = new DateFormatSymbols(Locale.getDefault());
    dateFormatSymbols.setAmPmStrings(new String[]{lex("am"), lex("pm")});      
    // The same abbreviations fill both the long and the short month names, so any date pattern
    // prints the lexicon's short month text.
    dateFormatSymbols.setMonths(shortMonths);
    dateFormatSymbols.setShortMonths(shortMonths);

    title = new CxLabel(lex("untitled"), Colors.titleFont);  
    timeLabel = new CxLabel(lex("time"),   Colors.boldFont);

    // The index of each entry matters: modeToggles[i] stands for graphMode i, and setSelection
    // lights modeToggles[s.graphMode] directly.
    modeImages = new String[] { "line.gif", "area.gif", "bar.gif", "candle.gif" };
    modeTips   = new String[]
    {
      lex("mode.line"),
      lex("mode.area"),
      lex("mode.avg"),
      lex("mode.minMax"),
    };

    // The index is the value stored in data.fixedTimeScale, so 0 is the automatic scale. The same
    // image serves month and minute, and only the tooltip tells them apart.
    timeImages = new String[] { "auto.gif", "y.gif", "m.gif", "d.gif", "h.gif", "m.gif", "s.gif" };
    timeTips   = new String[] 
    { 
      lex("auto"), lex("year"), lex("month"), lex("day"), lex("hour"), lex("minute"), lex("second")
    };

    legendToggle  = new CxButton(this, "left.gif",      "right.gif", lex("legendToggle"));
    statusToggle  = new CxButton(this, "up.gif",        "down.gif",  lex("statusToggle"));
    threeD        = new CxButton(this, "threed.gif", true, lex("threeD"));
    palette       = new CxButton(this, "palette.gif",  false, lex("palette"));
    toFront       = new CxButton(this, "toFront.gif",  false, lex("toFront"));
    toBack        = new CxButton(this, "toBack.gif",  false, lex("toBack"));
    gridToggle    = new CxButton(this, "grid.gif", true, lex("gridToggle"));
    zoomOut       = new CxButton(this, "zoomOut.gif",  false, lex("zoomOut"));
    save          = new CxButton(this, "saveServer.gif", false, lex("save"));

    // modeToggles holds 4 slots and timeToggles holds 7, matching the image and tip arrays. Adding
    // a mode or a scale means growing all of them together.
    for(int i=0; i < modeToggles.length; ++i)
      modeToggles[i] = new CxButton(this, modeImages[i], true, modeTips[i]);
    for(int i=0; i < timeToggles.length; ++i)
      timeToggles[i] = new CxButton(this, timeImages[i], true, timeTips[i]);

    gridToggle.isActive = true;
    // Only the button for the data's current fixed scale starts active. actionPerformed relies on
    // this when it switches off the old one.
    timeToggles[data.fixedTimeScale].isActive = true;
    threeD.isActive = data.is3D;

    CxComponent timeBar = new CxComponent(new BorderLayout());
    timeBar.add(new CxBorder(statusToggle), BorderLayout.WEST);
    timeBar.add(new CxBorder(legendToggle), BorderLayout.EAST);
    timeBar.add(new CxBorder(timeLabel), BorderLayout.CENTER);
    
    timeAxis = new TimeAxis(this);
    
    // Two equal rows: the time axis sits above the bar holding the toggles and the time label.
    CxComponent bottomPanel = new CxComponent(new GridLayout(2, 1, 0, 0));
    bottomPanel.add(new CxBorder(timeAxis));
    bottomPanel.add(timeBar);

    plotter = new Plotter(this);
    CxComponent plotArea = new CxComponent(new BorderLayout());
    plotArea.add(bottomPanel, BorderLayout.SOUTH);
    plotArea.add(new CxBorder(plotter), BorderLayout.CENTER);
    
    CxComponent centerPanel = new CxComponent(new BorderLayout());
    centerPanel.add(new CxBorder(title), BorderLayout.NORTH);
    centerPanel.add(plotArea, BorderLayout.CENTER);
    // The panel is still empty here. build fills it with one axis per group.
    centerPanel.add(unitAxisPanel, BorderLayout.WEST);
    
    legendPanel.add(new CxBorder(legend), BorderLayout.CENTER);      

    CxComponent controls = new CxComponent(new CxLayout(0));
    for(int i=0; i < modeToggles.length; i++)
      controls.add(new CxBorder(modeToggles[i]));      
    controls.add(new CxSpacer());
    controls.add(new CxBorder(threeD));      

    controls.add(new CxBorder(palette));  
    controls.add(new CxSpacer());
    controls.add(new CxBorder(toFront));
    controls.add(new CxBorder(toBack));
    controls.add(new CxSpacer());
    controls.add(new CxBorder(zoomOut));
    controls.add(new CxBorder(gridToggle));
    controls.add(new CxSpacer());
    
    // The save button is shown only with an applet, because its click calls applet.saveToServer.
    if (applet != null)
    {
      controls.add(new CxBorder(save));
      controls.add(new CxSpacer());
    }

    for(int i=0; i < timeToggles.length; i++)
      controls.add(new CxBorder(timeToggles[i]));
    controls.add(new CxSpacer());
                           
    status.center = false;
    statusBar.add(controls, BorderLayout.WEST);      
    statusBar.add(new CxBorder(status), BorderLayout.CENTER);      
                                                              
    add(centerPanel, BorderLayout.CENTER);
    add(legendPanel, BorderLayout.EAST);
    add(statusBar, BorderLayout.SOUTH);      

    // build fills the title, the axes, the visibility flags and the colors, and then refreshes.
    build();
  }                              

//////////////////////////////////////////////////////////////////
// Access
//////////////////////////////////////////////////////////////////    
  
  public void zoomIn(long s, long e)
  {
    // For example, zoomIn(100,200) and then zoomIn(120,150) leave [[100,200],[120,150]] on the
    // stack with 120..150 shown. One zoomOut shows 100..200, and a second shows minTime..maxTime.
    long[] range = new long[] {s, e};
    zoomStack.push(range);
    setRange(range[0], range[1]);
    checkEnables();
  }     

  public void zoomOut()
  {                                      
    // With nothing zoomed, the call does nothing at all, not even a refresh.
    if (zoomStack.size() == 0) return;
    zoomStack.pop();
    if (zoomStack.size() > 0)
    {
      long[] range = (long[])zoomStack.peek();
      setRange(range[0], range[1]);
    }
    else
    {
      setRange(data.minTime, data.maxTime);
    }  
    checkEnables();
  }
                              
  void setRange(long currentStart, long currentEnd)
  {
    data.currentStart = currentStart;
    data.currentEnd = currentEnd;
    // The time scale is recomputed from the new range before the repaint, so the axis and the plot
    // agree.
    data.computeTimeScale();
    refresh(); 
  }                       

  void refresh()
  {                                
    // discard buffer and revalidate
    plotter.buffer = null;
    // Nulling the buffer forces the plotter to redraw. invalidate and validate re-run layout after
    // panels are shown or hidden.
    invalidate();
    validate();    
    repaint();
  }           

  void build()
  {
    // build labels
    title.text = data.title;
    
    // unit axis
    unitAxis.removeAllElements();
    // Both the vector and the panel are cleared first, so calling build again does not duplicate
    // axes. The two stay parallel, one axis for each group.
    unitAxisPanel.removeAll();
    Data.Group[] groups = data.groups;
    for(int i=0; i<groups.length; ++i)
    {       
      UnitAxis a;
      Data.Group g = groups[i];
      // Float groups get a numeric axis. Every other group is treated as an enumeration.
      if (g.isFloat())
        a = new FloatUnitAxis(this, g);
      else                                
        a = new EnumUnitAxis(this, g);
      unitAxis.addElement(a);
      unitAxisPanel.add(new CxBorder(a));
    }           

    // visibility flags
    legendPanel.setVisible(data.legendVisible);
    statusBar.setVisible(data.controlVisible);
    // Runs before allocColors and refresh so the buttons match the current selection.
    checkEnables();

    // colors
    allocColors();
    
    refresh();    
  }

  UnitAxis unitAxisForSeries(Series s)
  {
    for(int i=0; i<unitAxis.size(); ++i)
    {
      UnitAxis a = (UnitAxis)unitAxis.elementAt(i);
      // This is a linear search that returns the first axis whose group holds the series, or null
      // when no group does.
      if (a.group.isInGroup(s)) return a;
    }
    return null;
  }

//////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////// 
    
  public void actionPerformed(CxButton b)
  {
    // Buttons are matched by identity, and each branch returns, so one click handles exactly one
    // button.
    if (b == legendToggle)
    {                
      legendPanel.setVisible(!legendPanel.isVisible());
      refresh();
      return;
    }

    if (b == statusToggle)
    {                      
      statusBar.setVisible(!statusBar.isVisible());
      refresh();
      return;
    }       
    
    if (b == toFront)
    {
      data.toFront(legend.selection);
      refresh();
      return;
    }          
    
    if (b == toBack)
    {
      data.toBack(legend.selection);
      refresh();
      return;
    } 
    
    if (b == threeD)
    {
      data.is3D = threeD.isActive;
      refresh();
      return;
    }                         
    
    if (b == palette)
    {
      // A selection of -1 means no legend row is picked. The field nextColor, not the local one in
      // allocColors, advances and wraps: with 10 colors, 9 becomes 10 % 10 = 0.
      int i = legend.selection;      
      if (i >= 0) 
      {           
        nextColor = ++nextColor % colors.length;
        data.series[i].graphColor = colors[nextColor];
        refresh();
      }
      return;
    }
    
    if (b == zoomOut)
    {   
      // The button is repainted before the heavier zoom-out refresh.
      zoomOut.repaint();
      zoomOut();
      return;
    }     
    
    if (b == gridToggle)
    {
      plotter.refresh();
      return;
    }        
    
    if (b == save)
    {
      applet.saveToServer(this);
      return;
    }          
                  
    for(int i=0; i < modeToggles.length; ++i)
    {
      if (b == modeToggles[i])
      {
        // A toggle that was just switched off clears the series' mode to -1.
        setSelectedMode(modeToggles[i].isActive ? i : -1);
        return;
      }
    }
    
    for(int i=0; i < timeToggles.length; ++i)
    {
      if (b == timeToggles[i]) 
      {                        
        // Clicking the scale that is already fixed switches it back on, so one time toggle always
        // stays active. Any other click switches off the old toggle, records the new index and
        // recomputes the scale.
        if (data.fixedTimeScale == i)
          b.isActive = true;
        else
        {
          timeToggles[data.fixedTimeScale].isActive = false;
          data.fixedTimeScale = i;
          data.computeTimeScale();
        }
      }
      refresh();
    }        
  }
  
  void setSelection(int sel)
  {
    // All mode toggles are cleared, and then only the selected series' own mode is lit. A
    // graphMode of -1 leaves none lit.
    for(int i=0; i < modeToggles.length; ++i)
      modeToggles[i].isActive = false;
      
    if (sel >= 0)
    {
      Series s = data.series[sel];
      int graphMode = s.graphMode;
      if (graphMode != -1)
        modeToggles[graphMode].isActive = true;
    }
    
    checkEnables();  
    repaint();
  }
  
  void setSelectedMode(int mode)
  {
    for(int i=0; i < modeToggles.length; ++i)
      modeToggles[i].isActive = false;

    int sel = legend.selection;
    if (sel >= 0)
    {         
      Series s = data.series[sel];
      
      s.graphMode = mode;
      // enum series cannot be drawn as bars, fall back to line mode
      if (s.isBarGraph() && s.isEnum()) 
        s.graphMode = mode = 0;

      if (mode != -1)
        modeToggles[mode].isActive = true;
    }

    refresh();
  }

//////////////////////////////////////////////////////////////////
// Status and Enables
////////////////////////////////////////////////////////////////// 
   
  public void setStatus(String s)
  {
    // A null status becomes a single space, the label's initial text.
    if (s == null) s = " ";
    status.text = s;           
    status.repaint();
    if (applet != null) applet.showStatus(s);
  }
  
  void checkEnables()
  {
    // The mode, palette and z-order buttons need a selected legend row. For enum series, modes 2
    // and 3 (average and min/max) stay disabled, matching the fallback in setSelectedMode.
    boolean sel = legend.selection != -1;
    for(int i=0; i < modeToggles.length; ++i)
      modeToggles[i].setEnabled(sel);
    palette.setEnabled(sel);
    toFront.setEnabled(sel);
    toBack.setEnabled(sel);
    
    if (sel && data.series[legend.selection].isEnum())
    {
      modeToggles[2].setEnabled(false);
      modeToggles[3].setEnabled(false);
    }
    
    // zoomOut is enabled only while some zoom can be undone.
    zoomOut.setEnabled(zoomStack.size() > 0);
  }             

//////////////////////////////////////////////////////////////////
// Lexicon
////////////////////////////////////////////////////////////////// 

  public String lex(String x)
  {
    // Without a lexicon the key itself comes back, so lex("jan") returns "jan".
    if (lex == null) return x;
    else return lex.getText(x);
  }

//////////////////////////////////////////////////////////////////
// Colors
////////////////////////////////////////////////////////////////// 

  void allocColors()
  {
    // series without a user specified color cycle through the palette
    int nextColor = 0;
    Series[] series = data.series;
    for(int i=0; i<series.length; ++i)
    {
      Series s = series[i];
      // A graphRGB of -1 means no color was given. Only those series use up palette slots: for
      // graphRGB values -1, 0x00FF00 and -1, the first series gets colors[0], the second its own
      // green and the third colors[1].
      if (s.graphRGB == -1)
      {
        s.graphColor = colors[nextColor];
        nextColor = (nextColor + 1) % colors.length;
      }
      else
      {
        s.graphColor = new Color(s.graphRGB);
      }
    }
  }
             
  
//////////////////////////////////////////////////////////////////
// Fields  
//////////////////////////////////////////////////////////////////     

  DateFormatSymbols dateFormatSymbols;
  Data data;
  ImageLoader imageLoader;

  CxLabel title;
  Plotter plotter;
  CxApplet applet;
  
  /**
   * Holds one axis per data group, in the same order as the children of unitAxisPanel.
   */
  Vector unitAxis = new Vector(5);
  CxComponent unitAxisPanel = new CxComponent(new CxLayout(0));

  TimeAxis timeAxis = null;
  CxLabel timeLabel;

  CxComponent statusBar = new CxComponent(new BorderLayout());
  CxLabel status = new CxLabel(" ", Colors.textFont);

  CxComponent legendPanel = new CxComponent(new BorderLayout());
  Legend legend = new Legend(this);

  CxButton legendToggle, statusToggle, threeD, palette, toFront, toBack, gridToggle, zoomOut, save;  
  CxButton[] modeToggles = new CxButton[4], timeToggles = new CxButton[7]; 

  String[] modeImages, modeTips, timeImages, timeTips;

  /**
   * Each entry is a long[2] holding {start, end}, and the top entry is the range shown.
   */
  Stack zoomStack = new Stack();

  /**
   * The palette cursor for the palette button only. allocColors uses its own local counter.
   */
  int nextColor;

  Lexicon lex;

  /**
   * The palette that allocColors and the palette button cycle through, wrapping after the last
   * entry.
   */
  public static final Color[] colors =
  { 
    new Color(0x0A, 0x0A, 0xE6),  // blue
    new Color(0xE6, 0x0A, 0x0A),  // red
    new Color(0x0A, 0xE6, 0x0A),  // green
    new Color(0x9C, 0x00, 0xDC),  // purple
    new Color(0xE6, 0xBE, 0x0A),  // orange
    new Color(0x0A, 0xE6, 0xE6),  // cyan
    new Color(0xE6, 0x0A, 0xE6),  // magenta                 
    new Color(0x80, 0x57, 0x08),
    new Color(0x0A, 0x64, 0x1E),
    new Color(0x32, 0x32, 0x32)
  }; 

}
