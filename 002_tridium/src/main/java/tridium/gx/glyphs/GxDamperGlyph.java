/*
 * Draws a damper as a row or column of short blades inside a bordered box, with the blade angle
 * taken from the data's factor. updateData rebuilds the blade endpoint arrays pts1 and pts2 on
 * every stage. paintGlyph draws one line per endpoint pair, so updateData must run before the
 * first paint.
 */
package tridium.gx.glyphs;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

import tridium.gx.data.GxDamperData;
import tridium.gx.data.GxData;

public class GxDamperGlyph extends GxSingleBindingGlyph
{

////////////////////////////////////////////////////////////////
// GxGlyph
////////////////////////////////////////////////////////////////

  public void updateData(int stage)
  {
    super.updateData(stage);
    GxDamperData damper = (GxDamperData)data;
    
    int w = rect.width;
    int h = rect.height;
    fg = getColor(damper.fg);
    bg = getColor(damper.bg);
    int orientation = damper.orientation;
    // 2 = horizontal, 1 = vertical
    if (orientation == 0)
      orientation = w > h ? 2 : 1;
    // The blade count is the box's aspect ratio plus one, so a vertical 20x60 box gives 60/20+1 =
    // 4 blades spaced 15 pixels apart. A zero width when vertical, or a zero height when
    // horizontal, makes this division throw ArithmeticException.
    int shapes = (orientation == 1) ? h/w : w/h;
    shapes++;
    int xc = w/2;
    int yc = h/2;
    int ystep = h/shapes;
    int xstep = w/shapes;

    // A half step, so blade centres fall in the middle of each slot: with a step of 15 the centres
    // are at 7, 22, 37 and 52.
    int xs = ystep/2;
    int ys = xstep/2;

    float factor = damper.factor;

    // table of shapes
    pts1 = new Point[shapes];
    pts2 = new Point[shapes];

    for(int i=0; i<pts1.length; ++i)
    {
      pts1[i] = new Point();
      pts2[i] = new Point();

      if (orientation == 1)
      {
        // Factor 0 gives angle 0 and a blade spanning the full width; factor 1 gives a right
        // angle, dx 0 and a blade lying along the column.
        int dx = (int)(xc*Math.cos(Math.PI/2.0*factor));
        int dy = (int)(xc*Math.sin(Math.PI/2.0*factor));
        pts1[i].x = xc-dx;
        pts1[i].y = ystep*i + xs - dy;
        pts2[i].x = xc+dx;
        pts2[i].y = ystep*i + xs + dy;
        // When a blade is edge-on, both ends share an x, so they are pushed one pixel apart to
        // keep the line visible.
        if (pts1[i].x == pts2[i].x)
        {
          pts1[i].x--;
          pts2[i].x++;
        }
      }
      else
      {
        int dx = (int)(yc*Math.sin(Math.PI/2.0*factor));
        int dy = (int)(yc*Math.cos(Math.PI/2.0*factor));
        pts1[i].x = xstep*i + ys - dx;
        pts1[i].y = yc-dy;
        pts2[i].x = xstep*i + ys + dx;
        pts2[i].y = yc+dy;
        if (pts1[i].y == pts2[i].y)
        {
          pts1[i].y--;
          pts2[i].y++;
        }
      }
    }
  }

  public void paintGlyph(Graphics g)
  {
    g.setColor(bg); g.fillRect(0, 0, rect.width, rect.height);
    g.setColor(fg); g.drawRect(0, 0, rect.width-1, rect.height-1);

    for(int i=0; i<pts1.length; ++i)
      g.drawLine(pts1[i].x, pts1[i].y, pts2[i].x, pts2[i].y);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private Color fg, bg;
  private Point[] pts1, pts2;


////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public GxDamperGlyph(GxFramework framework, GxData data)
  {
    super(framework, data);
  }
}
