/*
 * Edits one WebDate with a month Choice, a day Choice and a year text field. Any of the three can
 * hold the wildcard -1, shown as "*". The day list is resized to fit the month and year whenever
 * the month changes or Enter is pressed in the year field. The widgets are laid out in the order
 * of the lexicon's date.format pattern.
 */
package tridium.web.calendar.pub;

import java.awt.Choice;
import java.awt.FlowLayout;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import tridium.web.pub.Lexicon;

public class DateEditor
  extends WebCalendarEntryEditor
  implements ActionListener, ItemListener
{

  public Object getValue()
  {
    int month = monthChoice.getSelectedIndex();
    // Index 0 is the "*" item, so index 0 gives -1 and index k gives the zero-based month k-1.
    month = (month == 0) ? -1 : month - 1;
    int day = dayChoice.getSelectedIndex();
    // Day items are "*" followed by "1"…"31", so an index other than 0 equals the day itself.
    day = (day == 0) ? -1 : day;
    String y = yearField.getText().trim();
    int year = -1;
    // Text that is not a number, including "*", leaves the year as the -1 wildcard.
    try { year = Integer.parseInt(y); } catch (NumberFormatException ex) {}
    return new WebDate(year, month, day);
  }

  public void setValue(WebCalendarEntry entry)
  {
    WebDate date = (WebDate)entry;

    // Reverses getValue's mapping: -1 selects "*", and month m selects index m+1.
    if (date.getMonth() == -1)
      monthChoice.select(0);
    else
      monthChoice.select(date.getMonth() + 1);

    if (date.getDayOfMonth() == -1)
      dayChoice.select(0);
    else
      dayChoice.select(date.getDayOfMonth());

    if (date.getYear() == -1)
      yearField.setText("*");
    else
      yearField.setText(Integer.toString(date.getYear()));
  }

  /**
   * Grows or shrinks the list to days+1 items ("*" plus one item per day). A wildcard month keeps
   * all 31. February with an unreadable year (-1) is not a leap year and so gets 28.
   */
  private final void setDays(Choice dayChoice, int month, int year)
  {
    int days = 31;
    if (month != -1) days = CalendarUtil.getDaysInMonth(month, year);
    int cc = dayChoice.getItemCount();
    // Adds "*" to an empty list first, so index 0 is always the wildcard.
    if (cc == 0) 
      {
        dayChoice.add("*");
        cc++;
      }
    // Removes items from the end, so switching to April drops only "31".
    if (cc == days + 1) return;

    if (cc > days + 1)
      {
        for(int i=cc; i>days + 1; i--)
          dayChoice.remove(i-1);
      }
    else
      {
        // The item count equals the next day number, so going from 28 days (29 items) to 31 adds
        // "29", "30" and "31".
        for(int i=cc; i<days + 1; i++)
          dayChoice.add(Integer.toString(i));
      }
  }

  // ////////////////////////////////////////////////////////////////////////
  // Helpers
  // ////////////////////////////////////////////////////////////////////////

  public int getYear()
  {
    int year = -1;
    try { year = Integer.parseInt(yearField.getText().trim()); }
    catch (NumberFormatException ex) {}
    return year;
  }

  public int getMonth()
  {
    int month = monthChoice.getSelectedIndex();
    month = (month == 0) ? -1 : month - 1;
    return month;
  }

  // ////////////////////////////////////////////////////////////////////////
  // Listeners
  // ////////////////////////////////////////////////////////////////////////

  public void itemStateChanged(ItemEvent ev)
  {
    if (ev.getSource() == monthChoice)
      {
        int month = getMonth();
        int day = dayChoice.getSelectedIndex();
        setDays(dayChoice, month, getYear());
        // Keeps the day when it still exists, otherwise clamps it: day 31 (index 31) turned to
        // April becomes index 30, day 30.
        dayChoice.select(Math.min(day, dayChoice.getItemCount()-1));
      }
  }

  public void actionPerformed(ActionEvent ev)
  {
    // Fires on Enter in the year field, so changing the year can bring February 29 in or out.
    if (ev.getSource() == yearField)
      {
        int month = getMonth();
        int day = dayChoice.getSelectedIndex();
        setDays(dayChoice, month, getYear());
        dayChoice.select(Math.min(day, dayChoice.getItemCount()-1));
      }
  }

  // ////////////////////////////////////////////////////////////////////////
  // Constructor
  // ////////////////////////////////////////////////////////////////////////

  public DateEditor(WebDate date, Lexicon lex)
  {
    // monthChoice is created by its field initializer, which runs before this body; the other two
    // widgets are created here.
    monthChoice.add("*");
    for (int i=0; i<12; i++)
      monthChoice.add(CalendarUtil.getMonthString(i, true, lex));

    dayChoice = new Choice();
    // The day list is sized from the starting date before setValue selects a day in it.
    setDays(dayChoice, date.getMonth(), date.getYear());

    yearField = new TextField(3);

    setLayout(new FlowLayout(FlowLayout.LEFT));
    boolean m = false;
    boolean d = false;
    boolean y = false;
    // Adds each widget at the first d, M or y in the pattern, so "dd-MMM-yyyy" gives day, month,
    // year. Repeated letters and other characters are ignored.
    String fmt = lex.get("date.format", "dd-MMM-yyyy");
    int n = fmt.length();
    for(int i=0; i<n; i++)
      {
        char c = fmt.charAt(i);
        if (c == 'd' && !d)
          {
            add(dayChoice);
            d = true;
          }
        else if (c == 'M' && !m)
          {
            add(monthChoice);
            m = true;
          }
        else if (c == 'y' && !y)
          {
            add(yearField);
            y = true;
          }
      }
    // Any widget the pattern leaves out is still added at the end, so all three always appear.
    if (!m) add(monthChoice);
    if (!d) add(dayChoice);
    if (!y) add(yearField);

    // The initial value is set before the listeners are attached.
    setValue(date);

    monthChoice.addItemListener(this);
    yearField.addActionListener(this);
  }

  // ////////////////////////////////////////////////////////////////////////
  // Attributes
  // ////////////////////////////////////////////////////////////////////////

  public Choice   monthChoice = new Choice();
  public Choice   dayChoice;
  public TextField yearField;

}
