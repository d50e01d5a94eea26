/*
 * A scrollable AWT table panel whose rows are keyed objects holding one string per column, drawn
 * by a TableCanvas placed between a vertical and a horizontal scrollbar. Each Column is a
 * Dictionary from row key to cell text, and it reports every put and remove to this panel as a
 * property change. The canvas is built over the same column, key and selection vectors, and it
 * reports scrollbar needs, selection and double clicks back the same way. Those events, together
 * with resizes and scrollbar moves, all end in updateCanvas, which sizes the canvas and sets the
 * scrollbar ranges.
 */
package tridium.web.pub;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.ItemSelectable;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TableList extends Panel
    implements ItemSelectable, ComponentListener, AdjustmentListener,
    PropertyChangeListener {

  public static final int ALIGN_LEFT = 0;

  public static final int ALIGN_RIGHT = 1;

  /**
   * Used as the ItemEvent id for double-click notifications, which carry the clicked value and a
   * state change of -1.
   */
  public static final int DOUBLE_CLICK = 74;
  private static final String NOT_DEFINED = "xxx-cool";
  private TableCanvas tableCanvas;
  private Vector col;
  private Vector keys;
  /**
   * ItemListeners, notified in the order they were added.
   */
  private Vector listeners;
  /**
   * Name of the first column that reported a put; only puts from that column add row keys.
   */
  private String name;
  private java.awt.Font font;
  private Scrollbar vertScroll;
  private Scrollbar horizScroll;
  /**
   * Keys of the selected rows; getSelectedRow returns the first of them.
   */
  private Vector selectedKey;
  private boolean multipleSelection = false;
  private boolean fillRemainder = false;
  /**
   * Panel size captured in componentResized; updateCanvas subtracts visible scrollbars from it.
   */
  private int componentWidth;
  private int componentHeight;

  public void addItemListener(ItemListener itemlistener) {
    listeners.addElement(itemlistener);
  }

  public void removeItemListener(ItemListener itemlistener) {
    listeners.removeElement(itemlistener);
  }

  /**
   * Returns null rather than an empty array when nothing is selected.
   */
  public Object[] getSelectedObjects() {
    return getSelectedRows();
  }

  /**
   * Builds one ItemEvent and hands that same event to each listener in turn; id 701 is
   * ItemEvent.ITEM_STATE_CHANGED, and state changes 1 and 2 are SELECTED and DESELECTED.
   */
  private final void notifyAction(int id, Object item, int stateChange) {
    ItemEvent itemevent = new ItemEvent(this, id, item, stateChange);
    for (int k = 0; k < listeners.size(); k++) {
      ((ItemListener) listeners.elementAt(k)).itemStateChanged(itemevent);
    }
  }

  /**
   * values must hold at least one entry per column, in column order; a short array throws
   * ArrayIndexOutOfBoundsException. Hashtable rejects a null key or a null value. Each put fires a
   * "put" event, which records the key and redraws before this method's own redraw.
   */
  public void addRow(Object key, String[] values) {
    for (int i = 0; i < col.size(); i++) {
      ((Column) col.elementAt(i)).put(key, values[i]);
    }
    tableCanvas.needHorizScroll();
    tableCanvas.needVertScroll();
    updateCanvas();
  }

  public void removeRow(Object key) throws IllegalArgumentException {
    // Stops at the first column that lacks the key and throws.
    for (int i = 0; i < col.size(); i++) {
      if (((Column) col.elementAt(i)).remove(key) == null) {
        throw new IllegalArgumentException();
      }
    }
    // Column.remove fires an event that propertyChange ignores, so the key lists are pruned here.
    keys.removeElement(key);
    selectedKey.removeElement(key);
    notifyAction(701, null, 2);
    tableCanvas.needHorizScroll();
    tableCanvas.needVertScroll();
    updateCanvas();
  }

  public void removeAllRows() {
    // Column.clear fires no event, so keys and selection must be emptied here as well.
    for (int i = 0; i < col.size(); i++) {
      ((Column) col.elementAt(i)).clear();
    }
    keys.removeAllElements();
    selectedKey.removeAllElements();
    notifyAction(701, null, 2);
    tableCanvas.needHorizScroll();
    tableCanvas.needVertScroll();
    updateCanvas();
  }

  public Object getSelectedRow() {
    return selectedKey.isEmpty() ? null : selectedKey.elementAt(0);
  }

  public Object[] getSelectedRows() {
    if (selectedKey.isEmpty()) {
      return null;
    }
    else {
      Object[] rows = new Object[selectedKey.size()];
      selectedKey.copyInto(rows);
      return rows;
    }
  }

  public int getSelectedRowCount() {
    Object[] rows = getSelectedRows();
    return rows != null ? rows.length : 0;
  }

  /**
   * Returns null when there are no columns or when any column has no cell for the key.
   */
  public String[] getRow(Object key) {
    if (col.isEmpty()) {
      return null;
    }
    String[] values = new String[col.size()];
    for (int i = 0; i < col.size(); i++) {
      String s = (String) ((Column) col.elementAt(i)).get(key);
      if (s == null) {
        return null;
      }
      values[i] = s;
    }
    return values;
  }

  public void setMultipleSelection(boolean enabled) {
    multipleSelection = enabled;
    tableCanvas.setMultipleSelection(multipleSelection);
  }

  public boolean isMultipleSelection() {
    return multipleSelection;
  }

  public void setRemainder(boolean enabled) {
    fillRemainder = enabled;
  }

  public boolean isRemainder() {
    return fillRemainder;
  }

  public void setAllDesiredWidth() {
    for (int i = 0; i < col.size(); i++) {
      ((Column) col.elementAt(i)).setDesiredWidth();
    }
  }

  /**
   * Width is the sum of each column's desired width, e.g. columns of 80 and 100 give 180. Height
   * is the table height plus a fixed 120.
   */
  public java.awt.Dimension getPreferredSize() {
    int x = 0;
    int y = tableCanvas.getTableHeight() + 120;
    for (int i = 0; i < col.size(); i++) {
      x += ((Column) col.elementAt(i)).getDesiredWidth();
    }
    return new Dimension(x, y);
  }

  /**
   * Registers this panel for the column's put/remove events so that its keys are tracked.
   */
  public Column addColumn(Column column) {
    col.addElement(column);
    ((Column) col.elementAt(col.indexOf(column))).addPropertyChangeListener(this);
    return column;
  }

  public Column addColumn(String columnName) {
    Column column = new Column(this, columnName);
    col.addElement(column);
    ((Column) col.elementAt(col.indexOf(column))).addPropertyChangeListener(this);
    return column;
  }

  public Column getColumn(String columnName) {
    for (Enumeration enumeration = col.elements(); enumeration.hasMoreElements(); ) {
      Column column = (Column) enumeration.nextElement();
      if (column.getName().equals(columnName)) {
        return column;
      }
    }

    return null;
  }

  public void paint(Graphics graphics) {
    tableCanvas.paint(graphics);
  }

  /**
   * Canvas size is the panel size minus any visible scrollbar; an axis without a scrollbar has its
   * offset reset to zero. Example: a 300x200 panel with only a 16-pixel vertical bar gives a
   * 284x200 canvas and resets the x offset.
   */
  public void updateCanvas() {
    int canvasWidth = 0;
    int canvasHeight = 0;
    if (vertScroll.isVisible() && horizScroll.isVisible()) {
      canvasWidth = componentWidth - vertScroll.getSize().width;
      canvasHeight = componentHeight - horizScroll.getSize().height;
    }
    else if (vertScroll.isVisible()) {
      canvasWidth = componentWidth - vertScroll.getSize().width;
      canvasHeight = componentHeight;
      tableCanvas.resetTranslateX();
    }
    else if (horizScroll.isVisible()) {
      canvasWidth = componentWidth;
      canvasHeight = componentHeight - horizScroll.getSize().height;
      tableCanvas.resetTranslateY();
    }
    else {
      canvasWidth = componentWidth;
      canvasHeight = componentHeight;
      tableCanvas.resetTranslateXY();
    }
    // Visible amount is the canvas extent and the maximum is the full table extent, so the thumb
    // shows the fraction of the table on screen.
    horizScroll.setValues(horizScroll.getValue(), canvasWidth, 0,
        tableCanvas.getTableWidth());
    vertScroll.setValues(vertScroll.getValue(), canvasHeight, 0,
        tableCanvas.getTableHeight());
    tableCanvas.update(canvasWidth, canvasHeight);
    tableCanvas.repaint();
  }

  public void propertyChange(PropertyChangeEvent propertychangeevent) {
    if (propertychangeevent.getPropertyName().equals("showHorizScroll")) {
      horizScroll.setVisible(true);
      updateCanvas();
    }
    else if (propertychangeevent.getPropertyName().equals("hideHorizScroll")) {
      horizScroll.setVisible(false);
      updateCanvas();
    }
    else if (propertychangeevent.getPropertyName().equals("showVertScroll")) {
      vertScroll.setVisible(true);
      updateCanvas();
      // Showing the vertical bar narrows the canvas, so the remainder fill and the need for a
      // horizontal bar are worked out again before a second redraw.
      if (fillRemainder) {
        tableCanvas.setRemainder();
        tableCanvas.needHorizScroll();
        updateCanvas();
      }
    }
    else if (propertychangeevent.getPropertyName().equals("hideVertScroll")) {
      vertScroll.setVisible(false);
      updateCanvas();
      if (fillRemainder) {
        tableCanvas.setRemainder();
        tableCanvas.needHorizScroll();
        updateCanvas();
      }
    }
    else if (propertychangeevent.getPropertyName().equals("select")) {
      notifyAction(701, null, 1);
    }
    else if (propertychangeevent.getPropertyName().equals("deselect")) {
      notifyAction(701, null, 2);
    }
    else if (propertychangeevent.getPropertyName().equals("doubleClicked")) {
      // The event's new value is passed on as the item of the double-click notification.
      notifyAction(74, propertychangeevent.getNewValue(), -1);
    }
    else if (propertychangeevent.getPropertyName().equals("put")) {
      // Row keys are only recorded from the first column that reports a put
      if (name == null) {
        // The first put is stored without a duplicate check; later puts from the same column skip
        // keys already present.
        name = (String) propertychangeevent.getOldValue();
        keys.addElement(propertychangeevent.getNewValue());
      }
      else if (((String) propertychangeevent.getOldValue()).equals(name)
          && !keys.contains(propertychangeevent.getNewValue())) {
        keys.addElement(propertychangeevent.getNewValue());
      }
    }
    else if (propertychangeevent.getPropertyName().equals("remove")) {
    }
    // Every event, including unrecognised names and "remove", ends in a relayout and a redraw.
    doLayout();
    updateCanvas();
  }

  public void adjustmentValueChanged(AdjustmentEvent adjustmentevent) {
    // Shifts the canvas to the current scrollbar positions, then recomputes the sizes and ranges.
    tableCanvas.translate(horizScroll.getValue(), vertScroll.getValue());
    horizScroll.setValue(horizScroll.getValue());
    vertScroll.setValue(vertScroll.getValue());
    updateCanvas();
  }

  public void componentResized(ComponentEvent componentevent) {
    // Cached here because updateCanvas reads these fields instead of the current size.
    componentWidth = getSize().width;
    componentHeight = getSize().height;
    if (fillRemainder) {
      tableCanvas.setRemainder();
    }
    // A resize can create or remove the need for either scrollbar, so both are checked before the
    // offsets are applied.
    tableCanvas.needHorizScroll();
    tableCanvas.needVertScroll();
    tableCanvas.translate(horizScroll.getValue(), vertScroll.getValue());
    updateCanvas();
  }

  public void componentMoved(ComponentEvent componentevent) {
  }

  public void componentShown(ComponentEvent componentevent) {
  }

  public void componentHidden(ComponentEvent componentevent) {
  }

  public TableList(String[] columnNames) {
    col = new Vector(10);
    keys = new Vector(20);
    selectedKey = new Vector(10);
    listeners = new Vector();
    // Plain 12-point Helvetica; the columns use the same font to measure their desired widths.
    font = new Font("Helvetica", 0, 12);
    tableCanvas = new TableCanvas(col, keys, selectedKey, font);
    // Scrollbar(1) is VERTICAL and Scrollbar(0) is HORIZONTAL.
    vertScroll = new Scrollbar(1);
    horizScroll = new Scrollbar(0);
    setLayout(new BorderLayout());
    add("Center", tableCanvas);
    add("East", vertScroll);
    add("South", horizScroll);
    addComponentListener(this);
    vertScroll.addAdjustmentListener(this);
    horizScroll.addAdjustmentListener(this);
    tableCanvas.addPropertyChangeListener(this);
    FontMetrics fontmetrics = Toolkit.getDefaultToolkit()
        .getFontMetrics(font);
    // One vertical step scrolls one font line height; one horizontal step scrolls 5 pixels.
    vertScroll.setUnitIncrement(fontmetrics.getHeight());
    horizScroll.setUnitIncrement(5);
    for (int i = 0; i < columnNames.length; i++) {
      addColumn(columnNames[i]);
    }

  }

  /**
   * A column of cell strings keyed by row key, which announces each put and remove to its
   * listeners before changing its table.
   */
  public static class Column extends Dictionary {

    /**
     * Supplies the font used to measure cell and header text.
     */
    private final TableList tableList;

    private String name;
    private String displayName;
    /**
     * ALIGN_LEFT or ALIGN_RIGHT; 0 (left) unless a constructor sets another value.
     */
    private int alignment;
    /**
     * Starts at 60; it changes only through setWidth or setDesiredWidth.
     */
    private int width;
    private Hashtable hash;
    private java.beans.PropertyChangeSupport propChanges;

    public void addPropertyChangeListener(java.beans.PropertyChangeListener propertychangelistener) {
      propChanges.addPropertyChangeListener(propertychangelistener);
    }

    public void removePropertyChangeListener(java.beans.PropertyChangeListener propertychangelistener) {
      propChanges.removePropertyChangeListener(propertychangelistener);
    }

    public String getName() {
      return name;
    }

    public String getDisplayName() {
      return displayName;
    }

    public void setDisplayName(String text) {
      displayName = text;
    }

    public int getWidth() {
      return width;
    }

    public void setWidth(int newWidth) {
      width = newWidth;
    }

    public int getAlignment() {
      return alignment;
    }

    public void setAlignment(int newAlignment) {
      alignment = newAlignment;
    }

    /**
     * Takes the widest cell text or header, whichever is larger, and adds 20 pixels of padding;
     * e.g. a widest cell of 45 and a header of 30 give 65. Every stored value must be a String or
     * the cast fails.
     */
    public int getDesiredWidth() {
      FontMetrics fontmetrics = Toolkit.getDefaultToolkit()
          .getFontMetrics(tableList.font);
      int maxWidth = 0;
      int headerWidth = 0;
      for (Enumeration enumeration = hash.elements(); enumeration.hasMoreElements(); ) {
        int cellWidth = fontmetrics.stringWidth((String)
            enumeration.nextElement());
        if (cellWidth > maxWidth) {
          maxWidth = cellWidth;
        }
      }

      headerWidth = fontmetrics.stringWidth(displayName);
      if (headerWidth > maxWidth) {
        maxWidth = headerWidth;
      }
      return maxWidth + 20;
    }

    public void setDesiredWidth() {
      setWidth(getDesiredWidth());
    }

    public int size() {
      return hash.size();
    }

    public boolean isEmpty() {
      return hash.isEmpty();
    }

    public Enumeration keys() {
      return hash.keys();
    }

    public Enumeration elements() {
      return hash.elements();
    }

    public Object get(Object key) {
      return hash.get(key);
    }

    public Object put(Object key, Object value) {
      // The event carries the column name as old value and the row key as new value, which is how
      // TableList learns the key and its source.
      propChanges.firePropertyChange("put", name, key);
      return hash.put(key, value);
    }

    public Object remove(Object key) {
      propChanges.firePropertyChange("remove", name, key);
      return hash.remove(key);
    }

    /**
     * Fires no property change, unlike put and remove.
     */
    public void clear() {
      hash.clear();
    }

    /**
     * Left-aligned, 60 pixels wide, with the display name equal to the column name.
     */
    public Column(TableList list, String columnName) {
      tableList = list;
      name = columnName;
      displayName = columnName;
      alignment = 0;
      width = 60;
      hash = new Hashtable(21);
      propChanges = new java.beans.PropertyChangeSupport(this);
    }

    public Column(TableList list, String columnName, int columnAlignment) {
      tableList = list;
      name = columnName;
      displayName = columnName;
      alignment = columnAlignment;
      width = 60;
      hash = new Hashtable(21);
      propChanges = new java.beans.PropertyChangeSupport(this);
    }
  }

}
