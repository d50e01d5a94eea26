/*
 * Draws and edits daily on/off schedules on a grid of 48 half-hour rows, with one column per
 * schedule in the model and time labels in a gutter on the left. Layout (column width, row height,
 * visible rows) is computed lazily whenever the size field is null, and painting goes through an
 * offscreen image in fixed layers. Each column is filled with coloured planes between event times,
 * and the value in effect at the end of one column carries into the next. A mouse press selects an
 * existing event or adds a new snapped event whose value is the opposite of the one in effect.
 * Dragging takes the event out of the model into the moving field, auto-scrolls through the
 * editor's pulse, and releasing puts it back. Selection changes are reported to registered
 * EventSelectionListeners, where day -1 with a null event means nothing is selected.
 */
package tridium.web.schedule.pub;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import tridium.web.pub.DrawTool;

public class DailyCanvas
	extends Component
	implements ComponentListener, MouseListener, MouseMotionListener, ScheduleChangeListener {

    /////////////////////////////////////////////////////////
    // Public
    /////////////////////////////////////////////////////////
    public void setTopRow(int tr) {
        // Clamps the row to the range 0 to ROW_COUNT - visibleRows, so the last row never scrolls
        // above the bottom edge. For example, with 26 visible rows the largest top row is 22. A
        // repaint happens only when the value actually changes.
        if (tr < 0) {
            tr = 0;
        } else if (tr > ROW_COUNT - visibleRows) {
            tr = ROW_COUNT - visibleRows;
        }
        if (topRow != tr) {
            topRow = tr;

            repaint();
        }
    }


    public synchronized void pulse(int newTopRow) {
        // Called repeatedly during drag auto-scroll. The scroll direction is worked out by
        // comparing the new top row with the current one. The event being dragged is moved 30
        // minutes the same way, so it stays under the pointer while the view scrolls.
        boolean toTop = newTopRow < topRow;


        if (moving != null) {
            WebTime mt = moving.tv.getTime();
            int h = mt.getHour();
            int m = mt.getMinute();

            if (toTop) {
                // Moving up wraps the minute to 30 and drops one hour, so 10:00 becomes 9:30.
                // Anything that would go before midnight is pinned at 0:00.
                m = m - 30;
                if (m < 0) {
                    m = 30;
                    h--;
                }
                if (h < 0) {
                    h = 0;
                    m = 0;
                }
            } else // toBottom
            {
                // Moving down carries whole hours, so 9:30 becomes 10:00. Anything past the end of
                // the day is pinned at 23:45, the last quarter-hour slot.
                m = m + 30;
                if (m >= 60) {
                    m = m - 60;
                    h++;
                }
                if (h >= 24) {
                    h = 23;
                    m = 45;
                }
            }
            moving.tv.setTime(new WebTime(h, m, 0));
        }


        setTopRow(newTopRow);
    }


    /**
     * Recomputes the grid geometry from the current component size. The schedule count is used as
     * a divisor, so it must not be zero. Row height is height / 48 but at least MIN_ROW_HEIGHT.
     * For example, a height of 390 gives 8, which is raised to 15, so 26 rows are visible.
     */
    public void updateSize() {
        size = getSize();
        colWidth = (size.width - TIME_WIDTH) / model.getScheduleCount();
        rowHeight = size.height / ROW_COUNT;
        rowHeight = Math.max(rowHeight, MIN_ROW_HEIGHT);
        visibleRows = size.height / rowHeight;

        // Pulls the top row back when a taller row height leaves fewer visible rows than before.
        if (topRow > ROW_COUNT - visibleRows) {
            topRow = ROW_COUNT - visibleRows;
        }
        // Tells the editor to resync its scrollbar and column header with the new row count and
        // column width.
        dse.updateScrollbar();
        dse.updateHeader();
    }


    public java.awt.Dimension getPreferredSize() {
        // The 390-pixel preferred height fits 26 rows at the minimum row height of 15.
        return new java.awt.Dimension(TIME_WIDTH + model.getScheduleCount() * 40, 390);
    }


    public java.awt.Dimension getMinimumSize() {
        return new java.awt.Dimension(TIME_WIDTH + model.getScheduleCount() * 30, 0);
    }


    public void update(Graphics g) {
        // Skips the default background clear, because paint fills the whole offscreen image
        // itself.
        paint(g);
    }


    public void paint(Graphics g) {
        // A null size means the component was never laid out or was just resized. Layout is
        // recomputed and the offscreen image is recreated at the new size, after the old one is
        // flushed.
        if (size == null) {
            updateSize();
            if (image != null) {
                image.flush();
            }
            image = createImage(size.width, size.height);
        }
        Graphics ig = image.getGraphics();
        ig.setFont(f);


        // clear background
        ig.setColor(getBackground());
        ig.fillRect(0, 0, size.width, size.height);
        ig.setColor(getForeground());

        // The layer order matters: grid lines are drawn over the event planes, and the selection
        // bar goes on top of everything.
        drawEvents(ig);
        drawGrid(ig);
        drawTimes(ig);
        drawSelection(ig);
        g.drawImage(image, 0, 0, null);
        ig.dispose();
    }


    private final void drawGrid(Graphics g) {

        // verticals
        int columns = model.getScheduleCount();
        // Draws count - 1 dividers, one between each pair of adjacent columns. No line is drawn at
        // the outer edges, because the 3D border covers them.
        for (int column = 0, x = TIME_WIDTH + colWidth; column < columns - 1; ++column, x += colWidth) {
            g.drawLine(x, 0, x, size.height);
        }

        // horizontals
        for (int row = topRow, y = rowHeight; row < topRow + visibleRows; ++row, y += rowHeight) {
            // Each row's bottom line also sticks 5 pixels into the time gutter as a tick. The tick
            // is left off when the last row's line falls within 5 pixels of the bottom edge.
            if (row == ROW_COUNT - 1 && size.height - y < 5) // we are the last line
            {
                g.drawLine(TIME_WIDTH, y, size.width, y);
            } else {
                g.drawLine(TIME_WIDTH - 5, y, size.width, y);
            }
        }

        DrawTool.draw3dBorder(g, TIME_WIDTH, 0, size.width - TIME_WIDTH, size.height - 0, true);


    }


    private final void drawTimes(Graphics g) {
        if (timeLabels == null) {
            buildTimeLabels();
        }
        int visibleRows = getVisibleRows();


        // Starts at the bottom line of the first visible row. Label index row is the time at that
        // boundary (row * 30 minutes). The baseline is dropped by a third of the font height so
        // the text sits roughly on the line.
        for (int row = topRow + 1, y = rowHeight + fm.getHeight() / 3;
                row <= topRow + visibleRows;
                ++row, y += rowHeight) {
            // Right-aligns each label so it ends 7 pixels left of the grid, using the widths
            // cached in timeLens.
            int x = TIME_WIDTH - 5 - timeLens[row] - 2;

            // Row 48 (midnight at the end of the day) is only labelled if its baseline still fits
            // inside the component.
            if (row == ROW_COUNT && size.height - y < 0) {
                break;
            }

            g.drawString(timeLabels[row], x, y);
        }
    }


    private final void drawEvents(Graphics g) {
        int count = model.getScheduleCount();


        // Lazily finds the last column that has any event and caches that event. Its value is
        // taken to be in effect at the start of column 0, so the schedule wraps around.
        // scheduleChanged resets this cache.
        if (lastEventDay == -1) {
            for (int i = count - 1; i >= 0; --i) {
                WebTimeValue tv = model.getLastEvent(i);
                if (tv != null) {
                    lastEventDay = i;
                    lastEvent = tv;
                    break;
                }
            }
        }

        // draw each day
        WebTimeValue curTv = null;
        // With a single column there is nothing to wrap from, so that column starts without a
        // carried-in value.
        if (count > 1) {
            curTv = lastEvent;
        }
        for (int i = 0; i < count; ++i) {
            // Each column returns its last event, which becomes the starting value for the next
            // column.
            curTv = drawDay(g, i, model.getDailySchedule(i), curTv);
        }
    }


    /**
     * Fills one column with planes between successive event times, each coloured by the value in
     * effect above that event. start is the value carried in from the previous column. When the
     * dragged event belongs to this column, it is inserted at the index getTempIndex reports,
     * because it is not stored in the model while it moves. Returns the last event this column
     * ends with.
     */
    private final WebTimeValue drawDay(Graphics g, int day, WebDailySchedule sched, WebTimeValue start) {

        WebTimeValue last = start;
        int lastY = 0;
        boolean value = false;
        int i = 0;
        boolean skipToMoving = true;
        boolean drawLastPlanes = true;


        if (start != null) {
            value = start.getValue();
        }


        int movingIndex = -1;
        if (moving != null && moving.day == day) {
            // The moving event is drawn in place of the stored event at movingIndex, and then that
            // stored event is drawn on the next pass.
            movingIndex = sched.getTempIndex(moving.tv.getTime());
            skipToMoving = false;
        }


        Vector v = sched.getEvents();
        // A column with no events and no carried-in value gets no final plane, so it stays blank.
        if (start == null && v.size() <= 0) {
            drawLastPlanes = false;
        }
        int x = TIME_WIDTH + day * colWidth;
        int w = colWidth;
        // The last column takes all the remaining width, which absorbs the rounding from integer
        // division. For example, with width 300, gutter 45 and 7 columns, colWidth is 36 and the
        // last column is 39 wide.
        if (day == model.getScheduleCount() - 1) {
            w = size.width - TIME_WIDTH - day * colWidth;
        }


        int skip = 0;
        // When the moving event sorts before every stored event, the loop starts one step early at
        // -1 so that event is drawn first.
        if (movingIndex == 0) {
            skip = -1;
            movingIndex = -1; // the moving event is drawn at index -1, before the first stored event
        }
        for (i = skip; i < v.size(); ++i) {
            g.setColor(model.getValueColor(value));


            WebTimeValue tv = null;


            if (i == movingIndex && !skipToMoving) {
                tv = moving.tv;
            } else {
                tv = (WebTimeValue) v.elementAt(i);
            }
            last = tv;


            // see if event is offscreen
            int y = timeToY(tv.getTime());
            // An event above the view draws nothing, but its value still sets the colour of the
            // planes below it.
            if (y < 0) {
                value = tv.getValue();
                continue;
            } else if (y > size.height) {


                // Past the bottom edge the rest of the events are skipped. The column's last
                // stored event is taken as the carry-out, so the next column still starts with the
                // right value.
                WebTimeValue tmp = sched.getLastEvent();
                if (tmp != null) {
                    last = tmp;
                }
                break;
            }

            if (i != 0 || start != null) // no plane above the first event without a start value
            {
                // The plane runs from the previous event's y (or the top) down to this event, in
                // the colour of the value in effect before it.
                g.fillRect(x + 1, lastY + 1, w - 1, y - lastY);
                DrawTool.draw3dBorder(g, x, lastY + 1, w, y - lastY, false);
            }
            lastY = y;
            value = tv.getValue();

            if (i == movingIndex && !skipToMoving) // reset skip since we already drew moving shape
            {
                if (i > 0) {
                    --i; // step back so the stored event at this index is drawn next
                }
                skipToMoving = true;
            }
        }

        // draw in moving event if not drawn yet
        if (!skipToMoving) {
            // Reached when the moving event sorts after every stored event, so it was never drawn
            // inside the loop.
            g.setColor(model.getValueColor(value));

            last = moving.tv;
            int y = timeToY(last.getTime());
            g.fillRect(x + 1, lastY + 1, w - 1, y - lastY);
            DrawTool.draw3dBorder(g, x, lastY + 1, w, y - lastY, false);

            value = last.getValue();
            i = 1;
            lastY = y;
        }

        // draw last plane down to the bottom
        if (drawLastPlanes) {
            g.setColor(model.getValueColor(value));
            // Fills from the last event down to just above the bottom border, in the final value's
            // colour.
            g.fillRect(x + 1, lastY + 1, w - 1, size.height - lastY - 2 - 1);
            DrawTool.draw3dBorder(g, x, lastY + 1, w, size.height - lastY - 2 - 1, false);
        }

        g.setColor(getForeground());
        return last;
    }


    private final void drawSelection(Graphics g) {
        if (selection == null) {
            return;
        }
        int x = TIME_WIDTH + selection.day * colWidth;
        int w = colWidth;
        if (selection.day == model.getScheduleCount() - 1) {
            w = size.width - TIME_WIDTH - selection.day * colWidth;
        }

        int y = timeToY(selection.tv.getTime());
        boolean draw = true;

        // Skips the bar once its centre is more than half the bar height beyond either edge,
        // because no part of it would show.
        if (y < -SELECTION_HEIGHT / 2 || y > size.height + SELECTION_HEIGHT / 2) {
            draw = false;
        }

        if (draw) {
            g.setColor(selectionColor);
            g.fillRect(x, y - SELECTION_HEIGHT / 2, w - 1, SELECTION_HEIGHT);

            DrawTool.draw3dBorder(g, x, y - SELECTION_HEIGHT / 2, w - 1, SELECTION_HEIGHT, false);

            g.setColor(getForeground());
        }
    }


    /**
     * Builds 49 labels, one for each row boundary from 0:00 to 24:00: "0:00", "0:30", "1:00" and
     * so on. The hour wraps at 24, so the final entry reads "0:00". Each label's pixel width is
     * cached for right alignment.
     */
    private final void buildTimeLabels() {
        timeLabels = new String[ROW_COUNT + 1];
        timeLens = new int[ROW_COUNT + 1];

        int hour = 0;
        int min = 0;
        boolean top = true;
        StringBuffer buf = new StringBuffer(5);
        for (int i = 0; i < timeLabels.length; ++i) {
            buf.setLength(0);
            String hourStr = Integer.toString(hour);
            String minStr = "30";
            if (top) {
                minStr = "00";
            }
            buf.append(hourStr).append(':').append(minStr);
            timeLabels[i] = buf.toString();
            timeLens[i] = fm.stringWidth(timeLabels[i]);
            if (!top) {
                hour++;
            }
            top = !top;
            if (hour == 24) {
                hour = 0;
            }
        }
    }

    /////////////////////////////////////////////////////////
    // Public
    /////////////////////////////////////////////////////////
    public int getScrollbarValue() {
        // The scroll value is the top visible row. The scroll range is 0 to ROW_COUNT, with
        // getVisibleRows as the visible amount.
        return topRow;
    }


    public int getVisibleRows() {
        // Computes the layout on demand so the scrollbar can be set up before the first paint.
        if (size == null) {
            updateSize();
        }
        return visibleRows;
    }


    public int getMinimum() {
        return 0;
    }


    public int getMaximum() {
        return ROW_COUNT;
    }


    public int getGridLeft() {
        return TIME_WIDTH;
    }


    public int getColumnWidth() {
        return colWidth;
    }


    /**
     * Rounds to the nearest quarter hour, rounding up when the remainder is 8 or more minutes. For
     * example, 10:52 has remainder 7 and becomes 10:45, while 10:53 has remainder 8 and becomes
     * 11:00. 23:53 rounds up to 0:00 because the hour wraps. Seconds are always dropped.
     */
    public WebTime snapTime(WebTime time) {
        int min = time.getMinute();
        if (min % 15 == 0) {
            return time;
        }
        int hour = time.getHour();
        boolean up = false;
        if (min % 15 >= 8) {
            up = true;
        }
        if (up) {
            min = (min / 15) * 15 + 15;
        } else {
            min = (min / 15) * 15;
        }
        if (min == 60) {
            min = 0;
        }

        if (up && min == 0) {
            hour++;
        }
        if (hour == 24) {
            hour = 0;
        }

        return new WebTime(hour, min, 0);
    }


    /**
     * Picks the value for a new event so that it toggles whatever is in effect at that time. It
     * first looks for an earlier event on startDay. Failing that, it walks backwards through the
     * previous days, wrapping from day 0 to the last day, and takes the first day's last event it
     * finds. If it comes back around to startDay, that day's own last event is used, because it
     * wraps over the end of the week. With no events anywhere it returns true.
     */
    public boolean getNewValue(int startDay, WebTime time) {
        int i = startDay;
        int count = model.getScheduleCount();

        WebTimeValue prev = model.getPreviousEvent(i, time);
        if (prev == null) {
            if (i > 0) {
                --i;
            } else {
                i = count - 1;
            }
        }


        while (prev == null && i != startDay) {
            prev = model.getLastEvent(i);
            if (i > 0) {
                --i;
            } else {
                i = count - 1;
            }
        }
        if (prev == null) {
            prev = model.getLastEvent(i);
        }


        if (prev != null) {
            return !prev.getValue();
        } else {
            return true;
        }
    }


    /**
     * getMinutes is split into whole half-hour rows plus a linear fraction of a row, and then
     * shifted by the scrolled-off rows. For example, with rowHeight 15, topRow 10 and 380 minutes:
     * 12 rows, a remainder of 20 gives an offset of 10, so y = 180 + 10 - 150 = 40. The result is
     * negative for times above the view.
     */
    public int timeToY(WebTime time) {
        int min = time.getMinutes();
        final int HALF_HOUR = 30;

        int halfHours = min / HALF_HOUR;
        float percent = (min % HALF_HOUR) / (float) HALF_HOUR;

        int off = (int) (rowHeight * percent);
        return (rowHeight * halfHours) + off - (topRow) * rowHeight;
    }


    public void changeSelection(WebTimeValue newEvent) {
        if (selection == null) {
            return;
        }
        // The copy keeps a reference to the old event, so the model can find it by its old time
        // after selection.tv is replaced.
        EventSpec copy = selection.getCopy();
        selection.tv = newEvent;
        model.changeEvent(copy.day, copy.tv.getTime(), newEvent);
        fireEventSelection(selection.day, selection.tv);
    }


    public void deleteSelection() {
        if (selection != null) {
            // Day and time are captured before the field is cleared, because the model call needs
            // them to locate the event.
            EventSpec copy = selection.getCopy();
            selection = null;
            model.deleteEvent(copy.day, copy.tv.getTime());
            fireEventSelection(-1, null);
        }
    }


    public void clearSelection() {
        if (selection != null) {
            selection = null;
            fireEventSelection(-1, null);
        }
    }

    /////////////////////////////////////////////////////////
    // Layout
    /////////////////////////////////////////////////////////
    public int pointToRow(int x, int y) {
        // Rows are clamped to 47, so points below the last row map to the last row.
        int row = topRow + y / rowHeight;
        if (row > ROW_COUNT - 1) {
            row = ROW_COUNT - 1;
        }
        return row;
    }


    public int pointToColumn(int x, int y) {
        // Returns -1 for points in the time gutter. Points past the last full column are clamped
        // to the last column, which matches its wider drawn area.
        if (x < TIME_WIDTH) {
            return -1;
        } else {
            int col = (x - TIME_WIDTH) / colWidth;
            if (col > model.getScheduleCount() - 1) {
                col = model.getScheduleCount() - 1;
            }
            return col;
        }
    }


    public WebTime pointToTime(int x, int y) {
        // The inverse of timeToY. For example, with rowHeight 15 and topRow 10, y = 40 is row 12
        // plus 10/15 of a row, which gives 380 minutes: 6:20.
        int min = pointToRow(x, y) * 30 + (int) (30 * ((float) (y % rowHeight) / rowHeight));
        int hour = min / 60;
        min -= hour * 60;
        if (hour > 24) {
            hour = 0;
            min = 0;
        }
        return new WebTime(hour, min, 0);
    }

    /////////////////////////////////////////////////////////
    // ScheduleChangeListener
    /////////////////////////////////////////////////////////
    public void scheduleChanged(ScheduleChangeEvent ev) {
        // Any model change can alter which event wraps into column 0, so the cache is cleared and
        // recomputed on the next paint.
        lastEventDay = -1;
        lastEvent = null;
        repaint();
    }

    /////////////////////////////////////////////////////////
    // MouseListener
    /////////////////////////////////////////////////////////
    public void mousePressed(MouseEvent e) {
        // outside the grid
        int day = pointToColumn(e.getX(), e.getY());
        // Presses in the time gutter are ignored. On a read-only model, presses can still select
        // existing events but never add new ones.
        if (day == -1) {
            return;
        }
        dragX = e.getX();
        dragY = e.getY();

        // grab time
        WebTime time = pointToTime(e.getX(), e.getY());


        // see if hit on existing event
        final int THRESH = 10;
        // An existing event within THRESH of the pressed time counts as a hit.
        WebTimeValue tv = model.getEvent(day, time, THRESH);
        if (tv == null) {
            // check for read only
            if (!model.isEditable()) {
                return;
            }

            // add new event
            time = snapTime(time);
            boolean on = getNewValue(day, time);
            tv = new WebTimeValue(time, on);


            // saved records the pressed event so that a drag which follows knows what to move.
            saved = new EventSpec(day, tv);

            // If the model refuses the new event, any selection is cleared and the default cursor
            // is restored.
            if (model.addEvent(day, tv)) {
                selection = new EventSpec(day, tv);
                fireEventSelection(day, tv);
                repaint();
                setCursor(false);
            } else {
                selection = null;
                fireEventSelection(-1, null);
                repaint();
                setCursor(true);
            }
        } else {

            saved = new EventSpec(day, tv);

            selection = new EventSpec(day, tv);
            fireEventSelection(day, tv);
            repaint();
        }
    }


    public void mouseReleased(MouseEvent e) {
        // Stops auto-scroll first. If a drag was in progress, the moved event goes back into the
        // model at its final day and time, and becomes the selection.
        dse.stopPulse();

        if (moving != null) {
            model.addEvent(moving.day, moving.tv);
            selection = moving;
            moving = null;
            fireEventSelection(selection.day, selection.tv);
        }

        saved = null;
        // A drag needs a fresh press after this, because mouseDragged ignores events while dragX
        // is -1.
        dragX = -1;
        dragY = -1;
        setCursor(true);
    }


    public void mouseDragged(MouseEvent e) {
        final int MOVE = 3; // pixels, prevents slight shake movement

        // define on which pieces to try and move
        if (!model.isEditable()) {
            return;
        }
        if (saved == null) {
            return;
        }
        if (dragX == -1) {
            return;
        }
        // Until a move has started, the pointer must travel at least MOVE pixels on either axis
        // before anything moves.
        if (moving == null && Math.abs(e.getX() - dragX) < MOVE
                && Math.abs(e.getY() - dragY) < MOVE) {
            return;
        }

        // get day and time
        int day = pointToColumn(e.getX(), e.getY());
        if (day == -1) {
            return;
        }
        WebTime time = snapTime(pointToTime(e.getX(), e.getY()));

        // if no moving piece defined, create one
        if (moving == null) {
            // delete from source
            model.deleteEvent(saved.day, saved.tv.getTime());

            moving = new EventSpec(day, new WebTimeValue(time, saved.tv.getValue()));
            selection = moving;
        } else {
            moving.day = day;
            moving.tv.setTime(time);
        }

        // handle mouse scroll automation
        if (e.getY() > size.height - rowHeight) {
            dse.startPulse(false); // to bottom
        } else if (e.getY() < rowHeight) {
            dse.startPulse(true); // to top
        } else {
            dse.stopPulse();
        }

        // force an immediate paint update
        repaint();
    }


    /**
     * Shows the move cursor only while the pointer is over an existing event.
     */
    public void mouseMoved(MouseEvent e) {
        // not laid out yet
        if (size == null) {
            return;
        }

        // outside the grid
        int day = pointToColumn(e.getX(), e.getY());
        if (day == -1) {
            return;
        }
        dragX = e.getX();
        dragY = e.getY();

        // grab time
        WebTime time = pointToTime(e.getX(), e.getY());


        // see if hit on existing event
        final int THRESH = 10;
        WebTimeValue tv = model.getEvent(day, time, THRESH);
        setCursor(tv == null);
    }


    public void mouseClicked(MouseEvent e) {
    }


    public void mouseEntered(MouseEvent e) {
    }


    public void mouseExited(MouseEvent e) {
    }


    private final void setCursor(boolean on) {
        // defCursor remembers which cursor is set, so repeated calls do not call setCursor on the
        // component again. true selects the default cursor and false the move cursor.
        if (on) {
            if (!defCursor) {
                setCursor(Cursor.getDefaultCursor());
                defCursor = true;
            }
        } else // off
        {
            if (defCursor) {
                setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                defCursor = false;
            }
        }
    }

    /////////////////////////////////////////////////////////
    // ComponentListener
    /////////////////////////////////////////////////////////
    public void componentResized(ComponentEvent e) {
        // Clearing size makes the next paint recompute the layout and rebuild the offscreen image.
        size = null;
    }


    public void componentMoved(ComponentEvent e) {
    }


    public void componentHidden(ComponentEvent e) {
    }


    public void componentShown(ComponentEvent e) {
    }

    /////////////////////////////////////////////////////////
    // ctor
    /////////////////////////////////////////////////////////
    public DailyCanvas(DailyScheduleEditor editor, DailyScheduleModel model) {
        // fields
        this.dse = editor;
        // The time gutter is the width of "00:00" in the bold font plus 10 pixels. The canvas
        // listens to its own component and mouse events, and to changes in the model.
        this.model = model;

        // set font and get metrics
        Toolkit tk = Toolkit.getDefaultToolkit();
        f = new Font("Helvetica", Font.BOLD, 12);
        setFont(f);
        fm = tk.getFontMetrics(f);

        // configure
        setBackground(SystemColor.control);
        TIME_WIDTH = fm.stringWidth("00:00") + 10;

        // listeners
        addComponentListener(this);
        addMouseListener(this);
        addMouseMotionListener(this);
        model.addScheduleChangeListener(this);
    }

    /////////////////////////////////////////////////////////
    // EventSelectionListener
    /////////////////////////////////////////////////////////
    public void addEventSelectionListener(EventSelectionListener listener) {
        // The listener list is created only when the first listener is added.
        if (eventListeners == null) {
            eventListeners = new Vector(1);
        }

        eventListeners.addElement(listener);
    }


    public void removeEventSelectionListener(EventSelectionListener listener) {
        if (eventListeners == null) {
            return;
        }

        eventListeners.removeElement(listener);
    }


    /**
     * Listeners are notified synchronously, in the order they were added. A day of -1 with a null
     * event means the selection was cleared.
     */
    public void fireEventSelection(int day, WebTimeValue event) {
        if (eventListeners == null) {
            return;
        }

        // create the event to dispatch
        EventSelectionEvent ev = new EventSelectionEvent(this, day, event);

        // notify all listeners
        for (int i = 0; i < eventListeners.size(); ++i) {
            EventSelectionListener l = (EventSelectionListener) eventListeners.elementAt(i);
            l.eventSelectionChanged(ev);
        }
    }
    //////////////////////////////////////////////////////////////
    // Fields
    //////////////////////////////////////////////////////////////
    public static final int MIN_ROW_HEIGHT = 15;
    public static final int ROW_COUNT = 48;
    public final static int SELECTION_HEIGHT = 6;
    /**
     * The width of the time-label gutter on the left, which is also the x position where the first
     * column starts.
     */
    public int TIME_WIDTH; // computed in constructor using font
    private DailyScheduleEditor dse;
    private DailyScheduleModel model;
    private Font f;
    private FontMetrics fm;
    private String[] timeLabels;
    private int[] timeLens;
    private Dimension size;
    private int colWidth;
    private int rowHeight;
    private int visibleRows;
    /**
     * The index of the first half-hour row shown at the top of the view.
     */
    private int topRow = 0;
    /**
     * The cached column and event that wrap into column 0. A value of -1 means not yet computed.
     */
    private int lastEventDay = -1;
    private WebTimeValue lastEvent = null;
    private boolean nextValue = true;
    private boolean defCursor = true;
    private Image image;
    private EventSpec selection;
    private Color selectionColor = Color.yellow;
    private int dragX = -1;
    private int dragY = -1;
    /**
     * The event being dragged. It is kept out of the model until the mouse is released, and
     * drawDay inserts it while painting.
     */
    private EventSpec moving;
    /**
     * The event under the last press. It is cleared on release, and mouseDragged only acts while
     * it is set.
     */
    private EventSpec saved;
    private Vector eventListeners;

    //////////////////////////////////////////////////////////////
    // EventSpec
    //////////////////////////////////////////////////////////////
    public static class EventSpec {
        /**
         * Pairs a column index with one of its events.
         */
        public EventSpec(int day, WebTimeValue tv) {
            this.day = day;
            this.tv = tv;
        }


        public EventSpec getCopy() {
            // A shallow copy: the new spec shares the same event object.
            return new EventSpec(day, tv);
        }


        public int day;
        public WebTimeValue tv;
    }

}
