/*
 * Shows calendar entries as rows of a multi-select AWT List inside a panel, and keeps a parallel
 * Vector of the entry objects so that display row i and Vector element i are always the same
 * entry. setEntries refills both in step, and getSelections maps the selected row indexes back to
 * entries. Selection changes from the AWT list are re-fired, with this panel as their source, to
 * one stored listener. An enclosing InputDialog uses that to re-check isOk.
 */
package tridium.web.calendar.pub;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.ItemSelectable;
import java.awt.List;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Vector;

import tridium.web.pub.Lexicon;

public class EntryList
  extends InputSource 
  implements ItemListener, ItemSelectable
{

///////////////////////////////////////////////////////////////////////////
// Layout
///////////////////////////////////////////////////////////////////////////

  public Dimension getPreferredSize() 
  {
    Dimension d = super.getPreferredSize();
    // Widens the layout's preferred width by 80 pixels and leaves the height as it is.
    return new Dimension( d.width + 80, d.height);
  }

///////////////////////////////////////////////////////////////////////////
// Business Logic
///////////////////////////////////////////////////////////////////////////

/**
 * Set the complete list of entrys in this EntryList.
 */
  public void setEntries( Enumeration e )
  {
    // The Vector only exists after the first setEntries call, so select and getItemCount need
    // setEntries to be called first.
    if ( list == null ) 
      list = new Vector(4);


    // remove all the old ones
    list.removeAllElements();
    // Both the Vector and the display are cleared so their indexes stay aligned for getSelections.
    listDisplay.removeAll();
    
    WebCalendarEntry last = null;
    WebCalendarEntry cur = null;
    while( e.hasMoreElements() ) 
    {
      cur = (WebCalendarEntry) e.nextElement();

      list.addElement(cur);
      // The row text comes from EntryFormat with the lexicon. It is appended in the same order as
      // the Vector.
      listDisplay.add( EntryFormat.format( cur, lex ) );
    }
  }

/**
 * Highlight the indicated entry
 */
  public void select( int index )
  {
    // Out-of-range indexes are ignored. For example, select(0) on an empty list does nothing.
    if ((index >= 0) && (index < list.size()))
      listDisplay.select(index);
  }

/**
 * Return the number of selections available
 */
  public int getItemCount()
  {
    return list.size();
  }

/**
 * Return the selected entries, or null if nothing is selected
 */
  public WebCalendarEntry[] getSelections()
  {
    int[] selections = listDisplay.getSelectedIndexes();

    // No selection gives null, not an empty array. InputDialog then stores null as its result,
    // which a caller cannot tell apart from Cancel.
    if (selections.length == 0)
      return null;

    WebCalendarEntry[] e = new WebCalendarEntry[selections.length];
    for (int i = 0; i < e.length; i++)
    {
      // If rows 0 and 2 are selected, the result holds the Vector entries at positions 0 and 2, in
      // that order.
      e[i] = (WebCalendarEntry) list.elementAt(selections[i]);
    }
    return e;
  }

/**
 * Return the selected entries
 */
  public Object getValue()
  {
    return getSelections();
  }

/**
 * Returns whether or not this input dialog field is ready to be
 * enabled.
 */
  public boolean isOk()
  {
    int[] indexes = listDisplay.getSelectedIndexes();
    // Ready only when at least one row is selected.
    return (indexes != null) && (indexes.length>0);
  }

/**
 * Handle the ItemListener event
 */
  public void itemStateChanged(ItemEvent e)
  {
    // Passes on the item and state change, but the new event's source is this panel rather than
    // the inner AWT list.
    fireItemEvent(e.getItem(), e.getStateChange());
  }

/**
 * Only handle one listener
 */
  public void setItemListener(ItemListener lis) 
  {
    // Any earlier listener is replaced, so only one receives events.
    itemListener = lis;
  }

  public void addItemListener(ItemListener lis)
  {
    setItemListener(lis);
  }

  public void removeItemListener(ItemListener lis)
  {
  }

/**
 * return the selected objects
 */
  public Object[] getSelectedObjects()
  {
    // Returns the selected row labels from the AWT list, not the WebCalendarEntry objects that
    // getSelections returns.
    return listDisplay.getSelectedObjects();
  }


  private final void fireItemEvent(Object item, int stateChange)
  {
    if (itemListener == null)
      return;

    ItemEvent e = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED,
				item, stateChange);
    itemListener.itemStateChanged(e);
  }

/////////////////////////////////////////////////////////////////////////
// State Data
/////////////////////////////////////////////////////////////////////////

  private Vector list;
  private List listDisplay;
  private ActionListener actionListener;
  private ItemListener itemListener;
  private Lexicon lex;

/////////////////////////////////////////////////////////////////////////
// Constructor
/////////////////////////////////////////////////////////////////////////

  public EntryList(Lexicon lex) 
  {
    this.lex = lex;
    // Five visible rows, with multiple selection enabled.
    listDisplay = new List(5,true);
    setLayout(new BorderLayout());
    add(listDisplay, BorderLayout.CENTER);

    // Without this registration, selection changes would never reach itemStateChanged or the
    // dialog.
    listDisplay.addItemListener(this);
  }
}
