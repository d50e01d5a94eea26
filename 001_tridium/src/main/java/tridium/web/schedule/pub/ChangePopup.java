/*
 * Shows a popup menu with three choices for what kind of date specification an event should be
 * changed to: a single date, a date range, or a week-and-day rule. The item labels are looked up
 * in the Lexicon given to the constructor. Choosing an item calls the matching change method on
 * the EventDataPanel that was also passed in.
 */
package tridium.web.schedule.pub;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import tridium.web.pub.Lexicon;

public class ChangePopup extends PopupMenu implements ActionListener {

    /////////////////////////////////////////////////////////
    // ActionListener
    /////////////////////////////////////////////////////////
    public void actionPerformed(ActionEvent e) {
        // Menu items are matched by reference against the three stored items. An action from any
        // other source does nothing.
        Object source = e.getSource();
        if (source == itDate) {
            dataPanel.changeDate();
        } else if (source == itDateRange) {
            dataPanel.changeDateRange();
        } else if (source == itWeekNDay) {
            dataPanel.changeWeekNDay();
        }
    }

    /////////////////////////////////////////////////////////
    // ctor
    /////////////////////////////////////////////////////////
    public ChangePopup(EventDataPanel dp, Lexicon l) {
        dataPanel = dp;
        itDate = new MenuItem(l.getText("toDate") + "...");
        itDateRange = new MenuItem(l.getText("toDateRange") + "...");
        itWeekNDay = new MenuItem(l.getText("toWeekAndDay") + "...");

        add(itDate);
        add(itDateRange);
        add(itWeekNDay);

        // The popup registers itself as the listener on each item, so all three selections arrive
        // in actionPerformed above.
        itDate.addActionListener(this);
        itDateRange.addActionListener(this);
        itWeekNDay.addActionListener(this);
    }

    /////////////////////////////////////////////////////////
    // Fields
    /////////////////////////////////////////////////////////
    private EventDataPanel dataPanel;
    private MenuItem itDate;
    private MenuItem itDateRange;
    private MenuItem itWeekNDay;
}
