/*
 * Builds an AWT editor with three drop-downs for month, week band and weekday, and converts
 * between their selections and a WebWeekNDay. Index 0 of each list is "*", meaning -1. The lexicon
 * supplies the labels and the order in which the lists appear.
 */
package tridium.web.calendar.pub;

import java.awt.Choice;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import tridium.web.pub.Lexicon;

public class WeekNDayEditor extends WebCalendarEntryEditor
  implements ItemListener
{

  /**
   * Month index i becomes month i - 1, so the list matches zero-based months. Week and weekday
   * indexes are used as they are: index 6 is the last-seven-days band and indexes 1 to 7 are
   * weekdays.
   */
  public Object getValue()
  {
    int m = monthChoice.getSelectedIndex();
    if(m == 0)
      m = -1;
    else
      m--;
    int w = weekChoice.getSelectedIndex();
    if(w == 0)
      w = -1;
    int wd = wdChoice.getSelectedIndex();
    if(wd == 0)
      wd = -1;
    return new WebWeekNDay(m, w, wd);
  }

  /**
   * Inverse of getValue: month m selects index m + 1, other values select their own index, and -1
   * selects "*".
   */
  public void setValue(WebCalendarEntry val)
  {
    WebWeekNDay weekNDay = (WebWeekNDay)val;
    if(weekNDay.getMonth() == -1)
      monthChoice.select(0);
    else
      monthChoice.select(weekNDay.getMonth() + 1);
    if(weekNDay.getWeek() == -1)
      weekChoice.select(0);
    else
      weekChoice.select(weekNDay.getWeek());
    if(weekNDay.getDayOfWeek() == -1)
      wdChoice.select(0);
    else
      wdChoice.select(weekNDay.getDayOfWeek());
  }

  public int getMonth()
  {
    int m = monthChoice.getSelectedIndex();
    if(m == 0)
      m = -1;
    else
      m--;
    return m;
  }

  public int getWeek()
  {
    int w = weekChoice.getSelectedIndex();
    if(w == 0)
      w = -1;
    return w;
  }

  public int getDayOfWeek()
  {
    int wd = wdChoice.getSelectedIndex();
    if(wd == 0)
      wd = -1;
    return wd;
  }

  public void itemStateChanged(ItemEvent evt)
  {
  }

  public WeekNDayEditor(WebWeekNDay weekNDay, Lexicon lex)
  {
    monthChoice = new Choice();
    weekChoice = new Choice();
    wdChoice = new Choice();
    monthChoice.add("*");
    for(int i = 0; i < 12; i++)
      monthChoice.add(CalendarUtil.getMonthString(i, true, lex));

    weekChoice.add("*");
    weekChoice.add(lex.get("week1", "1-7"));
    weekChoice.add(lex.get("week2", "8-14"));
    weekChoice.add(lex.get("week3", "15-21"));
    weekChoice.add(lex.get("week4", "22-28"));
    weekChoice.add(lex.get("week5", "29-31"));
    weekChoice.add(lex.getText("last7days"));
    wdChoice.add("*");
    // Weekday labels come from day values 1 to 7, so the list index equals the stored weekday.
    for(int day = 1; day <= 7; day++)
      wdChoice.add(CalendarUtil.getWeekdayString(day, true, lex));

    // Selections are set before the lists are laid out.
    setValue(weekNDay);
    setLayout(new FlowLayout());
    boolean hasM = false;
    boolean hasW = false;
    boolean hasE = false;
    // Each list is placed at the first occurrence of its letter in the pattern; repeated letters
    // and other characters add nothing. With the default "MMM-W-EEE" the order is month, week,
    // weekday.
    String format = lex.get("weekNDay.format", "MMM-W-EEE");
    int sz = format.length();
    for(int i = 0; i < sz; i++)
    {
      char c = format.charAt(i);
      if(c == 'M' && !hasM)
      {
        add(monthChoice);
        hasM = true;
      } else
      if(c == 'W' && !hasW)
      {
        add(weekChoice);
        hasW = true;
      } else
      if(c == 'E' && !hasE)
      {
        add(wdChoice);
        hasE = true;
      }
    }

    // Lists whose letter is missing from the pattern are appended in month, week, weekday order,
    // so "EEE W" gives weekday, week, month.
    if(!hasM)
      add(monthChoice);
    if(!hasW)
      add(weekChoice);
    if(!hasE)
      add(wdChoice);
  }

  public Choice monthChoice;
  public Choice weekChoice;
  public Choice wdChoice;
}
