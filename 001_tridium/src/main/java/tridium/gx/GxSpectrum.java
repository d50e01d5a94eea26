/*
 * Shows the bound float as text over a background color, blended from low, mid and high colors
 * around a mid point, with the text in a contrasting color. The mid point comes from a second
 * bound input that defaults to 50. Values more than valueDelta (25 by default) away from the mid
 * point take the low or high color outright. A color, mid-point, delta or display-text change
 * refreshes only the text and colors, while a font change rebuilds all data.
 */
package tridium.gx;

import tridium.foundation.DataSpecies;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsColor;
import tridium.foundation.dataspecies.DsDimension;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsFloatFlexBinding;
import tridium.foundation.dataspecies.DsFloatSource;
import tridium.foundation.dataspecies.DsFont;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeInfo;
import tridium.gx.data.GxTisData;
import tridium.gx.dataspecies.DsGxSpectrumSample;

/**
 * GxSpectrum shows the bound value as a color blended
 * between the low, mid and high colors.
 *
 */
public class GxSpectrum extends GxSingleBinding
{
  /**
   * Indices continue after the parent's: LOW_DELTA_COLOR is 19, and DISPLAY_TEXT, which is
   * LAST_INDEX, is 27.
   */
  public final static int FIRST_INDEX  = GxSingleBinding.LAST_INDEX+1;
  public final static int LOW_DELTA_COLOR  = FIRST_INDEX+0;
  public final static int MID_DELTA_COLOR  = FIRST_INDEX+1;
  public final static int HIGH_DELTA_COLOR = FIRST_INDEX+2;
  public final static int SAMPLE = FIRST_INDEX+3;
  public final static int MID_POINT_INPUT = FIRST_INDEX+4;
  public final static int MID_POINT_DEFAULT = FIRST_INDEX+5;
  public final static int VALUE_DELTA = FIRST_INDEX+6;
  public final static int FONT = FIRST_INDEX+7;
  public final static int DISPLAY_TEXT = FIRST_INDEX+8;
  public final static int LAST_INDEX = DISPLAY_TEXT;

//////////////////////////////////////////////////////////////////////////
// Properties
//////////////////////////////////////////////////////////////////////////
  
  protected final static NodeInfo nodeInfo = new NodeInfo(GxSingleBinding.nodeInfo, LAST_INDEX);
   
  static
  { 
    // Adjusts inherited properties. Property 4 defaults to a 100 by 100 dimension, the flashing
    // and status-color switches get flag 513, and BINDING becomes a float binding so that
    // getBoundFloat can read it.
    nodeInfo.property(4).setDefaultValue(new DsDimension(100, 100));
    nodeInfo.property(FLASHING_ENABLED).setFlag(513);
    nodeInfo.property(STATUS_COLOR_ENABLED).setFlag(513);
    nodeInfo.property(BINDING).setType(100).setDefaultValue(new DsFloatFlexBinding());
   
    nodeInfo.add(LOW_DELTA_COLOR,  "lowDeltaColor",  29, 4, 65540, new DsColor(255));
    nodeInfo.add(MID_DELTA_COLOR,  "midDeltaColor",  29, 4, 65540, new DsColor(0x808080));
    nodeInfo.add(HIGH_DELTA_COLOR, "highDeltaColor", 29, 4, 65540, new DsColor(0x00ff0000));
    nodeInfo.add(SAMPLE,           "sample",         97, 4, 10,
                            new tridium.foundation.node.Override() { 
                              // SAMPLE is not stored; each read builds a fresh spectrum sample
                              // from the three current colors.
                              public final DataSpecies get(Node node, int id) {
                                DsColor low  = (DsColor)node.get(LOW_DELTA_COLOR);
                                DsColor mid  = (DsColor)node.get(MID_DELTA_COLOR);
                                DsColor high = (DsColor)node.get(HIGH_DELTA_COLOR);
                                return new DsGxSpectrumSample(low, mid, high);
                              }
                            });
    // The mid point is a second bound input, and its default comes from midPointDefault (50).
    nodeInfo.add(MID_POINT_INPUT,  "midPointInput",  "mid", 100, 8, 81952, new DsFloatFlexBinding(50.0f)).addFacets().setInputDefault(MID_POINT_DEFAULT);
    nodeInfo.add(MID_POINT_DEFAULT, "midPointDefault", 7, 4, 73732, new DsFloat(50.0f));
    // With the default mid point 50 and delta 25, values from 25 to 75 are blended.
    nodeInfo.add(VALUE_DELTA,      "valueDelta",     7,  4, 65540, new DsFloat(25.0f));
    nodeInfo.add(FONT,             "font",           46, 4, 65540, new DsFont());
    nodeInfo.add(DISPLAY_TEXT,     "displayText",    1,  4, 65540, new DsBoolean(true));
  }

  
////////////////////////////////////////////////////////////////
// Data
////////////////////////////////////////////////////////////////
  
  public void syncData()
  {
    // The parent runs first, then the font is copied, then text and colors are refreshed via
    // syncBoundProperty.
    super.syncData();
    
    // The cast holds because the constructor passes a GxTisData.
    GxTisData tisData = (GxTisData)data;   
    tisData.font = getFontString(FONT);
    
    syncBoundProperty();
  }

  protected void syncBoundProperty()
  {
    GxTisData tisData = (GxTisData)data;   
    // Text is blanked when displayText is off. The background is the solved color and the
    // foreground its contrast color.
    tisData.text = getBoolean(DISPLAY_TEXT) ? getBoundText() : "";
   
    DsColor color = solveColor();
    tisData.fg = DsColor.getContrastColor(color).getRgb();
    tisData.bg = color.getRgb();
  }
    
  protected void notifyPropertyChange(NodePropertyChangeEvent event)
  {
    int id = event.getProperty();
    DataSpecies newv = event.getNewValue();   
    GxTisData tisData = (GxTisData)data;   
    switch(id)
    {     
      case LOW_DELTA_COLOR:
      case MID_DELTA_COLOR:
      case HIGH_DELTA_COLOR:
        int handle = getHandle();
        // A change to any of the three colors fires a change for SAMPLE, which is computed from
        // them, then falls through to refresh the text and colors.
        fireEvent(new NodePropertyChangeEvent(handle, handle, SAMPLE, get(SAMPLE)));       
        
      case MID_POINT_INPUT:
      case VALUE_DELTA: 
      case DISPLAY_TEXT:
        // Only the bound part is refreshed and sent as dispatchDataChange(1). A new bound value
        // reaches this same method through the parent's BINDING case.
        syncBoundProperty();
        dispatchDataChange(1);
        break;
      
      case FONT:
        // A font change needs syncData, because only syncData copies the font.
        syncData();
        dispatchDataChange(0);
        break;
        
      default:
        super.notifyPropertyChange(event);
        break;
    }
  }

////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////

  public DsColor solveColor()
  {
    // An unbound, down or non-float binding passes NaN. Every comparison in the static solveColor
    // is then false, the interpolation yields NaN, and the int casts turn every component into 0.
    return solveColor(getBoundFloat(Float.NaN),
                      ((DsFloatSource)get(MID_POINT_INPUT).actualValue()).getFloat(),
                      getFloat(VALUE_DELTA),
                      getColor(LOW_DELTA_COLOR),
                      getColor(MID_DELTA_COLOR),
                      getColor(HIGH_DELTA_COLOR));
  }
  
  public static DsColor solveColor(float v, float mid, float delta,
                                   DsColor low, DsColor midColor, DsColor high)
  {    
    // Piecewise linear: below mid it runs from low at mid-delta to midColor at mid, and above mid
    // from midColor to high at mid+delta, clamping beyond both ends; v equal to mid gives midColor
    // exactly. Example for red with low 0, mid color 128, mid point 50, delta 25 and v 37.5: slope
    // 128/25 = 5.12, intercept 128 - 5.12*50 = -128, so r = 5.12*37.5 - 128 = 64.
    if (v < mid)
    {
      if (v < mid-delta) return low;
      // The channel differences are ints, but dividing by the float delta keeps the slope
      // fractional; the (int) cast then truncates the result.
      int r = (int)(((midColor.getRed()-low.getRed())/delta)*v + (midColor.getRed() - ((midColor.getRed()-low.getRed())/delta)*mid));
      int g = (int)(((midColor.getGreen()-low.getGreen())/delta)*v + (midColor.getGreen() - ((midColor.getGreen()-low.getGreen())/delta)*mid));
      int b = (int)(((midColor.getBlue()-low.getBlue())/delta)*v + (midColor.getBlue() - ((midColor.getBlue()-low.getBlue())/delta)*mid));
      return new DsColor(r,g,b);
    }
    else
    {
      // With a delta of 0, every v below mid returns low and every v above mid returns high.
      if (v > mid + delta) return high;
      int r = (int)(((high.getRed()-midColor.getRed())/delta)*v + (midColor.getRed() - ((high.getRed()-midColor.getRed())/delta)*mid));
      int g = (int)(((high.getGreen()-midColor.getGreen())/delta)*v + (midColor.getGreen() - ((high.getGreen()-midColor.getGreen())/delta)*mid));
      int b = (int)(((high.getBlue()-midColor.getBlue())/delta)*v + (midColor.getBlue() - ((high.getBlue()-midColor.getBlue())/delta)*mid));
      return new DsColor(r,g,b);
    }  
  }
  
  public void doExecute()
  {
    // Reads the binding first, then the mid-point input.
    super.doExecute();
    
    readInput(MID_POINT_INPUT, null);
  }
  
////////////////////////////////////////////////////////////////
// Info
////////////////////////////////////////////////////////////////

  public NodeInfo getStaticInfo()
  {
    return nodeInfo;
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  public GxSpectrum()
  {
    // Supplies the GxTisData that syncData and notifyPropertyChange cast to.
    super(new GxTisData());
  }
  
}
