/*
 * Drives a plot glyph of up to four float channels. Each channel has its own binding, source name,
 * optional display name and color, and the channels share background, grid, range, time window,
 * legend and units settings. After links are initialized, postInitLinks records each channel's
 * source name and pushes a full sync. From then on, doExecute reads the four inputs, and
 * notifyPropertyChange copies changed properties into the shared GxTimePlotData. Binding changes
 * send a value-only change (1), and every other listed property triggers a full resync and change
 * (0). Bindings that cannot be read as floats become NaN.
 */
package tridium.gx;

import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsColor;
import tridium.foundation.dataspecies.DsDimension;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsFloatFlexBinding;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.node.Link;
import tridium.foundation.node.NodeInfo;
import tridium.gx.data.GxTimePlotData;

/**
  * GxTimePlot presents a timePlot glyph.
  * This glyph supports real-time plotting of up to 4 points.
  *
  */
public class GxTimePlot extends GxNode
{
  /**
   * Ids 7 through 29 belong to this class: four A–D groups plus the shared settings. LAST_INDEX
   * must stay on the highest id because it sizes the NodeInfo.
   */
  public static final int FIRST_INDEX = 7;

  public static final int BINDING_A  = FIRST_INDEX;
  public static final int BINDING_B  = FIRST_INDEX + 1;
  public static final int BINDING_C  = FIRST_INDEX + 2;
  public static final int BINDING_D  = FIRST_INDEX + 3;
  
  public static final int BOUND_NAME_A = FIRST_INDEX + 4;
  public static final int BOUND_NAME_B = FIRST_INDEX + 5;
  public static final int BOUND_NAME_C = FIRST_INDEX + 6;
  public static final int BOUND_NAME_D = FIRST_INDEX + 7;
  
  public static final int COLOR_A    = FIRST_INDEX + 8;
  public static final int COLOR_B    = FIRST_INDEX + 9;
  public static final int COLOR_C    = FIRST_INDEX + 10;
  public static final int COLOR_D    = FIRST_INDEX + 11;

  public static final int COLOR_BACKGROUND = FIRST_INDEX + 12;
  public static final int COLOR_GRID       = FIRST_INDEX + 13;
  
  public static final int MIN_VALUE        = FIRST_INDEX + 14;
  public static final int MAX_VALUE        = FIRST_INDEX + 15;
  public static final int VISIBLE_DURATION = FIRST_INDEX + 16;
  public static final int DISPLAY_LEGEND   = FIRST_INDEX + 17;

  public static final int DISPLAY_NAME_A = FIRST_INDEX + 18;
  public static final int DISPLAY_NAME_B = FIRST_INDEX + 19;
  public static final int DISPLAY_NAME_C = FIRST_INDEX + 20;
  public static final int DISPLAY_NAME_D = FIRST_INDEX + 21;
  
  public static final int UNITS          = FIRST_INDEX + 22;
  public static final int LAST_INDEX = UNITS;

  public void syncData()
  {
    // Superclass fields are filled first. The cast relies on the GxTimePlotData from the
    // constructor.
    super.syncData();
    GxTimePlotData d = (GxTimePlotData)data;
    // Each value becomes NaN through getFloatBinding if its property cannot be read as a float.
    d.valueA   = getFloatBinding(BINDING_A);
    d.valueB   = getFloatBinding(BINDING_B);
    d.valueC   = getFloatBinding(BINDING_C);
    d.valueD   = getFloatBinding(BINDING_D);

    // A non-empty display name takes priority over the name recorded from the link.
    d.nameA   = getBoundName(BOUND_NAME_A, DISPLAY_NAME_A);
    d.nameB   = getBoundName(BOUND_NAME_B, DISPLAY_NAME_B);
    d.nameC   = getBoundName(BOUND_NAME_C, DISPLAY_NAME_C);
    d.nameD   = getBoundName(BOUND_NAME_D, DISPLAY_NAME_D);
    
    d.colorA    = getColorRgb(COLOR_A);
    d.colorB    = getColorRgb(COLOR_B);
    d.colorC    = getColorRgb(COLOR_C);
    d.colorD    = getColorRgb(COLOR_D);
    d.bg        = getColorRgb(COLOR_BACKGROUND);
    d.grid      = getColorRgb(COLOR_GRID);
    d.min       = getFloat(MIN_VALUE);
    d.max       = getFloat(MAX_VALUE);
    d.duration  = getInt(VISIBLE_DURATION);
    d.showLegend = getBoolean(DISPLAY_LEGEND);

    // NO_UNITS sends an empty string; any other unit sends its abbreviation tag.
    EngUnitsEnum ue = (EngUnitsEnum)getEnum(UNITS);
    if (ue==EngUnitsEnum.NO_UNITS)
      d.units = "";
    else
      d.units = ue.getAbbrTag();
  }

  /**
   * Returns the display-name property when it is non-empty, otherwise the bound-name property.
   * Example: displayNameA "Supply" with boundNameA "AHU1" gives "Supply"; an empty displayNameA
   * gives "AHU1".
   */
  private final String getBoundName(int boundNamePid, int displayNamePid)
  {
    String alias = getString(displayNamePid);
    if (alias.length()==0) return getString(boundNamePid);
    else return alias;
  }

  protected void notifyPropertyChange(NodePropertyChangeEvent event)
  {
    int prop = event.getProperty();
    GxTimePlotData d = (GxTimePlotData)data;
    switch (prop)
    {
      case BINDING_A :
      case BINDING_B :
      case BINDING_C :
      case BINDING_D :
        // A change to any one binding refreshes all four values, so each value-only change (1)
        // carries a consistent set.
        d.valueA = getFloatBinding(BINDING_A);
        d.valueB = getFloatBinding(BINDING_B);
        d.valueC = getFloatBinding(BINDING_C);
        d.valueD = getFloatBinding(BINDING_D);
        // value-only update
        dispatchDataChange(1);
        break;
      case BOUND_NAME_A :
      case BOUND_NAME_B :
      case BOUND_NAME_C :
      case BOUND_NAME_D :
      case COLOR_A :
      case COLOR_B :
      case COLOR_C :
      case COLOR_D :
      case COLOR_BACKGROUND :
      case COLOR_GRID :
      case MIN_VALUE :
      case MAX_VALUE :
      case VISIBLE_DURATION :
      case DISPLAY_LEGEND :
      case DISPLAY_NAME_A :
      case DISPLAY_NAME_B :
      case DISPLAY_NAME_C :
      case DISPLAY_NAME_D :
      case UNITS :
        // Names, colors, range, duration, legend and units all affect appearance, so every field
        // is resynced and a full change (0) is sent.
        syncData();
        // full update
        dispatchDataChange(0);
        break;
      // Ids not handled here, such as inherited ones, go to the parent.
      default :
        super.notifyPropertyChange(event);
    }
  }

  public void doExecute()
  {
    readInput(BINDING_A, null);
    readInput(BINDING_B, null);
    readInput(BINDING_C, null);
    readInput(BINDING_D, null);
  }
  
  public void postInitLinks()
  {
    // Bound names are refreshed before syncData so that the full change sent below carries the
    // current source names.
    checkBoundName(BINDING_A, BOUND_NAME_A);
    checkBoundName(BINDING_B, BOUND_NAME_B);
    checkBoundName(BINDING_C, BOUND_NAME_C);
    checkBoundName(BINDING_D, BOUND_NAME_D);
    syncData();
    dispatchDataChange(0);
  }
  
  private final void checkBoundName(int bindingPid, int boundNamePid)
  {
    int t = getHandle();
    Link link = getLinkAt(bindingPid);
    // With no link, the name resets to "Unbound", which is also the property default.
    if (link==null)
      set(boundNamePid, new DsString("Unbound"), t);
    else
    {
      String text;
      // External links are named by their external swid, and local links by the name of the node
      // they resolve to.
      if (link.isExternal())
        text = link.getExternalSwid();
      else
        text = link.getResolvedOther().getName();
      setString(boundNamePid, text, t);
    }
  }
  

  /**
   * A property counts as bound whenever its value differs from the default.
   */
  public boolean isBound(int property)
  {
    return !isPropertyDefault(property);
  }

  public float getFloatBinding(int property)
  {
    // Any exception from the read yields Float.NaN, so one unreadable binding does not stop the
    // other channels from syncing.
    try { return getFloat(property); } catch (Exception e) { return Float.NaN; }
  }

  public NodeInfo getStaticInfo() { return nodeInfo; }
  protected static final NodeInfo nodeInfo = new NodeInfo(GxNode.nodeInfo, LAST_INDEX);
  static
  {
    // Overrides inherited property 4's default with a 175 by 120 dimension.
    nodeInfo.property(4).setDefaultValue(new DsDimension(175, 120));

    // The four bindings share one type and flag set, and each holds a DsFloatFlexBinding value.
    nodeInfo.add(BINDING_A             , "bindingA"            , 100 , 8, 82465, new DsFloatFlexBinding());
    nodeInfo.add(BINDING_B             , "bindingB"            , 100 , 8, 82465, new DsFloatFlexBinding());
    nodeInfo.add(BINDING_C             , "bindingC"            , 100 , 8, 82465, new DsFloatFlexBinding());
    nodeInfo.add(BINDING_D             , "bindingD"            , 100 , 8, 82465, new DsFloatFlexBinding());

    // Bound names default to "Unbound", the same text checkBoundName writes when a link is
    // missing.
    nodeInfo.add(BOUND_NAME_A          , "boundNameA"          , 9   , 8, 65546, new DsString("Unbound"));
    nodeInfo.add(BOUND_NAME_B          , "boundNameB"          , 9   , 8, 65546, new DsString("Unbound"));
    nodeInfo.add(BOUND_NAME_C          , "boundNameC"          , 9   , 8, 65546, new DsString("Unbound"));
    nodeInfo.add(BOUND_NAME_D          , "boundNameD"          , 9   , 8, 65546, new DsString("Unbound"));
     
    nodeInfo.add(COLOR_A               , "colorA"              , 29  , 4, 65540, new DsColor(0x000000ff));
    nodeInfo.add(COLOR_B               , "colorB"              , 29  , 4, 65540, new DsColor(0x00ff00ff));
    nodeInfo.add(COLOR_C               , "colorC"              , 29  , 4, 65540, new DsColor(0x0000ff00));
    nodeInfo.add(COLOR_D               , "colorD"              , 29  , 4, 65540, new DsColor(0x00ff0000));

    nodeInfo.add(COLOR_BACKGROUND      , "colorBackground"     , 29  , 4, 65540, new DsColor(0x00ffffff));
    nodeInfo.add(COLOR_GRID            , "colorGrid"           , 29  , 4, 65540, new DsColor(0x00c0c0c0));

    // The plot range defaults to 0 through 100.
    nodeInfo.add(MIN_VALUE             , "minValue"            , 7   , 4, 65540, new DsFloat(0f));
    nodeInfo.add(MAX_VALUE             , "maxValue"            , 7   , 4, 65540, new DsFloat(100f));
    // Visible duration defaults to 2, and its facets fix the unit to minutes.
    nodeInfo.add(VISIBLE_DURATION      , "visibleDuration"     , 5   , 4, 65540, new DsInteger(2)).addFacets().setFixedEngUnits(EngUnitsEnum.MINUTES);
    nodeInfo.add(DISPLAY_LEGEND        , "displayLegend"       , 1   , 4, 65540, new DsBoolean(true));
    // Units default to NO_UNITS, which syncData turns into an empty string.
    nodeInfo.add(UNITS                 , "units"               , 19  , 4, 73732, new DsEnum(EngUnitsEnum.NO_UNITS));

    // Display names default to empty, so getBoundName falls back to the bound name until one is
    // set.
    nodeInfo.add(DISPLAY_NAME_A        , "displayNameA"        , 9   , 4, 65540, new DsString(""));
    nodeInfo.add(DISPLAY_NAME_B        , "displayNameB"        , 9   , 4, 65540, new DsString(""));
    nodeInfo.add(DISPLAY_NAME_C        , "displayNameC"        , 9   , 4, 65540, new DsString(""));
    nodeInfo.add(DISPLAY_NAME_D        , "displayNameD"        , 9   , 4, 65540, new DsString(""));
  }

////////////////////////////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////////////////////////////

  public GxTimePlot()
  {
    // Supplies the GxTimePlotData that every cast of data in this class relies on.
    super(new GxTimePlotData());
  }
}
