/*
 * Mutable holder for one foreground/background pair and a flashing flag, filled by ColorMap.
 * DEFAULT (-1) in both colors means no color is set.
 */
package tridium.web.util;

public class Colors
{
  public boolean isDefault()
  {
    return fg == DEFAULT && bg == DEFAULT;
  }

  public void setToDefault()
  {
    fg       = DEFAULT;
    bg       = DEFAULT;
    flashing = false;
  }

  public String foregroundHexString()
  {
    String s = Integer.toHexString(fg);
    // Left-pads to six hex digits: 0xff gives "ff", which becomes "0000ff". DEFAULT (-1) prints as
    // "ffffffff" and is not padded.
    if (s.length() < 6)
      s = zeros[6 - s.length()] + s;
    return s;
  }

  public String backgroundHexString()
  {
    String s = Integer.toHexString(bg);
    if (s.length() < 6)
      s = zeros[6 - s.length()] + s;
    return s;
  }

  public String toString()
  {
    return "fg=0x" + foregroundHexString() + " " +
           "bg=0x" + backgroundHexString() + " " +
    "flashing=" + flashing;
  }

  public int fg = DEFAULT;
  public int bg = DEFAULT;
  public boolean flashing;

  /** Default "no color" value: -1 */
  public static final int DEFAULT = -1;

  private static final String[] zeros = { "", "0", "00", "000", "0000", "00000" };
}
