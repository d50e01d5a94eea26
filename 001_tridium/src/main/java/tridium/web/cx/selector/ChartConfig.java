package tridium.web.cx.selector;

import java.io.Serializable;

/**
 * Settings for one chart: title, start and end text, and the logs to plot. Only the non-transient
 * fields carry over when the object is serialized.
 */
public class ChartConfig implements Serializable
{

  public String  title;
  public String  start;
  public String  end;
  public LogSpec logs[];
  
  // this is transient information for the cache
  public transient long expiration;
  public transient Integer id;
}
