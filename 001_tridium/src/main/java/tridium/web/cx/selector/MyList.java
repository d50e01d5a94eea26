/*
 * Extends the AWT list so that each visible row is backed by a LogSpec in the parallel items
 * vector, at the same index. addItem and removeAll change both together, which lets selectedItems
 * map the selected indexes from AWT back to LogSpec objects. Row text comes from LogSpec.getText,
 * using the owning applet and the specAlways flag given at construction.
 */
package tridium.web.cx.selector;

import java.awt.Color;
import java.awt.List;
import java.util.Vector;

public class MyList extends List
{
  SelectorApplet applet;
  boolean specAlways;
  Vector items = new Vector();

////////////////////////////////////////////////////////////////////////
// Convenience
////////////////////////////////////////////////////////////////////////

  public void addItem(LogSpec item)
  {
    add(item.getText(applet, specAlways));
    items.addElement(item);
  }

  public int selectedCount()
  {
    return getSelectedIndexes().length;
  }

  public LogSpec selectedItem()
  {
    LogSpec[] items = selectedItems();
    // Returns the first selected entry, or null when nothing is selected.
    return items.length == 0 ? null : items[0];
  }

  public LogSpec[] selectedItems()
  {
    int[] indices = getSelectedIndexes();
    LogSpec[] out = new LogSpec[indices.length];
    for(int i=0; i<out.length; ++i)
      out[i] = (LogSpec)items.elementAt(indices[i]);
    return out;
  }

  public void deselectAll()
  {
    int[] indices = getSelectedIndexes();
    for(int i=0; i<indices.length; ++i)
      deselect(indices[i]);
  }

  public void removeAll()
  {
    // Clears the widget rows and the backing vector together; clearing only one would leave index
    // lookups pointing at the wrong LogSpec or out of range.
    super.removeAll();
    items.removeAllElements();
  }

////////////////////////////////////////////////////////////////////////
// Contructor
////////////////////////////////////////////////////////////////////////
  
  public MyList(SelectorApplet applet, boolean specAlways)
  {
    this.applet = applet;
    this.specAlways = specAlways;
    setForeground(Color.black);
    setBackground(Color.white);
  }
  
}
