package tridium.web.schedule.pub;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import tridium.web.pub.Lexicon;

/*
 * An editor for a model of type DailyScheduleModel.
 */
public class DailyScheduleEditor
  extends Panel
  implements AdjustmentListener, ActionListener, EventSelectionListener
{
  /**
   * Painting directly without the default clear avoids flicker on repaint.
   */
  public void update( Graphics g ) { paint(g); }

  /*
   * Create a panel with a grid bag layout containing the schedule canvas,
   * scroll bar, and header, which fills only vertically.
   */
  private Panel buildNoFillPanel( final DailyCanvas c, final Scrollbar s, final DailyHeader d )
  {
    // The inner panel keeps canvas, scrollbar and optional header together under a border layout
    // so they size as one unit.
    Panel p = new Panel()
      {
        public final void update( Graphics g ) { paint(g); }
      };
    p.setLayout(new BorderLayout());
    p.add(c,"Center");
    p.add(s,"East");
    if (d != null) p.add(d,"North");
    
    // Wrapping in a grid bag with vertical fill lets the inner panel stretch to full height while
    // keeping its preferred width, centred.
    Panel p2 = new Panel()
      {
        public final void update( Graphics g ) { paint(g); }
      };
    GridBagLayout gb = new GridBagLayout();
    p2.setLayout(gb);
    GridBagConstraints gc = new GridBagConstraints();
    gc.weightx = 100;
    gc.weighty = 100;
    gc.gridwidth = gc.gridheight = 1;
    gc.gridx = gc.gridy = 0;
    gc.fill = GridBagConstraints.VERTICAL;
    gc.anchor = GridBagConstraints.CENTER;
    gb.setConstraints(p,gc);
    p2.add(p);
    return p2;
  }

  /*
   * The scroll bar is positioned at row 14 the first time.
   */
  private boolean first = true;

  /*
   * Make sure that the header, canvas, and scrollbar are all consistent
   * as to starting row and visible rows.
   */
  public void updateScrollbar()
  {
    // Values, visible amount and range all come from the canvas so the scrollbar never disagrees
    // with the rows it draws.
    sb.setValues(canvas.getScrollbarValue(),
                 canvas.getVisibleRows(),
                 canvas.getMinimum(),
                 canvas.getMaximum());
    sb.setVisibleAmount(canvas.getVisibleRows());

    sb.invalidate();
    sb.validate();
    // Runs only once; later layout passes must not yank the view back to row 14 after the user has
    // scrolled.
    if (first)  // force to the initial row
    {
      sb.setValue(14);
      // The canvas is moved explicitly because setValue does not raise an adjustment event.
      canvas.setTopRow(14);
      first = false;
    }
  }

  /*
   * A pulse thread scrolls the canvas one row at a time while running.
   */
  private PulseThread pulseThread;
  /**
   * Runs off the event thread and stops either when killed or when the scrollbar reaches its
   * minimum or maximum, whichever comes first.
   */
  public static class PulseThread
    extends Thread
  {
    private final DailyScheduleEditor editor;
    boolean up, alive;
    public void run()
    {
      while (alive)
      {
        int value = editor.sb.getValue();
        if (up)  // scroll up if not already at the start
        {
          // Stops at row 0 so the value never goes negative.
          if (value <= 0) return;
          editor.canvas.pulse(--value);
          editor.sb.setValue(value);
        }
        else  // scroll down if not already at the end
        {
          // Compares against the raw maximum, not maximum minus visible rows, so the bound is the
          // scrollbar's own limit.
          if (value >= editor.sb.getMaximum()) return;
          editor.canvas.pulse(++value);
          editor.sb.setValue(value);
        }
        // 150 ms between steps gives about six or seven rows per second.
        try { Thread.sleep(150); } // rate of scrolling
        catch (Exception e) {}
      }
    }
    /**
     * Only clears the flag; the thread exits after its current sleep, so one more step may still
     * happen.
     */
    public void kill() { alive = false; }
    public PulseThread( DailyScheduleEditor editor, boolean up ) { this.editor = editor; alive = true; this.up = up; }
  }
  public void startPulse( boolean up )
  {
    // At most one pulse runs at a time; a second request while one is active is ignored, even if
    // its direction differs.
    if (pulseThread != null) return;
    pulseThread = new PulseThread(this,up);
    pulseThread.start();
  }
  public void stopPulse()
  { 
    if (pulseThread != null) pulseThread.kill(); 
    // The reference is dropped at once so a new pulse can start before the old thread has actually
    // exited.
    pulseThread = null; 
  }

  /*
   * Update the header to match the canvas' left and column width.
   */
  public void updateHeader()
  {
    if (header != null)
    {
      header.setValues(canvas.getGridLeft(),canvas.getColumnWidth());
    }
  }

  /*
   * Handle a scroll bar change
   */
  public void adjustmentValueChanged( AdjustmentEvent e )
  {
    // The scrollbar value is used directly as the top row index.
    canvas.setTopRow(e.getValue());
  }

  /*
   * Handle request from time value panel
   */
  public void actionPerformed( ActionEvent e )
  {
    // Only commands from the time value panel are handled; any other source is ignored.
    if (e.getSource() == tvPanel)
    {
      String cmd = e.getActionCommand();
      if (cmd.equals("apply"))
        canvas.changeSelection(tvPanel.getValue());
      else if (cmd.equals("delete"))
        canvas.deleteSelection();
    }
  }

  /*
   * Listen for selection from canvas to manipulate value panel
   */
  public void eventSelectionChanged( EventSelectionEvent e )
  {
    WebTimeValue tv = e.getEvent();
    if (tv == null)
      tvPanel.setReadOnly(true);
    else  // something is selected
    {
      // A selection enables editing only when the model allows it, so a read-only schedule still
      // shows values.
      tvPanel.setReadOnly(!model.isEditable());
      tvPanel.setValue(tv);
    }
    // The header follows the selected day even when the selection was cleared.
    header.select(e.getDay());
  }

  /*
   * Clear the canvas selection
   */
  public void clearSelection()
  {
    canvas.clearSelection();
  }

  /*
   * Dump for debug
   */
  public void dump()
  {
  }

  /*
   * Construction
   */
  private DailyScheduleModel model;
  private DailyCanvas canvas;
  private DailyHeader header;
  private Scrollbar sb;
  private TimeValuePanel tvPanel;

  /**
   * opt1 and opt2 are lexicon keys passed to the time value panel in reverse order, opt2 first.
   */
  public DailyScheduleEditor( DailyScheduleModel model, 
                              boolean fill,  
                              boolean showHeader,
                              String opt1, 
                              String opt2,
                              Lexicon lex )
  {
    setBackground(SystemColor.control);
    this.model = model;
    canvas = new DailyCanvas(this,model);
    header = new DailyHeader(model.getNames());
    sb = new Scrollbar(Scrollbar.VERTICAL);
    tvPanel = new TimeValuePanel(24,lex.getText(opt2),lex.getText(opt1),lex);

    this.setLayout(new BorderLayout());
    if (fill)
    {
      add(canvas,"Center");
      add(sb,"East");
      if (showHeader) add(header,"North");
    }
    else
    {
      // The header is passed as null when hidden so the wrapper leaves its north slot empty.
      add(buildNoFillPanel(canvas,sb,showHeader ? header : null),"Center");
    }
    add(tvPanel,"South");

    sb.addAdjustmentListener(this);
    canvas.addEventSelectionListener(this);
    tvPanel.addActionListener(this);

    // Starts read-only because nothing is selected yet; selection events enable it later.
    tvPanel.setReadOnly(true);
  }
}
