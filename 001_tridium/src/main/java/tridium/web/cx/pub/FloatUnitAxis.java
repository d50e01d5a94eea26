package tridium.web.cx.pub;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import tridium.web.cx.pub.data.Data;

/**
 * FloatUnitAxis is the UnitAxis implementation for a Group with
 * numeric values.
 * 
 */
class FloatUnitAxis extends UnitAxis
{
  private static final double LOG10E = 0.4342944819018;

  void computeLabels()
  {
    double min = group.min;
    double max = group.max;
    double range = max - min;

    // check to see if data in group has valid min/max
    if (min == Float.MAX_VALUE || max == -Float.MAX_VALUE)
    {
      tickIncr = 1;
      base = min;
      labels = new String[] { "Error" };
      return;
    }
    
    // handle special case where min and max are the same
    if (range == 0.0)
    {
      // A flat range is widened to one unit on each side of the value, giving three labels.
      base = min - 1.0;
      tickIncr = 1.0;
      labels = new String[] { base+"", min+"", (min+1.0)+"" };
      return;
    }
    
    // compute a reasonable starting point and tick increment;
    // we start with an increment that is an order of magnitude less
    // than the entire range
    double y = (float)(Math.log(range) * LOG10E);
    // The step is one decade below the rounded log10 of the range; for example, a range of 250
    // gives y of about 2.4, so the step is 10.
    tickIncr = Math.pow(10.0, Math.round(y)-1L);
    
    // find a zone that is less than min
    if (min >= 0.0)
    {
      // The base is the largest multiple of the step that is still at most min.
      base = 0;
      while(base < min - tickIncr) base += tickIncr;
    }
    else
    {
      base = 0;
      while(base > min) base -= tickIncr;
    }
    
    // compute a reasonable format string
    String format = "#,##0.#";
    // Each decade below 1 in y adds one fractional digit, so small ranges keep meaningful
    // decimals.
    for(int i=0; i>y; --i) format += '#';
    NumberFormat df = new DecimalFormat(format);
    
    // compute number of labels required
    labels = new String[(int)(range / tickIncr) + 2];
    for(int i=0; i<labels.length; ++i)
      labels[i] = df.format(base+i*tickIncr);
  }
  
  void computeTicks(int y1, int y2)
  { 
    ticks = new int[labels.length];
    tickPixels = (y2-y1) / ticks.length;
    for(int i=0; i<ticks.length; ++i)
    {
      ticks[i] = y2 - i*tickPixels;
    }
  }
  
  public int valueToPixel(int y, float value) 
  { 
    if (ticks == null) return 0;
    // The result is measured up from the base pixel y, at tickPixels per step.
    return y - (int)((value - base) / tickIncr * tickPixels);
  }
  
  public float pixelToValue(int y, int pixel)
  {
    return (float)(base + (y-pixel)*(tickIncr/tickPixels));
  }
  
  String pixelToValueString(int y, int pixel)
  {
    String u = group.units;
    if (u==null || u.equals("no_units")) u = "";    
    return pixelToValue(y, pixel) + " " + u;
  }
  
  public FloatUnitAxis(Chart chart, Data.Group group)
  {
    super(chart, group);
  }
  
  double base;
  double tickIncr;
}
