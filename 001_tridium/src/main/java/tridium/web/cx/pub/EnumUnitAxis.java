/*
 * Places one tick per group tag, spaced evenly up from y2. Values are tag indexes that map
 * straight to their tick, and a pixel within 5 of a tick reads back as that tag.
 */
package tridium.web.cx.pub;

import tridium.web.cx.pub.data.Data;

/**
 * EnumUnitAxis is the UnitAxis implementation for a Group whose
 * values are labeled by its tags.
 * 
 */
class EnumUnitAxis
  extends UnitAxis
{ 
  void computeTicks(int y1, int y2)
  { 
    // The ticks span three quarters of the height. For y1=0, y2=100 and 3 labels, tickPixels=37
    // and the ticks fall at 100, 63 and 26.
    tickPixels = ((y2-y1)*3/4) / (labels.length-1);
    ticks = new int[labels.length];
    for(int i=0; i<ticks.length; ++i)
    {
      ticks[i] = y2 - tickPixels*i;
    }
  }
  
  public int valueToPixel(int y, int value) 
  { 
    if (ticks == null) return 0;
    return ticks[value];
  }
  
  String pixelToValueString(int y, int pixel)
  {
    for(int i=0; i<ticks.length; ++i)
    {
      int d = Math.abs(ticks[i] - pixel);
      if (d < 5) return labels[i];
    }
    return "-";
  }
  
  public EnumUnitAxis(Chart chart, Data.Group group)
  {
    super(chart, group);
    this.labels = group.tags;
  }
}
