/*
 * Draws a scrollable table into an off-screen image and copies it to the screen. Rows come from
 * the `keys` vector, and the cells come from the `TableList.Column` objects in `col`, each looked
 * up by row key. A header strip stays at the top while the rows scroll. Mouse input either resizes
 * a column, when the press lands near a column's right edge inside the header, or edits the shared
 * `selectedKey` vector through `getRowSelect`. Results go out as property change events named
 * select, deselect, doubleClicked, and show or hide scroll. `computeValues` must run before any
 * painting or hit testing, because every row and header position is derived from the font metrics
 * it sets.
 */
package tridium.web.pub;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Renders the table and also acts as its own mouse and mouse motion listener.
 */
class TableCanvas
extends Canvas
implements MouseListener, MouseMotionListener
{

  /**
   * Called to update component.
   */
  public void update(int compWidth, int compHeight)
  {
    // These sizes drive the clip and background fill in `paint`, the scroll checks, and
    // `setRemainder`.
    componentWidth = compWidth;
    componentHeight = compHeight;
    this.setSize(compWidth, compHeight);
    if (buffer != null)
    {
      int w = buffer.getWidth(null);
      int h = buffer.getHeight(null);
      // The buffer is reallocated only when the size really changed, and `flush` frees the old
      // image's resources first.
      if ( (compWidth != w) || (compHeight != h))
      {
        buffer.flush();
        buffer = createImage(compWidth, compHeight);
      }
    }
    else
    {
      // `createImage` is only called for a positive size, so the buffer can stay null here;
      // `paint` then creates it on first use.
      if ( (compWidth > 0) && (compHeight > 0))
        buffer = createImage(compWidth, compHeight);
    }
  }

  /**
   * Copy to image gfx.
   */
  public void update(Graphics g)
  {
    // Skips AWT's default clear-then-paint, because `paint` already fills the whole buffer before
    // copying it.
    paint(g);
  }

  /**
   * Paint the component.
   */
  public void paint(Graphics g)
  {
    g.setClip(0, 0, componentWidth, componentHeight);
    int x = 0;
    int tableH = 0;

    if (buffer == null)
    {
      buffer = createImage(componentWidth, componentHeight);
    }
    Graphics g2 = buffer.getGraphics();
    g2.setFont(font);
    g2.setColor(SystemColor.window);
    g2.fillRect(0, 0, componentWidth, componentHeight);
    g2.setColor(SystemColor.textText);
    // Shifts content by the scroll offsets. The header below adds `dy` back, so it scrolls
    // horizontally but stays at the top.
    g2.translate(-dx, -dy);
    // Row bands start just below the header. Example: with fontHeight 15 and descent 3, the first
    // highlight spans y 21 to 36 and its text baseline is at 33.
    int startY = (fontHeight + descent);
    int fontH = fontHeight;
    tableH = fontHeight;
    Enumeration rows = keys.elements();
    while (rows.hasMoreElements())
    {
      Object row = rows.nextElement();
      g2.setColor(SystemColor.textText);
      // Each row does a linear search of the selection. A match paints a highlight band across the
      // full table width and switches to highlight text colour.
      if (! selectedKey.isEmpty() )
      {
        for (int i = 0; i < selectedKey.size(); i++)
        {
          if ( row.equals( selectedKey.elementAt(i) ) )
          {
            g2.setColor(SystemColor.textHighlight);
            g2.fillRect(0, startY + descent, getTableWidth(), fontHeight);
            g2.setColor(SystemColor.textHighlightText);
            break;
          }
        }
      }
      // Cells are placed left to right by adding up column widths, and the text is inset 4 pixels
      // on each side.
      for (int i = 0; i < col.size(); i++)
      {
        TableList.Column col2 = (TableList.Column) col.elementAt(i);
        // A null cell draws nothing, but its column width is still added to `x`.
        if (col2.get(row) != null)
        {
          drawClippedString(g2, col2.get(row).toString(), x + 4, startY + fontH,
                            col2.getWidth() - 8, col2.getAlignment());
        }

        x = x + col2.getWidth();
      }
      startY = startY + tableH;
      x = 0;
    }
    x = 0;
    int y = 0;
    //table header
    Enumeration cols = col.elements();
    // The header is drawn after the rows so it covers any row that has scrolled underneath it.
    while (cols.hasMoreElements())
    {
      TableList.Column col2 = (TableList.Column) cols.nextElement();
      g2.setColor(SystemColor.control);
      g2.fillRect(x, y + dy, col2.getWidth(), tableHeight);
      // The column named by `cName` is drawn sunken, with its caption shifted one pixel right and
      // down, while `clicked` is set.
      if (clicked && cName.equals(col2.getName()))
      {
        g2.draw3DRect(x, y + dy, col2.getWidth() - 1, tableHeight, false);
        g2.setColor(SystemColor.textText);
        drawClippedString(g2, col2.getDisplayName(), x + 5, y + fontHeight + 1 + dy,
                          col2.getWidth() - 8, col2.getAlignment());
      }
      else
      {
        g2.draw3DRect(x, y + dy, col2.getWidth() - 1, tableHeight, true);
        g2.setColor(SystemColor.textText);
        drawClippedString(g2, col2.getDisplayName(), x + 4, y + fontHeight + dy,
                          col2.getWidth() - 8,
                          col2.getAlignment());
      }

      x = x + col2.getWidth();
    }

    // Fills the space to the right of the last column with a blank header cell, so the strip spans
    // the whole component.
    if (x < componentWidth)
    {
      g2.setColor(SystemColor.control);
      g2.fillRect(x, y + dy, componentWidth - x, tableHeight);
      g2.draw3DRect(x, y + dy, componentWidth - x + borderWidth - 1, tableHeight, true);
    }

    // Copies the finished buffer to the screen in one step.
    g.drawImage(buffer, 0, 0, this);
    g2.dispose();
  }

  /**
   * Draw a string clipped to the given width, ending in "..." if it
   * does not fit. Alignment 0 is left, 1 is right.
   */
  public void drawClippedString(Graphics g,
                                String captionL,
                                int x,
                                int y,
                                int w,
                                int alignment)
  {
    // A null caption draws nothing.
    if (captionL == null)
    {
      return;
    }

    String caption = captionL;
    String s;

    // The text fits only if it is strictly narrower than `w`. An alignment other than 0 or 1 draws
    // nothing.
    if (fm.stringWidth(caption) < w)
    {
      if (alignment == 0)
        g.drawString(caption, x, y);
      else if (alignment == 1)
      {
        g.drawString(caption, x + w - fm.stringWidth(caption),
                     y);
      }

      return;
    }

    // Removes one trailing character at a time until the caption plus "..." is narrower than `w`.
    // It returns without drawing if the caption runs out or its width reaches zero.
    while (fm.stringWidth(caption + "...") >= w)
    {
      if (caption.length() == 0)
      {
        return;
      }
      s = caption.substring(0, caption.length() - 1);
      caption = s;

      if (fm.stringWidth(caption) <= 0)
      {
        return;
      }

    }
    caption = caption + "...";

    if (alignment == 0)
      g.drawString(caption, x, y);
    else if (alignment == 1)
    {
      // Right alignment places the end of the text at `x + w`.
      g.drawString(caption, x + w - fm.stringWidth(caption),
                   y);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Columns
  ////////////////////////////////////////////////////////////////

  /**
   * Get column with specified name, or null if
   * not found.
   */
  public TableList.Column getColumn(String name)
  {
    // Returns the first column whose name matches.
    Enumeration cols = col.elements();
    while (cols.hasMoreElements())
    {
      TableList.Column c = (TableList.Column) cols.nextElement();
      if (c.getName().equals(name))
      {
        return c;
      }
    }
    return null;
  }

  ////////////////////////////////////////////////////////////////
  // Table Move (width change)
  ////////////////////////////////////////////////////////////////

  /**
   * Get column at specified coordinates that is
   * available for move operations.
   */
  public TableList.Column getTableMove(int xVal, int yVal)
  {
    int x = 0;
    int y = 0;
    Enumeration cols = col.elements();
    while (cols.hasMoreElements())
    {
      TableList.Column col2 = (TableList.Column) cols.nextElement();
      // A hit means x lies within 4 pixels either side of this column's right edge and y lies
      // inside the header. Example: with widths 100 and 80, x values 96 to 104 hit the first
      // column and 176 to 184 hit the second.
      if ( (xVal > x + col2.getWidth() - 5) &&
          (xVal < (x + col2.getWidth() + 5)) &&
          (yVal > y) && (yVal < this.tableHeight))
        return col2;
      x += col2.getWidth();
    }
    return null;
  }

  /**
   * Update the selection for the row under the coordinates.
   * Returns 0 if a row was selected, -1 otherwise.
   */
  public int getRowSelect(int xVal, int yVal, int mulType)
  {
    // Rows start below the header at `tableHeight`, and each is `fontHeight` tall. The bounds are
    // strict, so a y on a row boundary hits no row.
    int newY = this.tableHeight;
    int start = -1;
    int end = -1;
    boolean foundKey = false;

    // A shift-click with nothing selected falls back to a plain single selection.
    if ( (mulType == this.SHIFT_MULTIPLE) && (selectedKey.isEmpty()) )
    {
      mulType = this.SINGLE;
    }

    // Single mode clears the selection and then uses the toggle path below, which re-adds the
    // clicked row even if it was selected before.
    if (mulType == this.SINGLE)
    {
      selectedKey.removeAllElements();
    }

    if (mulType == this.SHIFT_MULTIPLE)
    {
      // `end` becomes one past the index of the clicked row, an exclusive bound.
      for (int i = 0; i < keys.size(); i++)
      {
        if ( (yVal > newY) && (yVal < newY + this.fontHeight))
        {
          end = i + 1;
        }
        newY = newY + this.fontHeight;
      }

      // If there is no anchor, it is taken from the index of the first selected key. If that key
      // is not in `keys`, `start` stays -1 and the method returns -1.
      if (selectionStartIndex == -1)
      {
        for (int i = 0; i < keys.size(); i++)
        {
          if ( selectedKey.elementAt(0).equals( keys.elementAt(i) ) )
          {
            selectionStartIndex = i;
          }
        }
      }
      start = selectionStartIndex;
      if ( (start != -1) && (end != -1) )
      {
        // The XOR steps swap `start` and `end`, then the range is widened to include both rows.
        // Example: anchor 5 and click on row 2 give end 3, swapped to 3 and 5, then widened to 2
        // and 6, which selects rows 2 to 5.
        if (start > end)
        {
          start = start ^ end;
          end = start ^ end;
          start = start ^ end;
          start = start - 1;
          end = end + 1;
        }
        else if (start == end)
        {
          start = start ^ end;
          end = start ^ end;
          start = start ^ end;
          start = start - 1;
          end = end + 1;
        }

        // The selection is replaced by the range, and the anchor is kept, so repeated shift-clicks
        // all extend from the same row.
        selectedKey.removeAllElements();
        for (int i = start; i < end; i++)
        {
          selectedKey.addElement(keys.elementAt(i));
        }

        return 0;
      }
      else
      {
        return -1;
      }
    }

    if ( (mulType == this.SINGLE) || (mulType == this.MULTIPLE) )
    {
      // Toggles the clicked row. A selected row is removed and the method returns -1. An
      // unselected row is added and becomes the new anchor.
      for (int i = 0; i < keys.size(); i++)
      {
        if ( (yVal > newY) && (yVal < newY + this.fontHeight))
        {
          for (int j = 0; j < selectedKey.size(); j++)
          {
            if ( selectedKey.elementAt(j).equals( keys.elementAt(i) ) )
            {
              selectedKey.removeElementAt(j);
              foundKey = true;
            }
          }
          if (!foundKey)
          {
            selectedKey.addElement(keys.elementAt(i));
            selectionStartIndex = i;
            return 0;
          }
          return -1;
        }
        newY = newY + this.fontHeight;
      }
      return -1;
    }
    else
    {
      return -1;
    }
  }

  /**
   * Get row under coordinates.
   */
  public Object getRowObject(int xVal, int yVal)
  {
    // Uses the same row geometry as `getRowSelect` and returns null for the header or for space
    // below the last row.
    int newY = this.tableHeight;

    for (int i = 0; i < keys.size(); i++)
    {
      if ( (yVal > newY) && (yVal < newY + this.fontHeight))
        return keys.elementAt(i);
      newY = newY + this.fontHeight;
    }
    return null;
  }

  ////////////////////////////////////////////////////////////////
  // Table
  ////////////////////////////////////////////////////////////////

  /**
   * Get the index associated with the given column name.
   */
  public int getTableIndex(String name)
  {
    // Returns the zero-based position of the named column in `col`, or -1 if no column has that
    // name.
    int i = 0;
    Enumeration cols = col.elements();
    while (cols.hasMoreElements())
    {
      TableList.Column col2 = (TableList.Column) cols.nextElement();
      if (col2.getName().equals(name))
        return i;
      i++;
    }
    return -1;
  }

  /**
   * Get total pixel width of all columns.
   */
  public int getTableWidth()
  {
    int x = 0;
    Enumeration cols = col.elements();
    while (cols.hasMoreElements())
    {
      TableList.Column col2 = (TableList.Column) cols.nextElement();
      x = x + col2.getWidth();
    }
    return x;
  }

  /**
   * Get total pixel height of the tallest column.
   */
  public int getTableHeight()
  {
    int m = 0;
    int tmp = 0;

    Enumeration cols = col.elements();
    while (cols.hasMoreElements())
    {
      TableList.Column col2 = (TableList.Column) cols.nextElement();
      // The height is the header band, plus one `fontHeight` per entry of the column, plus a
      // trailing descent. Example: fontHeight 15, descent 3 and 10 entries give 171. With no
      // columns the result is 0.
      tmp = fontHeight + descent + fontHeight * col2.size() + descent;
      if (tmp > m)
      {
        m = tmp;
      }
    }
    return m;
  }

  ////////////////////////////////////////////////////////////////
  // Scroll bars
  ////////////////////////////////////////////////////////////////

  /**
   *  Notify listeners whether a horizontal scroll bar is needed.
   */
  public void needHorizScroll()
  {
    if (getTableWidth() > componentWidth)
    {
      // `PropertyChangeSupport` fires even though the old and new values are both null, so the
      // property name alone carries the message.
      propChanges.firePropertyChange("showHorizScroll", null, null);
    }
    else
    {
      propChanges.firePropertyChange("hideHorizScroll", null, null);
    }
  }

  /**
   *  Notify listeners whether a vertical scroll bar is needed.
   */
  public void needVertScroll()
  {
    if (getTableHeight() > componentHeight)
    {
      propChanges.firePropertyChange("showVertScroll", null, null);
    }
    else
    {
      propChanges.firePropertyChange("hideVertScroll", null, null);
    }
  }

  ////////////////////////////////////////////////////////////////
  // PropertyChange
  ////////////////////////////////////////////////////////////////

  /**
   * Allow multiple selections.
   */
  public void setMultipleSelection(boolean isMultipleSelection)
  {
    // When this is false, every press selects a single row, whatever modifier keys are held.
    multipleSelection = isMultipleSelection;
  }

  /**
   * Allow multiple selections.
   */
  public boolean isMultipleSelection()
  {
    return multipleSelection;
  }

  /**
   * Add property change listener.
   */
  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    propChanges.addPropertyChangeListener(listener);
  }

  /**
   * Remove property change listener.
   */
  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    propChanges.removePropertyChangeListener(listener);
  }

  public void translate(int newDX, int newDY)
  {
    // The scroll offsets are used in `paint` and added to mouse coordinates. Setting them does not
    // trigger a repaint.
    dx = newDX;
    dy = newDY;
  }

  public void resetTranslateX()
  {
    dx = 0;
  }

  public void resetTranslateY()
  {
    dy = 0;
  }

  public void resetTranslateXY()
  {
    dx = 0;
    dy = 0;
  }

  public void computeValues()
  {
    // Takes the metrics from the default toolkit. `tableHeight` is the pixel height of the header
    // strip and of the area above the first row.
    fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
    ascent = fm.getMaxAscent();
    descent = fm.getMaxDescent();
    fontHeight = fm.getHeight();
    borderWidth = 2;
    tableHeight = fontHeight + descent + borderWidth;
  }

  public void setRemainder()
  {
    int w = 0;
    TableList.Column col2 = null;
    for (int i = 0; i < col.size(); i++)
    {
      col2 = (TableList.Column) col.elementAt(i);
      w = w + col2.getWidth();
    }

    // With no columns there is nothing to stretch.
    if (col2 == null)
      return;

    // Makes the last column absorb the difference so the columns exactly fill the component.
    // Example: width 400 and columns 100 and 150 make the last column 250. A negative remainder
    // narrows it.
    int remainder = componentWidth - w;
    col2.setWidth(col2.getWidth() + remainder);
    needHorizScroll();
    this.repaint();
  }

   public void mouseClicked(MouseEvent e)
   {
   }

   /**
    * Event on mouse pressed.
    */
   public void mousePressed(MouseEvent e)
   {
     // The header border test uses the raw y, because the header does not scroll vertically. The x
     // value is converted to content coordinates.
     if (getTableMove(e.getX() + dx, e.getY()) != null)
     {
        mName = getTableMove(e.getX() + dx, e.getY()).getName();
        // Records where the resize drag started, in content coordinates.
        mouseOffset = e.getX() + dx;
        cName = null;
     }
     else
     {
       int returnedGetRowSelectStatus = -1;
       // Modifier keys select the mode: control toggles a row, shift selects a range, and anything
       // else selects a single row.
       if (!multipleSelection)
       {
         returnedGetRowSelectStatus = getRowSelect(e.getX() + dx, e.getY() + dy, TableCanvas.SINGLE);
       }
       else if (e.isControlDown())
       {
         returnedGetRowSelectStatus = getRowSelect(e.getX() + dx, e.getY() + dy, TableCanvas.MULTIPLE);
       }
       else if (e.isShiftDown())
       {
         returnedGetRowSelectStatus = getRowSelect(e.getX() + dx, e.getY() + dy, TableCanvas.SHIFT_MULTIPLE);
       }
       else
       {
         returnedGetRowSelectStatus = getRowSelect(e.getX() + dx, e.getY() + dy, TableCanvas.SINGLE);
       }

       if (returnedGetRowSelectStatus == 0)
       {
         // The event name reflects whether a row was added. Both events carry the same constant
         // new value.
         propChanges.firePropertyChange("select", null, new Integer(3));
       }
       else
       {
         propChanges.firePropertyChange("deselect", null, new Integer(3));
       }

       // On a double-click, the row under the pointer is sent as the new value.
       if (e.getClickCount() > 1)
       {
         Object row = getRowObject(e.getX() + dx, e.getY() + dy);
         if (row != null)
         {
           propChanges.firePropertyChange("doubleClicked", null, row);
         }
       }
       this.repaint();
    }
  }

  /**
   * Event on mouse release.
   */
  public void mouseReleased(MouseEvent e)
  {
    // Without a resize in progress, this only clears the pressed-header state, if there is any.
    if (mName == null)
    {
      if (cName == null)
        return;

      cName = null;
      clicked = false;
      this.repaint();
    }
    else
    {
      getColumn(mName).getWidth();
      // Setting `mouseOffset` to -1 makes later drag events leave the widths alone.
      mouseOffset = -1;

      // `mouseDragged` zeroes `moveWidth` after each step, so this normally adds nothing beyond
      // enforcing the 4 pixel minimum.
      if ((getColumn(mName).getWidth() + moveWidth) < 4)
        getColumn(mName).setWidth(4);
      else
        getColumn(mName).setWidth(getColumn(mName).getWidth() +
                                  moveWidth);

      needHorizScroll();
      this.repaint();
    }
  }

  public void mouseEntered(MouseEvent e)
  {
  }

  public void mouseExited(MouseEvent e)
  {
  }

  public void mouseDragged(MouseEvent e)
  {
    if (mName == null)
      return;

    if (mouseOffset != -1)
    {
      // The width grows by the pointer movement since the last event, and then the reference point
      // moves to the current x. Example: width 100, offset 300 and a drag to 310 give width 110
      // and offset 310.
      moveWidth = e.getX() + dx - mouseOffset;
      // A column is never made narrower than 4 pixels.
      if ((getColumn(mName).getWidth() + moveWidth) < 4)
        getColumn(mName).setWidth(4);
      else
        getColumn(mName).setWidth(getColumn(mName).getWidth() +
                                  moveWidth);

      moveWidth = 0;
      mouseOffset = e.getX() + dx;
      needHorizScroll();
      this.repaint();
    }
  }

  public void mouseMoved(MouseEvent e)
  {
    // Walks up to the top-level ancestor, so the cursor change applies to the whole window.
    Component parent = getParent();
    while (parent.getParent() != null)
    {
      parent = parent.getParent();
    }
    if (getTableMove(e.getX() + dx, e.getY()) == null)
      parent.setCursor(Cursor.getDefaultCursor());
    else
      parent.setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private PropertyChangeSupport propChanges;

  /**
   * Set by `computeValues` and used to measure caption widths.
   */
  private FontMetrics fm;
  /**
   * Name of the column being resized, set when the mouse is pressed near a header border.
   */
  private String mName;
  /**
   * Header column drawn as pressed while `clicked` is true.
   */
  private String cName;
  private Image buffer;
  /**
   * The columns in left-to-right display order, shared with the caller.
   */
  private Vector col;
  /**
   * The row keys in display order. The cell lookups and the row hit tests both index into this
   * vector.
   */
  private Vector keys;
  private Font font;
  /**
   * The selected row keys, shared with the caller and changed in place.
   */
  private Vector selectedKey;
  private boolean clicked;
  private boolean multipleSelection = false;
  /**
   * Content x of the last press or drag step. A value of -1 means no resize drag is active.
   */
  private int mouseOffset;
  private int moveWidth;
  /**
   * Index in `keys` of the anchor row for shift-click ranges, or -1 when there is none.
   */
  private int selectionStartIndex = -1;
  /**
   * `dx` and `dy` are scroll offsets, and `tableHeight` is the header height in pixels.
   */
  private int dx, dy, descent, ascent, fontHeight, tableHeight, borderWidth;
  private int componentWidth, componentHeight;

  private static final int NODRAG = -1;
  /**
   * Modes passed to `getRowSelect`.
   */
  private static final int SINGLE = 0;
  private static final int MULTIPLE = 1;
  private static final int SHIFT_MULTIPLE = 2;

  /**
   * Constructor.
   */
  public TableCanvas(Vector col,
                     Vector keys,
                     Vector selectedKeys,
                     Font font)
  {
    // The vectors are stored, not copied, so the caller's changes appear on the next paint and
    // selection changes are visible to the caller.
    this.col = col;
    this.keys = keys;
    this.selectedKey = selectedKeys;
    this.font = font;

    // Must run before any painting or hit testing, since these depend on the font metrics.
    computeValues();
    dx = 0;
    dy = 0;

    propChanges = new PropertyChangeSupport(this);
    addMouseListener(this);
    addMouseMotionListener(this);
  }

}
