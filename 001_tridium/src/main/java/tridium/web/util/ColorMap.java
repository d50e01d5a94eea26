/*
 * Keeps a foreground and background color for each of five status conditions and hands the right
 * pair to callers. The defaults below can be replaced once, when the class is first loaded, from a
 * properties file of hex values. getStatusColors then resets a caller-supplied Colors and copies
 * in the pair for the first matching condition. The checks run in a fixed priority: down, fault,
 * alarm, overridden, out of service.
 */
package tridium.web.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.nre.Nre;

/**
 * Default mapping from Niagara status flags to color values
 * for HTML display.
 */
public class ColorMap
{
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static int statusColorAlarmFg          = 0xffffff;
  /**
   * Colors are RRGGBB values written as six hex digits, the same form Colors prints them in.
   */
  public static int statusColorAlarmBg          = 0xff0000;
  public static int statusColorFaultFg          = 0x0;
  public static int statusColorFaultBg          = 0xffc800;
  public static int statusColorDownFg           = 0x0;
  public static int statusColorDownBg           = 0xffff00;
  public static int statusColorOverriddenFg     = 0x0;
  public static int statusColorOverriddenBg     = 0xff00ff;
  public static int statusColorOutOfServiceFg   = 0x0;
  public static int statusColorOutOfServiceBg   = 0x00ffff;

////////////////////////////////////////////////////////////////
// Loading
////////////////////////////////////////////////////////////////

  /**
   * To change, create a properties file:
   * <pre>
   * &lt;home&gt;/nre/lib/statusColors.properties
   * </pre>
   * Keys are as follows:
   *   alarm.fg, alarm.bg,
   *   fault.fg, fault.bg,
   *   down.fg, down.bg,
   *   overridden.fg, overridden.bg,
   *   outOfService.fg, outOfService.bg
   */
  static
  {
    // Any failure, including a missing properties file, is printed and swallowed, so every field
    // keeps its compiled-in default.
    try
    {
      String sep = java.io.File.separator;
      // The path is built by plain concatenation, so it relies on home() already ending in a
      // separator.
      File f = new File(Nre.platform().home() +
                        "nre" + sep + "lib" + sep +
                        "statusColors.properties");
      Properties props = new Properties();
      InputStream in = new FileInputStream(f);
      props.load(in);
      in.close();

      // Each key falls back to the field's current value, so a file may override any subset of the
      // ten keys.
      statusColorAlarmFg = load(props, "alarm.fg", statusColorAlarmFg);
      statusColorAlarmBg = load(props, "alarm.bg", statusColorAlarmBg);

      statusColorFaultFg = load(props, "fault.fg", statusColorFaultFg);
      statusColorFaultBg = load(props, "fault.bg", statusColorFaultBg);

      statusColorDownFg = load(props, "down.fg", statusColorDownFg);
      statusColorDownBg = load(props, "down.bg", statusColorDownBg);

      statusColorOverriddenFg = load(props, "overridden.fg", statusColorOverriddenFg);
      statusColorOverriddenBg = load(props, "overridden.bg", statusColorOverriddenBg);

      statusColorOutOfServiceFg = load(props, "outOfService.fg", statusColorOutOfServiceFg);
      statusColorOutOfServiceBg = load(props, "outOfService.bg", statusColorOutOfServiceBg);
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
  }

////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////

  public static void getStatusColors(DsStatusFlags status, Colors c)
  {
    // Resetting first means a status that matches no condition leaves both colors at DEFAULT (-1).
    // It also clears any flashing flag left from an earlier call.
    c.setToDefault();

    // Order sets priority: a status that is both down and in alarm gets the down colors and does
    // not flash.
    if (status.isDown())
    {
      c.fg = statusColorDownFg;
      c.bg = statusColorDownBg;
      return;
    }

    if (status.isFault())
    {
      c.fg = statusColorFaultFg;
      c.bg = statusColorFaultBg;
      return;
    }

    if (status.isInAlarm())
    {
      c.fg = statusColorAlarmFg;
      c.bg = statusColorAlarmBg;
      // Only an unacknowledged alarm flashes; an acknowledged one keeps the alarm colors steady.
      c.flashing = status.isUnackedAlarm();
      return;
    }

    if (status.isOverridden())
    {
      c.fg = statusColorOverriddenFg;
      c.bg = statusColorOverriddenBg;
      return;
    }

    if (status.isOutOfService())
    {
      c.fg = statusColorOutOfServiceFg;
      c.bg = statusColorOutOfServiceBg;
      return;
    }
  }

  /**
   * Parses bare hex digits, so "ffc800" gives 0xffc800, but "0xffc800" or "#ffc800" fails. A
   * failure prints an error and returns defValue. A missing key returns defValue without a
   * message.
   */
  static int load(Properties props, String key, int defValue)
  {
    String str = props.getProperty(key, null);
    try { if (str != null) return Integer.parseInt(str, 16); }
    catch (Exception e)
    {
      System.out.println("ERROR: statusColors.properties: " + key + "=" + str);
    }
    return defValue;
  }

}
