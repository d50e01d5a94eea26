/*
 * Shows a month and year between two pairs of arrow buttons and steps them. The inner buttons
 * change the month, wrapping between 0 and 11 and carrying into the year, and the outer ones
 * change the year. Each click updates the centred label and sends one ActionEvent with command
 * "change" to the single registered listener, which can read the new values through getMonth and
 * getYear. setEditable can remove the arrow panels, which also drops them from the preferred size.
 * ButtonPanel builds the arrow buttons and stores them in the header's fields, and the header's
 * constructor then listens to them.
 */
package tridium.web.calendar.pub;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import tridium.web.pub.ArrowButton;
import tridium.web.pub.DrawTool;
import tridium.web.pub.Lexicon;

public class WebCalendarHeader
    extends Container implements ActionListener
{
    ////////////////////////////////////////////////////////////////
    // API
    ////////////////////////////////////////////////////////////////

    public int getMonth() { return month; }

    public int getYear() { return year; }

    /**
     * Sets the label only; unlike a click, it sends no event to the listener.
     */
    public void setMonthAndYear(int month, int year)
    {
        this.month = month;
        this.year = year;
        datePanel.setMonthAndYear(month, year);
    }

    public void setActionListener(ActionListener listener)
    {
        this.listener = listener;
    }

    /**
     * Returns early when nothing changes, so a panel is never added twice. validate re-lays out
     * the header after adding or removing.
     */
    public void setEditable(boolean editable)
    {
        if (this.editable == editable)
            return;
        this.editable = editable;
        if (this.editable)
        {
            add(backPanel, BorderLayout.WEST);
            add(forwardPanel, BorderLayout.EAST);
        }
        else
        {
            remove(backPanel);
            remove(forwardPanel);
        }
        this.invalidate();
        this.validate();
    }

    /**
     * Passes the font to the label first, so the label drops its cached metrics.
     */
    public void setFont(Font font)
    {
        datePanel.setFont(font);
        super.setFont(font);
    }

    /**
     * Draws the 3D border inside the 2-pixel insets, then super.paint draws the lightweight
     * children.
     */
    public void paint(Graphics g)
    {
        Dimension size = getSize();
        DrawTool.draw3dBorder(g, 0, 0, size.width, size.height, false);
        super.paint(g);
    }

    ////////////////////////////////////////////////////////////////
    // Container implementation
    ////////////////////////////////////////////////////////////////

    public Dimension getPreferredSize()
    {
        // Width sums the visible parts and height takes the tallest. Example: arrow panels 70 wide
        // each and a label 110 wide give 250, plus 4 for the insets.
        int width = 0;
        int height = 0;
        Dimension size;
        if (editable)
        {
            size = backPanel.getPreferredSize();
            width += size.width;
            height = Math.max(height, size.height);
            size = forwardPanel.getPreferredSize();
            width += size.width;
            height = Math.max(height, size.height);
        }
        size = datePanel.getPreferredSize();
        width += size.width;
        height = Math.max(height, size.height);
        // The result is the summed width and tallest height, plus the insets.
        return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
    }

    public Insets getInsets()
    {
        // A single static Insets object is returned to every header, so changing it would change
        // them all.
        return insets;
    }

    ////////////////////////////////////////////////////////////////
    // ActionListener implementation
    ////////////////////////////////////////////////////////////////

    public void actionPerformed(ActionEvent event)
    {
        Object source = event.getSource();
        if (source == monthForward)
        {
            // Month runs from 0 to 11; stepping past either end wraps it and carries into the
            // year.
            ++month;
            if (month > 11)
            {
                month = 0;
                ++year;
            }
        }
        else if (source == yearForward)
        {
            ++year;
        }
        else if (source == monthBack)
        {
            --month;
            if (month < 0)
            {
                month = 11;
                --year;
            }
        }
        else if (source == yearBack)
        {
            --year;
        }
        // The label is refreshed and re-laid out before the listener hears of the change.
        datePanel.setMonthAndYear(month, year);
        datePanel.invalidate();
        datePanel.validate();
        if (listener != null)
        {
            ActionEvent ev = new ActionEvent(this,
                                             ActionEvent.ACTION_PERFORMED,
                                             "change");
            listener.actionPerformed(ev);
        }
    }

    ////////////////////////////////////////////////////////////////
    // Construction
    ////////////////////////////////////////////////////////////////

    public WebCalendarHeader(int month, int year, Lexicon lex)
    {
        this.month = month;
        this.year = year;
        this.lex = lex;
        // lex is set before the label is built, because MonthYear reads it through the header to
        // name the month.
        datePanel = new MonthYear(this, month, year);
        setLayout(new BorderLayout());
        // Each ButtonPanel fills the header's arrow-button fields, so both panels must exist
        // before the listeners are added below.
        add(backPanel = new ButtonPanel(this, "Back"), BorderLayout.WEST);
        add(datePanel, BorderLayout.CENTER);
        add(forwardPanel = new ButtonPanel(this, "Forward"), BorderLayout.EAST);
        monthForward.addActionListener(this);
        monthBack.addActionListener(this);
        yearForward.addActionListener(this);
        yearBack.addActionListener(this);
    }

    ////////////////////////////////////////////////////////////////
    // Attributes
    ////////////////////////////////////////////////////////////////

    private static final Insets insets = new Insets(2, 2, 2, 2);

    private int month;
    private int year;
    private MonthYear datePanel;
    private ButtonPanel backPanel;
    private ButtonPanel forwardPanel;

    private ArrowButton monthForward;
    private ArrowButton monthBack;
    private ArrowButton yearForward;
    private ArrowButton yearBack;
    private ActionListener listener;
    private boolean editable = true;
    private Lexicon lex;

    ////////////////////////////////////////////////////////////////
    // ButtonPanel
    ////////////////////////////////////////////////////////////////

    public static class ButtonPanel
        extends Container
    {
        /**
         * Creates this side's two arrow buttons and stores them in the header. Their order in the
         * FlowLayout puts the year button outermost on each side and the month button next to the
         * label.
         */
        public ButtonPanel(WebCalendarHeader header,
                           String side)
        {
            this.header = header;
            ArrowButton order[] = null;
            // arrow direction: 1 right, 0 left
            if (side.equalsIgnoreCase("Forward"))
            {
                this.header.monthForward = new ArrowButton(1,
                                                           30,
                                                           26);
                this.header.yearForward = new ArrowButton(1,
                                                          30,
                                                          26);
                order = new ArrowButton[]{ this.header.monthForward,
                                           this.header.yearForward };
            }
            else
            {
                this.header.yearBack = new ArrowButton(0,
                                                       30,
                                                       26);
                this.header.monthBack = new ArrowButton(0,
                                                        30,
                                                        26);
                order = new ArrowButton[]{ this.header.yearBack,
                                           this.header.monthBack };
            }
            setLayout(new FlowLayout());
            add(order[0]);
            add(order[1]);
        }

        private final WebCalendarHeader header;
    }

    public static class MonthYear
        extends Component
    {
        public MonthYear(WebCalendarHeader header,
                         int month,
                         int year)
        {
            this.header = header;
            setMonthAndYear(month, year);
        }

        /**
         * Builds the label from the lexicon's full month name, a space and the year, then
         * repaints.
         */
        public void setMonthAndYear(int month, int year)
        {
            String sMonth = CalendarUtil.getMonthString(month, false, header.lex);
            String sYear = Integer.toString(year);
            text = new StringBuffer().append(sMonth).append(" ").append(sYear).toString();
            repaint();
        }

        /**
         * Keeps the font for paint and getPreferredSize without passing it to Component.setFont.
         * Clearing the metrics makes them be fetched again.
         */
        public void setFont(Font font)
        {
            this.font = font;
            this.fm = null;
        }

        public void paint(Graphics g)
        {
            // Metrics are fetched when the graphics font differs from the stored one or none are
            // held yet. With no stored font, the component's or the graphics font is used.
            if (font == null)
                font = getFont() != null ? getFont() : g.getFont();
            if (font != g.getFont() || fm == null)
            {
                g.setFont(font);
                fm = g.getFontMetrics(font);
            }
            Dimension size = getSize();
            int tw = fm.stringWidth(text);
            int x = (size.width - tw) / 2;
            // y is the top of a text box centred in the component, and the baseline goes one
            // ascent below it: height 40, ascent 12 and descent 3 give y 12 and baseline 24.
            int y = (size.height - fm.getAscent() - fm.getDescent()) / 2;

            g.drawString(text, x, y + fm.getAscent());
        }

        /**
         * Falls back to 100 by 40 when no font is available. Otherwise the size is the text width
         * plus 10 pixels by twice the font height.
         */
        public Dimension getPreferredSize()
        {
            if (font != getFont())
            {
                font = getFont();
                if (font == null)
                    return new Dimension(100, 40);
            }
            if (fm == null)
                fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
            int tw = fm.stringWidth(text);
            return new Dimension(tw + 10, fm.getHeight() * 2);
        }

        private final WebCalendarHeader header;
        private String text;
        private Font font;
        private FontMetrics fm;
    }
}
