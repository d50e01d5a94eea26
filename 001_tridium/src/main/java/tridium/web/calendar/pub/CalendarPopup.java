/*
 * Context menu for calendar editing. It has a "new" submenu for the three entry kinds (date, date
 * range, week and day) and delete and list commands. Each item forwards to the InputHandler given
 * at construction, and setEditable switches the editing items on or off.
 */
package tridium.web.calendar.pub;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import tridium.web.pub.Lexicon;

public class CalendarPopup
  extends PopupMenu
  implements ActionListener
{

  private InputHandler        handler;
  private Menu                newMenu;
  private MenuItem            dateItem;
  private MenuItem            dateRangeItem;
  private MenuItem            weekNDayItem;
  private MenuItem            deleteItem;
  private MenuItem            listItem;

  /**
   * Only the creating and deleting items are switched, so list stays usable on a read-only
   * calendar.
   */
  public void setEditable(boolean editable)
  {
    newMenu.setEnabled(editable);
    deleteItem.setEnabled(editable);
  }
  public void actionPerformed(ActionEvent ev)
  {
    Object src = ev.getSource();
    
    // Stays null for delete, list or an unknown source, since only the add methods return a
    // message.
    String statusMsg = null;

    if (src == dateItem)
      statusMsg = handler.addDate();
    else if (src == dateRangeItem)
      statusMsg = handler.addDateRange();
    else if (src == weekNDayItem)
      statusMsg = handler.addWeekNDay();
    else if (src == deleteItem)
      handler.delete();
    else if (src == listItem)
      handler.list();

    // Called for every item, so delete and list pass null.
    handler.showStatus(statusMsg);
  }

  public CalendarPopup(InputHandler handler, Lexicon lex)
  {
    this.handler = handler;

    newMenu = new Menu(lex.getText("new"));

    dateItem = new MenuItem(lex.getText("date"));
    dateRangeItem = new MenuItem(lex.getText("dateRange"));
    weekNDayItem = new MenuItem(lex.getText("weekAndDay"));

    newMenu.add(dateItem);
    newMenu.add(dateRangeItem);
    newMenu.add(weekNDayItem);

    // The trailing "..." marks the two items that lead on to further input.
    deleteItem = new MenuItem(lex.getText("delete") + "...");
    listItem = new MenuItem(lex.getText("list") + "...");

    add(newMenu);
    add(deleteItem);
    add(listItem);

    dateItem.addActionListener(this);
    dateRangeItem.addActionListener(this);
    weekNDayItem.addActionListener(this);
    deleteItem.addActionListener(this);
    listItem.addActionListener(this);
  }

}
