/*
 * Fills a text pattern with arguments. The constructor splits the pattern once into literal
 * strings and FormatItem placeholders kept in parts, and getString walks that list on every call.
 * For each placeholder, the item's first word picks the argument by index, the second names a
 * time, date or number type, and the third a style. getFormat turns these into a locale-sensitive
 * Format, and the argument's toString is used when none fits. Formats are built per call from the
 * current locale, so setLocale takes effect on the next getString.
 */
package tridium.util;

import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

public class ArgumentStringFormat
{
  /**
   * Literals are copied as they are and each placeholder becomes its formatted argument. A null
   * array, an index past the end or a null value each yield ???.
   */
  public String getString(Object[] args)
  {
    String strBuffer = "";

    Enumeration e = parts.elements();
    while (e.hasMoreElements())
    {
       Object part = e.nextElement();
       if (part instanceof String)
       {
         strBuffer += (String)part;
       }
       else
       {
         strBuffer += doFormat((FormatItem)part, args);
       }
    }
    return strBuffer;
  }

  public Locale getLocale()
  {
    return locale;
  }

  public void setLocale(Locale locale)
  {
    // A null locale falls back to the JVM default instead of being stored.
    if (locale != null)
    {
      this.locale = locale;
    }
    else
    {
      this.locale = Locale.getDefault();
    }
  }

  /**
   * Text inside braces becomes a FormatItem and text outside becomes a literal, with no escaping,
   * and an unclosed brace runs to the end of the pattern. For "Hi {0}!" parts become "Hi ", the
   * item for 0, and "!".
   */
  protected void parsePattern(String pattern)
  {
    String curPart = "";

    FormatItem cur = null;

    int pos = 0;
    while (pos < pattern.length())
    {
      int open = pattern.indexOf('{', pos);
      if (open < 0)
      {
        parts.addElement(pattern.substring(pos));
        break;
      }
      if (open > pos)
      {
        curPart = pattern.substring(pos, open);
        parts.addElement(curPart);
      }

      int close = pattern.indexOf('}', open + 1);
      if (close < 0)
      {
        close = pattern.length();
      }
      curPart = pattern.substring(open + 1, close);
      parts.addElement(new FormatItem(curPart));
      pos = close + 1;
    }
  }

  protected String doFormat(FormatItem item, Object[] args)
  {
    String ret = null;
    Format format = null;
    Object cur = null;

    if (args != null)
    {
      // The first word must be a decimal number, or parseInt throws out of getString.
      int index = Integer.parseInt(item.args[0]);
      if (index < args.length)
      {
        cur = args[index];
      }

      if (cur != null)
      {
        format = getFormat(item, cur);
        return format == null ? cur.toString() : format.format(cur);
      }
    }

    return "???";
  }

  protected Format getFormat(FormatItem item, Object obj)
  {
    // An entry in the formats array at the item's index takes precedence over the type and style
    // words.
    if (formats != null)
    {
      if (formats[item.index] != null)
      {
        return formats[item.index];
      }
    }

    if (item.argCount < 2)
    {
      return null;
    }

    String formatType = item.args[1];
    if (formatType == null)
    {
      return null;
    }

    if (formatType.equals("time"))
    {
      return getTimeFormat(item, obj);
    }
    else if (formatType.equals("date"))
    {
      return getDateFormat(item, obj);
    }
    else if (formatType.equals("number"))
    {
      return getNumberFormat(item, obj);
    }
    else
    {
      return null;
    }
  }

  /**
   * The style defaults to full. An unknown style or a non-Date argument returns null, so doFormat
   * falls back to toString.
   */
  protected Format getTimeFormat(FormatItem item, Object obj)
  {
    if (! (obj instanceof Date))
    {
      return null;
    }

    String style = "full";
    if (item.argCount > 2)
    {
      style = item.args[2];
    }

    int dateStyle = -1;

    if (style.equals("short"))
    {
      dateStyle = DateFormat.SHORT;
    }
    else if (style.equals("medium"))
    {
      dateStyle = DateFormat.MEDIUM;
    }
    else if (style.equals("long"))
    {
      dateStyle = DateFormat.LONG;
    }
    else if (style.equals("full"))
    {
      dateStyle = DateFormat.FULL;
    }
    else
    {
      return null;
    }

    return DateFormat.getTimeInstance(dateStyle, locale);
  }

  /**
   * Same style rules as getTimeFormat, but builds a date-only formatter.
   */
  protected Format getDateFormat(FormatItem item, Object obj)
  {
    if (! (obj instanceof Date))
    {
      return null;
    }

    String style = "full";
    if (item.argCount > 2)
    {
      style = item.args[2];
    }

    int dateStyle = -1;

    if (style.equals("short"))
    {
      dateStyle = DateFormat.SHORT;
    }
    else if (style.equals("medium"))
    {
      dateStyle = DateFormat.MEDIUM;
    }
    else if (style.equals("long"))
    {
      dateStyle = DateFormat.LONG;
    }
    else if (style.equals("full"))
    {
      dateStyle = DateFormat.FULL;
    }
    else
    {
      return null;
    }

    return DateFormat.getDateInstance(dateStyle, locale);
  }

  protected Format getNumberFormat(FormatItem item, Object num)
  {
    if (! (num instanceof Number))
    {
      return null;
    }

    // Without a style word the number shows no fraction digits, so 3.7 prints as 4.
    String style = "integer";
    if (item.argCount > 2)
    {
      style = item.args[2];
    }

    if (style.equals("currency"))
    {
      return NumberFormat.getCurrencyInstance(locale);
    }
    else if (style.equals("percent"))
    {
      return NumberFormat.getPercentInstance(locale);
    }
    else if (style.equals("integer"))
    {
      NumberFormat fmt = NumberFormat.getNumberInstance(locale);
      fmt.setMaximumFractionDigits(0);
      return fmt;
    }
    else if (style.startsWith("float"))
    {
      int precision = -1;
      NumberFormat fmt = NumberFormat.getNumberInstance(locale);

      precision = getPrecision(style);
      if (precision > 0)
      {
        fmt.setMaximumFractionDigits(precision);
        fmt.setMinimumFractionDigits(precision);
      }
      return fmt;
    }
    else
    {
      return null;
    }
  }

  /**
   * Reads the integer after the first colon, and returns -1 when there is no colon or the rest is
   * not a number.
   */
  protected int getPrecision(String fmtString)
  {
    String prec = null;
    int pos = -1;
    int ret = -1;

    pos = fmtString.indexOf(":");
    if (pos > -1)
    {
      prec = fmtString.substring(pos + 1);
      try
      {
        ret = Integer.parseInt(prec);
      }
      catch (Exception e)
      {
        ret = -1;
      }
    }

    return ret;
  }

  public ArgumentStringFormat(String pattern)
  {
    this.pattern = pattern;
    parsePattern(pattern);
  }

  /**
   * Literal Strings and FormatItems in pattern order, built once by parsePattern.
   */
  Vector parts = new Vector(10);
  Format[] formats;
  String pattern;
  protected Locale locale = Locale.getDefault();
}
