/*
 * Binds a text glyph's node properties to a GxTisData record that is sent to the display. Property
 * changes arrive in notifyPropertyChange, which copies the affected values into the shared data
 * object through syncData or syncDataColors and then dispatches either a value-only change (1) or
 * a full change (0). getGlyphText builds the displayed text: when the node is bound and
 * displayBindingText is true, formatGlyphText merges the bound value into the text template.
 * Property metadata and defaults are registered once in the static NodeInfo.
 */
package tridium.gx;

import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsColor;
import tridium.foundation.dataspecies.DsDimension;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsFont;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.node.NodeInfo;
import tridium.gx.data.GxTisData;
import tridium.gx.enum_.GxJustificationEnum;

/**
  * GxText presents a fixed or dynamic glyph.
  * 
  */
public class GxText extends GxSingleBinding
{

  /**
   * Property ids 19 through 26 belong to this class. LAST_INDEX sizes the NodeInfo built below, so
   * a new property needs a new id here and LAST_INDEX moved to it.
   */
  public static final int FIRST_INDEX                = 19;
  public static final int FOREGROUND_COLOR           = FIRST_INDEX;
  public static final int BACKGROUND_COLOR           = FIRST_INDEX + 1;
  public static final int FONT                       = FIRST_INDEX + 2;
  public static final int TEXT                       = FIRST_INDEX + 3;
  public static final int DISPLAY_BINDING_TEXT       = FIRST_INDEX + 4;
  public static final int JUSTIFICATION              = FIRST_INDEX + 5;
  public static final int BORDER_COLOR               = FIRST_INDEX + 6;
  public static final int BORDER_WIDTH               = FIRST_INDEX + 7;
  public static final int LAST_INDEX = BORDER_WIDTH;

  public void syncData()
  {
    // The superclass fills its own fields first. The cast relies on the GxTisData passed in by the
    // constructor.
    super.syncData();
    GxTisData d = (GxTisData)data;
    d.font         = getFontString(FONT);
    d.justification = getEnum(JUSTIFICATION).id;
    d.borderColor   = getColorRgb(BORDER_COLOR);
    d.borderWidth   = getInt(BORDER_WIDTH);
    syncBoundProperty();
  }

  /**
   * Recomputes the text and colors, and is called at the end of syncData, so a full sync always
   * includes them.
   */
  protected void syncBoundProperty()
  {
    ((GxTisData)data).text = getGlyphText();
    syncDataColors();
  }

  protected void notifyPropertyChange(NodePropertyChangeEvent event)
  {
    int prop = event.getProperty();
    event.getNewValue();
    GxTisData d = (GxTisData)data;
    switch (prop)
    {
      // Only the colors are recomputed, and a value-only change (1, UPDATE_VALUE in GxConst) is
      // sent instead of a full one.
      case BACKGROUND_COLOR :
      case FOREGROUND_COLOR :
        syncDataColors();
        // value-only update
        dispatchDataChange(1);
        break;
      case TEXT :
      case DISPLAY_BINDING_TEXT :
      case JUSTIFICATION :
      case FONT :
      case BORDER_COLOR :
      case BORDER_WIDTH :
        // Text, font, justification and border changes resync every field and send a full change
        // (0, UPDATE_ALL).
        syncData();
        // full update
        dispatchDataChange(0);
        break;
      // Ids not handled here, such as inherited ones, go to the parent.
      default :
        super.notifyPropertyChange(event);
    }
  }

  protected int getForegroundColor()
  {
    return getColorRgb(FOREGROUND_COLOR);
  }

  protected int getBackgroundColor()
  {
    return getColorRgb(BACKGROUND_COLOR);
  }

  /**
    * Get the text of this glyph.
    */
  public String getGlyphText()
  {
    String s = getString(TEXT);
    // When unbound, or with displayBindingText off, the template is returned unchanged, including
    // any literal <value> tag.
    if (!isBound() || !getBoolean(DISPLAY_BINDING_TEXT)) return s;

    String val = getBoundText();
    return formatGlyphText(s, val);
  }

  /**
    * Format a glyph text given the template and bound value.
    */
  public static String formatGlyphText(String template, String val)
  {
    // look for special tag
    String token = "<value>";
    // Only the first <value> is replaced. Example: template "Temp: <value> F" with val "72" gives
    // prefix "Temp: " and suffix " F", so the result is "Temp: 72 F". Template " F" has no tag and
    // gives "72 F".
    int index = template.indexOf(token);

    // normal case
    if (index < 0) return val + template;

    // mixin case
    String prefix = template.substring(0, index);
    // When the tag ends the template, index plus the token length equals the template length and
    // the suffix is empty.
    String suffix = (index+token.length() < template.length())
                    ? template.substring(index+token.length())
                    : "";
    return prefix + val + suffix;
  }

  public NodeInfo getStaticInfo() { return nodeInfo; }
  protected static final NodeInfo nodeInfo = new NodeInfo(GxSingleBinding.nodeInfo, LAST_INDEX);
  static
  {
    // Replaces inherited property 4's default with a 100 by 20 dimension for this glyph.
    nodeInfo.property(4).setDefaultValue(new DsDimension(100, 20));

    nodeInfo.add(FOREGROUND_COLOR      , "foregroundColor"     , 29 , 4, 65540, new DsColor(0));
    // The default 0x7c000000 equals TRANSPARENT in GxConst.
    nodeInfo.add(BACKGROUND_COLOR      , "backgroundColor"     , 29 , 4, 65540, new DsColor(0x7c000000)).addFacets().setFlag(8);
    nodeInfo.add(FONT                  , "font"                , 46 , 4, 65540, new DsFont());
    nodeInfo.add(TEXT                  , "text"                , 9  , 4, 65540, new DsString(""));
    nodeInfo.add(DISPLAY_BINDING_TEXT  , "displayBindingText"  , 1  , 4, 65540, new DsBoolean(true));
    nodeInfo.add(JUSTIFICATION         , "justification"       , 19 , 4, 65540, new DsEnum(GxJustificationEnum.DEFAULT));
    nodeInfo.add(BORDER_COLOR          , "borderColor"         , 29 , 4, 65540, new DsColor(0x7c000000)).addFacets().setFlag(8);
    // Border width defaults to 2, and its facets limit it to the range 0 through 100.
    nodeInfo.add(BORDER_WIDTH          , "borderWidth"         , 5  , 4, 65540, new DsInteger(2)).addFacets().setMin(0f).setMax(100f);
  }

////////////////////////////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////////////////////////////

  public GxText()
  {
    // Supplies the GxTisData instance that every cast of data in this class depends on.
    super(new GxTisData());
  }
}
