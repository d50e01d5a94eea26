/*
 * Lays out and draws a bar graph gauge from its GxBarGraphData. updateData works out a background
 * rectangle, a fill rectangle sized to the current value, and the positions of the min, max and
 * current labels. paintGlyph then draws these with the cached colours and font. Stage 0 sets the
 * font, label colour, orientation, label text and background layout. Every stage then clamps the
 * value and recomputes the fill, so a stage-0 call must come first to set the font and
 * orientation.
 */
package tridium.gx.glyphs;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

import tridium.gx.data.GxBarGraphData;
import tridium.gx.data.GxData;

public class GxBarGraphGlyph extends GxSingleBindingGlyph
{

////////////////////////////////////////////////////////////////
// GxGlyph
////////////////////////////////////////////////////////////////

  public void updateData(int stage)
  {
    super.updateData(stage);
    GxBarGraphData bar = (GxBarGraphData)data;

    // Stays null unless stage 0 runs, in which case the metrics fetched there are reused for the
    // current label below.
    FontMetrics fm = null;
    float min = bar.min;
    float max = bar.max;
    float cur = bar.cur;
    String curText = bar.curText;
    boolean showLabels = bar.showLabels;
    
    switch(stage)
    {
      case 0:
      {
        this.font = getFont(bar.font);
        this.label = getColor(bar.labelColor);
        this.orientation = bar.orientation;
        
        fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
        // A zero orientation is resolved by shape, e.g. 120x30 becomes horizontal (2) and 30x120
        // vertical (1). The result is stored in the field so later stages keep it.
        int width = data.width;
        int height = data.height;
        // 2 = horizontal, 1 = vertical
        if (orientation == 0)
          orientation = width > height ? 2 : 1;
        
        maxText = String.valueOf(max);
        minText = String.valueOf(min);
        
        int wMax = fm.stringWidth(maxText);
        int wMin = fm.stringWidth(minText);
        int fh = fm.getHeight();
        
        int textWidth = Math.max(wMax, wMin);
        if (orientation == 1)
        {
          graphBack.x = 1;
          graphBack.y = 1;
          graphBack.height = height-2;
          if (showLabels)
          {
            // Labels sit in a right-hand column as wide as the wider of the min/max texts plus 8
            // pixels, with max near the top and min near the bottom.
            graphBack.width  = width-textWidth-8;
            maxTextPt.x = minTextPt.x = width-textWidth-4;
            maxTextPt.y = fh+4;
            minTextPt.y = height-4;
          }
          else
          {
            graphBack.width  = width-2;
          }
        }
        else
        {
          graphBack.x = 1;
          graphBack.y = 1;
          graphBack.width  = width-2;
          if (showLabels)
          {
            // Labels sit in a strip below the bar one font height plus 8 pixels tall, with min at
            // the left and max right-aligned.
            graphBack.height = height-fh-8;
            maxTextPt.y = minTextPt.y = height-4;    
            minTextPt.x = 4;
            maxTextPt.x = width-wMax-4;
          }
          else
          {
            graphBack.height = height-2;
          }
        }
        break;    
      }
    }

    // clamp current value to min/max
    if (fm == null) 
      fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
    // Clamping keeps the fill inside graphBack; e.g. cur 120 with max 100 draws a full bar. When
    // the stage is not 0, the metrics fetched just above use the font cached by an earlier stage
    // 0.
    if (cur > max) cur = max;
    if (cur < min) cur = min;

    int wCur = 0;
    if (showLabels)
    {
      wCur = fm.stringWidth(curText);
    }
    
    if (orientation == 1)
    {
      // Worked example: min 0, max 100, cur 25 and graphBack.height 98 give 98/100f = 0.98, times
      // 25 = 24.5, truncated to 24. The divisor is a float, so when max equals min the product is
      // NaN and the cast gives 0, an empty bar.
      int h = (int)((cur-min)*(graphBack.height/(max-min)));
      graphFill.x      = graphBack.x;
      // The fill's top is graphBack.height minus h, so the filled part grows upward as cur rises.
      graphFill.y      = graphBack.height-h; 
      graphFill.width  = graphBack.width;
      graphFill.height = h;
      if (showLabels)
      {
        // The current value text is centred across the bar width, near the bar's lower end.
        curTextPt.x = (graphBack.width-wCur)/2;
        curTextPt.y = graphBack.x+graphBack.height-4;
      }
    }
    else
    {
      int w = (int)((cur-min)*(graphBack.width/(max-min)));
      graphFill.x      = graphBack.x;
      graphFill.y      = graphBack.y;
      graphFill.width  = w;
      graphFill.height = graphBack.height;
      if (showLabels)
      {
        curTextPt.x = graphBack.x + 4;
        // The baseline sits one font height plus half the spare height below the bar top, roughly
        // centring the text vertically.
        curTextPt.y = graphBack.y + fm.getHeight()+ (graphBack.height-fm.getHeight())/2;
      }
    }
  }


  public void paintGlyph(Graphics g)
  {  
    GxBarGraphData bar = (GxBarGraphData)data;
    g.setColor(label);
    // The outline is drawn one pixel outside graphBack in the label colour, then the back and the
    // fill are painted over the inside in bg and fg.
    g.drawRect(graphBack.x-1, graphBack.y-1, graphBack.width+1, graphBack.height+1);  
    g.setColor(bg); g.fillRect(graphBack.x, graphBack.y, graphBack.width, graphBack.height);  
    g.setColor(fg); g.fillRect(graphFill.x, graphFill.y, graphFill.width, graphFill.height);  
    
    if (bar.showLabels)
    {
      g.setColor(label); 
      g.setFont(font);    
      g.drawString(maxText, maxTextPt.x, maxTextPt.y); 
      g.drawString(minText, minTextPt.x, minTextPt.y); 
      g.drawString(bar.curText, curTextPt.x, curTextPt.y);
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private int orientation;
  
  private Color label;
  private Font font;
  
  private String minText;
  private String maxText;
  private Point maxTextPt = new Point();
  private Point curTextPt = new Point();
  private Point minTextPt = new Point();

  /**
   * graphBack is the whole track and graphFill the part covered by the current value, both in
   * glyph-local coordinates.
   */
  private Rectangle graphBack = new Rectangle();
  private Rectangle graphFill = new Rectangle();

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  public GxBarGraphGlyph(GxFramework framework, GxData data)
  {
    super(framework, data);
  }
}
