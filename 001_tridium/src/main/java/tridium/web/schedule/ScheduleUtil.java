/*
 * Maps calendar numbers to display text, taking the names from the lexicon. Weekdays count 1 to 7
 * from Sunday, and WeekdayElement adds one to its stored day before calling. Months count 0 to 11
 * from January. Out-of-range weekday and month numbers return ***, and unknown week numbers return
 * ???, so a bad value shows up in the output instead of throwing.
 */
package tridium.web.schedule;

import tridium.web.util.Lexicon;

public class ScheduleUtil
{
  /**
   * shorten picks three-letter keys such as sun, and otherwise full keys such as sunday; dow 2
   * with shorten gives the lexicon's text for mon.
   */
  public static String getWeekdayString(int dow, boolean shorten, Lexicon lexicon)
  {
    // Rejects values outside 1 to 7 before any lookup, so the 0xff wildcard also gives ***.
    if (dow < 1 || dow > 7)
    {
      return "***";
    }

    if (shorten)
    {
      if (dow == 1)
      {
        return lexicon.getText("sun");
      }
      else if (dow == 2)
      {
        return lexicon.getText("mon");
      }
      else if (dow == 3)
      {
        return lexicon.getText("tue");
      }
      else if (dow == 4)
      {
        return lexicon.getText("wed");
      }
      else if (dow == 5)
      {
        return lexicon.getText("thu");
      }
      else if (dow == 6)
      {
        return lexicon.getText("fri");
      }
      else if (dow == 7)
      {
        return lexicon.getText("sat");
      }

      return "***";
    }

    if (dow == 1)
    {
      return lexicon.getText("sunday");
    }
    else if (dow == 2)
    {
      return lexicon.getText("monday");
    }
    else if (dow == 3)
    {
      return lexicon.getText("tuesday");
    }
    else if (dow == 4)
    {
      return lexicon.getText("wednesday");
    }
    else if (dow == 5)
    {
      return lexicon.getText("thursday");
    }
    else if (dow == 6)
    {
      return lexicon.getText("friday");
    }
    else if (dow == 7)
    {
      return lexicon.getText("saturday");
    }

    return "***";
  }

  public static String getMonthString(int moy, boolean shorten, Lexicon lexicon)
  {
    // Months are zero-based here, so 0 is January and 11 is December; 0xff or any other value
    // gives ***.
    if (moy < 0 || moy > 11)
    {
      return "***";
    }

    if (shorten)
    {
      switch (moy)
      {
          case 0:
            return lexicon.getText("jan");

          case 1:
            return lexicon.getText("feb");

          case 2:
            return lexicon.getText("mar");

          case 3:
            return lexicon.getText("apr");

          case 4:
            return lexicon.getText("may");

          case 5:
            return lexicon.getText("jun");

          case 6:
            return lexicon.getText("jul");

          case 7:
            return lexicon.getText("aug");

          case 8:
            return lexicon.getText("sep");

          case 9:
            return lexicon.getText("oct");

          case 10:
            return lexicon.getText("nov");

          case 11:
            return lexicon.getText("dec");

          default:
            return "***";
      }

    }

    switch (moy)
    {
        case 0:
          return lexicon.getText("january");

        case 1:
          return lexicon.getText("february");

        case 2:
          return lexicon.getText("march");

        case 3:

          return lexicon.getText("april");

        case 4:
          // May uses the same key in the short and full forms.
          return lexicon.getText("may");

        case 5:
          return lexicon.getText("june");

        case 6:
          return lexicon.getText("july");

        case 7:
          return lexicon.getText("august");

        case 8:
          return lexicon.getText("september");

        case 9:
          return lexicon.getText("october");

        case 10:
          return lexicon.getText("november");

        case 11:
          return lexicon.getText("december");

        default:
          return "***";
    }
  }

  /**
   * Values 1 to 5 name a range of days in the month and 6 the last seven days, each looked up with
   * a default text; for example, 3 looks up week3 with 15-21. 0xff prints a single *.
   */
  public static String getWeekString(int w, Lexicon lexicon)
  {
    switch (w)
    {
        case 1:
          return lexicon.get("week1", "1-7");

        case 2:
          return lexicon.get("week2", "8-14");

        case 3:
          return lexicon.get("week3", "15-21");

        case 4:
          return lexicon.get("week4", "22-28");

        case 5:
          return lexicon.get("week5", "29-31");

        case 6:
          return lexicon.get("last7days", "last 7 days");

        case 0xff:
          return "*";

        default:
          return "???";
    }

  }

}
