/*
 * Draws one month as a grid of day cells under a row of weekday names, hatches the days that each
 * calendar entry from the model covers, and tracks a selected run of days. Layout values (row
 * count, days in month, weekday of the first, first-row length, cell size) are computed in paint
 * and then used by the hit-testing and bounds methods. Those methods therefore give meaningful
 * results only after a paint for the current month. Entries are cached in two stages: day ranges
 * split per row, rebuilt after a month change or model event, and pixel blocks, rebuilt after a
 * resize. Selection is kept as a start and end day, both -1 when empty.
 */
package tridium.web.calendar.pub;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import tridium.web.pub.DrawTool;
import tridium.web.pub.Lexicon;

/**
 * The constructor registers this grid with the model and for its own resize events, so model
 * changes and resizes invalidate its caches.
 */
public class WebCalendarGrid
    extends Component implements ComponentListener, CalendarListener
{

    /**
     * Hatch colours per entry type, chosen in drawEntries from the entry's type value.
     */
    public static final Color DATE_COLOR = Color.red;
    public static final Color DATE_RANGE_COLOR = Color.blue;
    public static final Color WEEK_N_DAY_COLOR = Color.green;

    /**
     * Setting rows to -1 makes the next paint recompute the month's layout, and dropping
     * entrySpecs makes drawEntries rebuild them for the new month. The selection is cleared
     * because its days belong to the old month.
     */
    public void setMonthAndYear(int month, int year)
    {
        this.month = month;
        this.year = year;
        rows = -1;
        clearSelection();
        entrySpecs = null;
        repaint();
    }

    /**
     * Before the first paint after a month change, rows is -1, so the count is computed directly
     * instead of being read from the cached layout.
     */
    public int getRowCount()
    {
        if (rows == -1)
            return CalendarUtil.getCalendarRows(month, year);
        return rows;
    }

    public int getRowHeight() { return rowHeight; }

    public int getColumnWidth() { return colWidth; }

    /**
     * The days are swapped when given out of order, so isSelected can test a plain
     * startDay..endDay interval; for example select(9, 4) stores 4 to 9. Days are not checked
     * against the month length.
     */
    public void select(int startDay, int endDay)
    {
        if (startDay > endDay)
        {
            int temp = startDay;
            startDay = endDay;
            endDay = temp;
        }
        this.startDay = startDay;
        this.endDay = endDay;
        repaint();
    }

    /**
     * Returns only the first selected day, or null when nothing is selected.
     */
    public WebDate getSelectedDate()
    {
        if (this.startDay == -1)
            return null;
        return new WebDate(year, month, this.startDay);
    }

    public WebDateRange getSelectedDateRange()
    {
        if (this.startDay == -1)
            return null;
        return new WebDateRange(new WebDate(year, month, this.startDay),
                                new WebDate(year, month, this.endDay));
    }

    /**
     * Built from the first selected day: its week number from WebWeekNDay.getWeek and its weekday
     * in the current month.
     */
    public WebWeekNDay getSelectedWeekNDay()
    {
        if (this.startDay == -1)
            return null;
        return new WebWeekNDay(month,
                               WebWeekNDay.getWeek(this.startDay),
                               CalendarUtil.getDayOfWeek(year, month, startDay));
    }

    public boolean hasSelection() { return this.startDay != -1; }

    /**
     * With both ends at -1, isSelected matches no day from 1 up.
     */
    public void clearSelection()
    {
        this.endDay = -1;
        this.startDay = -1;
        repaint();
    }

    public boolean isSelected(int day)
    {
        return day >= startDay  &&  day <= endDay;
    }

    /**
     * Return the day of the month corresponding to the given mouse x,y coord.
     * @return day of month, or -1 if at coord is outside a cell
     */
    public int pointToDay(int x, int y)
    {
        // Column and row come from integer division by the cell size set in paint; y is measured
        // from the grid top below the weekday header.
        int col = x / colWidth;
        int row = (y - gridTop) / rowHeight;
        int day;
        if (row == 0  &&  firstRowDays <= 7)
        {
            // Example: if the first falls on weekday 3, column 2 maps to day 1. Blank leading
            // cells give 0 or less and return -1.
            day = col - (firstDayOfWeek - 1) + 1;
            if (day < 1)
                return -1;
            return day;
        }
        else
        {
            // Later rows hold the first row's days, plus 7 per full row in between, plus the
            // 1-based column. For example, with firstRowDays 5, row 2 column 3 gives 5 + 7 + 4 =
            // 16. Results past the month's end are blank trailing cells.
            day = firstRowDays;
            for(int i=1; i<row; ++i)
                day += 7;
            day += (col + 1);
            if (day > daysInMonth)
                return -1;
            return day;
        }
    }

    /**
     * Returns the 0-based grid row of a day, or -1 outside 1..daysInMonth. Days up to and
     * including firstRowDays are row 0, and after that each started group of 7 adds a row. Example
     * with firstRowDays 5: day 12 leaves 7, giving row 1 with no remainder; day 13 leaves 8,
     * giving row 1 plus 1 for the remainder, so row 2.
     */
    public int getRow(int day)
    {
        if (day < 1  ||  day > daysInMonth)
            return -1;
        if (day < firstRowDays)
            return 0;
        day -= firstRowDays;
        int row = 0;
        while(day >= 7) { ++row; day -= 7; }
        if (day != 0)
            ++row;
        return row;
    }

    /**
     * Return the bounding rectangle for cell corresponding to the given day.
     * @param day day of the month, 1-31
     * @return the cell boundary rectangle, or null if not within a day
     *         of the month
     */
    public Rectangle getCellBounds(int day)
    {
        if (day < 1  ||  day > daysInMonth)
            return null;
        int row = 0;
        int col;
        // Same row rule as getRow.
        if (day >= firstRowDays)
        {
            int rest = day - firstRowDays;
            while(rest >= 7) { ++row; rest -= 7; }
            if (rest != 0)
                ++row;
        }
        if (row == 0)
        {
            // In row 0 the column is the day shifted by the leading blank cells: with
            // firstDayOfWeek 3, day 1 lands in column 2.
            col = day + (firstDayOfWeek - 1);
            col -= 1;
        }
        else
        {
            // In later rows the offset past the first row, mod 7, is the 1-based column, and a
            // remainder of 0 means the last column. With firstRowDays 5, day 6 gives column 0, and
            // day 12 gives 7 % 7 = 0, so column 6.
            col = (day - firstRowDays) % 7;
            col -= 1;
            if (col < 0)
                col = 6;
        }

        // Not a sure thing...
        if (row == -1  ||  col == -1)
            return null;

        int x = col * colWidth;
        int w = colWidth;
        // The last column and the last row take the pixels left over by the integer division in
        // paint, stopping one pixel short of the outer border.
        if (col == 6)
            w = (size.width - colWidth * 6) - 1;
        int y = gridTop + row * rowHeight;
        int h = rowHeight;
        if (row == rows - 1)
            h = (size.height - gridTop) - rowHeight * (rows - 1) - 1;
        return new Rectangle(x, y, w, h);
    }

    /**
     * Takes a Vector of int[]{start, end} day ranges and returns one rectangle per range. Each
     * rectangle starts at the first day's cell and is as wide as the range's cells together. One
     * rectangle per range is enough because buildEntrySpecs never lets a range cross a row.
     */
    public Rectangle[] getEntryBounds(Vector entries)
    {
        Rectangle[] result = new Rectangle[entries.size()];
        for (int i=0; i<result.length; ++i)
        {
            int w = 0;
            int h = -1;
            int y = -1;
            int x = -1;
            int[] range = (int[])entries.elementAt(i);
            for (int j=range[0]; j<=range[1]; ++j)
            {
                Rectangle bounds = getCellBounds(j);
                if (x == -1)
                    x = bounds.x;
                if (y == -1)
                    y = bounds.y;
                if (h == -1)
                    h = bounds.height;
                w += bounds.width;
            }
            result[i] = new Rectangle(x, y, w, h);
        }
        return result;
    }

    /**
     * Clearing both metrics makes the next paint rebuild the bold weekday font, the metrics and
     * the header height for the new font.
     */
    @Override
    public void setFont(Font font)
    {
        dayFm = null;
        weekdayFm = null;
        this.weekdayFont = new Font(font.getFamily(),
                                    Font.BOLD,
                                    font.getSize());
        super.setFont(font);
    }

    /**
     * Paints straight over the existing image, skipping the background clear that Component.update
     * does.
     */
    public void update(Graphics g)
    {
        paint(g);
    }

    public void paint(Graphics g)
    {
        // The size is cached until componentResized clears it.
        if (size == null)
            size = getSize();
        // The weekday font, metrics and header height are set on first paint, and again after
        // setFont clears the metrics.
        if (weekdayFont == null  ||  weekdayFm == null  ||  dayFm == null)
        {
            Font font = g.getFont();
            weekdayFont = new Font(font.getFamily(),
                                   Font.BOLD,
                                   font.getSize());
            weekdayFm = g.getFontMetrics(weekdayFont);
            dayFm = g.getFontMetrics(font);
            // The header is one and a half weekday-font heights, for example 21 pixels for a font
            // height of 14.
            gridTop = weekdayFm.getHeight() + weekdayFm.getHeight() / 2;
        }
        if (rows == -1)
        {
            rows = CalendarUtil.getCalendarRows(month, year);
            daysInMonth = CalendarUtil.getDaysInMonth(month, year);
            firstDayOfWeek = CalendarUtil.getDayOfWeek(year, month, 1);
            // The first row holds the days from the first's weekday to the end of the week:
            // firstDayOfWeek 3 gives 7 - 2 = 5.
            firstRowDays = 7 - (firstDayOfWeek - 1);
        }
        // Integer division leaves spare pixels, which getCellBounds gives to the last row and
        // column.
        rowHeight = (size.height - gridTop) / rows;
        colWidth = size.width / 7;
        g.drawRect(0, 0, size.width - 1, size.height - 1);
        g.drawLine(0, gridTop, size.width, gridTop);
        g.drawLine(0, gridTop - 1, size.width, gridTop - 1);
        // Entries are hatched before the grid lines and day numbers, so those are drawn on top.
        drawWeekdays(g);
        drawEntries(g);
        drawGrid(g);
        drawDays(g);
    }

    public void drawWeekdays(Graphics g)
    {
        // Short weekday names are used when a column is narrower than "Wed" in the bold font.
        boolean shortNames = colWidth < weekdayFm.stringWidth("Wed");
        int x = 0;
        Font oldFont = g.getFont();
        g.setFont(this.weekdayFont);
        for(int i=0; i<7; ++i)
        {
            // Each name is centred in its column, with the baseline two descents above the header
            // line.
            String s = CalendarUtil.getWeekdayString(i + 1, shortNames, lex);
            int width = (i != 6) ? colWidth : (size.width - x);
            g.drawString(s,
                         x + (colWidth - weekdayFm.stringWidth(s)) / 2,
                         gridTop - weekdayFm.getDescent() * 2);
            x += colWidth;
        }
        g.setFont(oldFont);
    }

    public void drawGrid(Graphics g)
    {
        // Horizontal lines separate the rows below the header line. The six vertical lines run the
        // full height, through the header too.
        int y = gridTop + rowHeight;
        for (int i=0; i<rows-1; ++i)
        {
            g.drawLine(0, y, size.width, y);
            y += rowHeight;
        }
        int x = colWidth;
        for (int i=0; i<6; ++i)
        {
            g.drawLine(x, 0, x, size.height);
            x += colWidth;
        }
    }

    public void drawDays(Graphics g)
    {
        Font oldFont = g.getFont();
        FontMetrics fm = dayFm;
        // Selected days get an inner frame and a bold number. The font and metrics go back to the
        // day font after each one, so later days are drawn plainly. The number's baseline sits one
        // font height below the cell top, 3 pixels in.
        for(int i=1; i<=daysInMonth; ++i)
        {
            Rectangle rect = getCellBounds(i);
            boolean selected = isSelected(i);
            if (selected)
            {
                g.drawRect(rect.x+1, rect.y+1, rect.width-2, rect.height-2);
                g.setFont(weekdayFont);
                fm = weekdayFm;
            }
            g.drawString(Integer.toString(i),
                         rect.x + 3,
                         rect.y + fm.getHeight());
            if (selected)
            {
                g.setFont(oldFont);
                fm = dayFm;
            }
        }
    }

    public void drawEntries(Graphics g)
    {
        // Ranges are rebuilt only after setMonthAndYear or a model event has dropped them, and
        // pixel blocks only after a resize has dropped them.
        if (entrySpecs == null)
        {
            entrySpecs = buildEntrySpecs();
        }
        Color oldColor = g.getColor();
        g.setColor(Color.red);
        int cross = 3;
        for (int i=0; i<entrySpecs.length; ++i)
        {
            if (entrySpecs[i].blocks == null)
            {
                entrySpecs[i].blocks = getEntryBounds(entrySpecs[i].ranges);
            }
            Color color = null;
            // entry type: 0 date, 1 date range, 2 week-n-day
            switch(entrySpecs[i].type)
            {
              case 0:
                color = DATE_COLOR;
                break;
              case 1:
                color = DATE_RANGE_COLOR;
                break;
              case 2:
                color = WEEK_N_DAY_COLOR;
                break;
              default:
                color = Color.black;
                break;
            }
            g.setColor(color);
            Rectangle[] blocks = entrySpecs[i].blocks;
            for (int j=0; j<blocks.length; ++j)
            {
                // Blocks are inset one pixel so the hatching stays inside the cell lines.
                DrawTool.crossHatchFill(g,
                                        blocks[j].x + 1,
                                        blocks[j].y + 1,
                                        blocks[j].width - 1,
                                        blocks[j].height - 1,
                                        cross);
            }
            // The pattern argument runs 3, 0, 1, 2, 3, ... from one entry to the next, so
            // neighbouring entries differ in hatching as well as in type colour.
            cross++;
            if (cross > 3)
                cross = 0;
        }
        g.setColor(oldColor);
    }

    /**
     * Turns each model entry for the shown month into runs of consecutive included days, also cut
     * at every row change so each run fits in one grid row. Example: an entry covering days 4 to 9
     * with firstRowDays 5 gives ranges 4-5 and 6-9. This relies on daysInMonth and firstRowDays
     * from paint. An entry that covers no day still gets a spec, with no ranges.
     */
    public EntrySpec[] buildEntrySpecs()
    {
        Enumeration e = model.getEntries(month, year);
        if (!e.hasMoreElements())
            return new EntrySpec[0];
        Vector temp = new Vector(10);
        while(e.hasMoreElements())
        {
            WebCalendarEntry entry
                = (WebCalendarEntry)e.nextElement();
            EntrySpec entrySpec = new EntrySpec();
            entrySpec.type = entry.getType();
            entrySpec.ranges = new Vector(2);
            int start = -1;     // start date of current contiguous range
            int end = -1;       // last date of current contiguous range
            int lastRow = -1;   // row of last date checked
            WebDate wDate = new WebDate(year, month, -1);
            for (int day=1; day<=daysInMonth; ++day)
            {
                int row = getRow(day);
                // A row change closes the open run before the new day is tested.
                if (lastRow != row)
                {
                    lastRow = row;
                    if (start != -1)
                    {
                        int[] range = new int[]{start, end};
                        entrySpec.ranges.addElement(range);
                        start = end = -1;
                    }
                }
                // One WebDate is reused for every day, with only its day of month changing.
                wDate.setDayOfMonth(day);
                if (entry.includes(wDate))
                {
                    if (start == -1)
                        start = day;
                    end = day;
                }
                else if (start != -1)
                {
                    int[] range = new int[]{start, end};
                    entrySpec.ranges.addElement(range);
                    start = end = -1;
                }
            }
            // Closes a run that reaches the month's last day.
            if (start != -1)
            {
                int[]range = new int[]{ start, end };
                entrySpec.ranges.addElement(range);
                start = -1;
                end = -1;
            }
            temp.addElement(entrySpec);
        }
        EntrySpec[] result = new EntrySpec[temp.size()];
        temp.copyInto(result);
        return result;
    }

    public void componentResized(ComponentEvent componentEvent)
    {
        // Day ranges stay valid across a resize because they depend only on the month. The size
        // and pixel blocks are recomputed on the next paint.
        size = null;
        if (entrySpecs != null)
        {
            for (int i=0; i<entrySpecs.length; ++i)
            {
                entrySpecs[i].blocks = null;
            }
        }
        repaint();
    }

    public void componentShown(ComponentEvent componentEvent)
    {}

    public void componentHidden(ComponentEvent componentEvent)
    {}

    public void componentMoved(ComponentEvent componentEvent)
    {}

    /**
     * Events from other models are ignored. Reapplying the current month rebuilds the entries and
     * also clears the selection.
     */
    public void calendarChanged(WebCalendarModel model)
    {
        if (model != this.model)
            return;
        setMonthAndYear(month, year);
    }

    /**
     * Month and year of -1 make the other constructor use today's date.
     */
    public WebCalendarGrid(WebCalendarModel model,
                           Lexicon lex)
    {
        this(-1, -1, model, lex);
    }

    public WebCalendarGrid(int month,
                           int year,
                           WebCalendarModel model,
                           Lexicon lex)
    {
        this.model = model;
        this.lex = lex;
        this.month = month;
        this.year = year;
        model.addCalendarListener(this);
        cal = Calendar.getInstance();
        // Month is 0-based as in Calendar.MONTH; -1 picks the current month and year.
        if (this.month == -1)
        {
            cal.setTime(new Date());
            this.month = cal.get(Calendar.MONTH);
            this.year = cal.get(Calendar.YEAR);
        }
        else
        {
            cal.set(this.year, this.month, 1);
        }
        addComponentListener(this);
    }

    ////////////////////////////////////////////////////////////////
    // Attributes
    ////////////////////////////////////////////////////////////////

    private WebCalendarModel model;
    private Calendar cal;
    private int month;
    private int year;
    /**
     * -1 in both fields means no selection.
     */
    private int startDay = -1;
    private int endDay = -1;
    private EntrySpec[] entrySpecs;
    private int daysInMonth = -1;   // how many days in month
    private int firstDayOfWeek = -1;// weekday of the first day in month
    private int firstRowDays = -1;  // number of days in first row
    private int rows = -1;          // how many weeks
    private int gridTop = -1;       // Y top of grid
    private int rowHeight;
    private int colWidth;
    private Font weekdayFont;
    private FontMetrics weekdayFm;
    private FontMetrics dayFm;
    private Dimension size;
    private Lexicon lex;

    /**
     * Holds one entry's hatching for the shown month: its type, its row-bounded day ranges, and
     * the matching rectangles, which stay null until drawEntries computes them.
     */
    private class EntrySpec
    {
        public int type;
        public Vector ranges; // [start, end] days in month
        public Rectangle[] blocks; // decomposed into rectangular blocks

        /**
         * Renders the type, the ranges as start-end and the blocks as x,y widthxheight.
         */
        public String toString()
        {
            StringBuffer buf = new StringBuffer(50);
            buf.append("EntrySpec: ").append(type).append('\n');
            buf.append("   Ranges: ");
            if (this.ranges != null)
            {
                for(int i=0; i<ranges.size(); ++i)
                {
                    int[] range = (int[])ranges.elementAt(i);
                    buf.append(range[0]).append('-').append(range[1]);
                    if (i < ranges.size() - 1)
                        buf.append(", ");
                }
            }
            buf.append("\n   Blocks: ");
            if (this.blocks != null)
            {
                for(int i=0; i<blocks.length; ++i)
                {
                    Rectangle rect = blocks[i];
                    buf.append(rect.x).append(',').append(rect.y).append(' ');
                    buf.append(rect.width).append('x').append(rect.height);
                    if (i < blocks.length - 1)
                        buf.append("; ");
                }
            }
            buf.append('\n');
            return buf.toString();
        }
    }
}
