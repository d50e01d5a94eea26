/*
 * Holds one log or archive entry received from the server: its identifier, its description,
 * whether it can be charted, and the labels used when charting it. getText chooses what a list row
 * shows for the entry from the applet's current radio-button state, optionally adding a Log or
 * Archive suffix. The transient isSelected flag records whether the user has moved the entry into
 * the selection.
 */
package tridium.web.cx.selector;

import java.io.Serializable;

public class LogSpec implements Serializable
{

  public String  swid;
  public String  description;
  public boolean isChartable;

  public boolean isArchive;
  public String legendLabel;
  public String axisLabel;

  // these marks selected state set by user
  public transient boolean isSelected;
  transient public boolean swidString = true;

//////////////////////////////////////////////////////////
// method helpers
//////////////////////////////////////////////////////////

  public String getText(SelectorApplet applet, boolean specAlways)
  {
    // In the logs-and-archives mode the suffix is added whatever specAlways says, so a log and an
    // archive that share a swid show different text.
    if (applet.logAndArchive.getState())
    {
      return this.swid + spec();
    }
    else if (applet.listBySwid())
    {
      String x = this.swid;
      if (specAlways) x = x + spec();
      return x;
    }
    else
    {
      String x = this.description;
      if (specAlways) x = x + spec();
      return x;
    }
  }

  private final String spec()
  {
    return isArchive ? " (Archive)" : " (Log)";
  }

////////////////////////////////////////////////////////////////
// Contructor
////////////////////////////////////////////////////////////////

  public LogSpec(String swid, String description,
                 boolean isChartable,
                 boolean isArchive)
  {
    this.swid         = swid;
    this.description  = description;
    this.isChartable  = isChartable;
    this.isArchive    = isArchive;
  }

  
}
