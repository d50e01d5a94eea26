/*
 * Draws a PlainButton with a filled triangle on it that points left, right, up or down, as set at
 * construction. paint first lets PlainButton draw the border. It then works out three corners,
 * each 5 pixels inside the insets, into two arrays that it reuses. Last it fills the triangle.
 */
package tridium.web.pub;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

/**
 * ArrowButton represents a button that has an arrow on it.
 *
 */
public class ArrowButton
  extends PlainButton
{

////////////////////////////////////////////////////////////////
// PlainButton
////////////////////////////////////////////////////////////////

  public void paint(Graphics g)
  {
    // The border is drawn first so that the arrow is painted over it.
    super.paint(g);

    Dimension size = getSize();
    Insets insets = getInsets();

    // The arrays are made once and reused on every later paint: points holds the x values and
    // points2 the matching y values.
    if (points == null)
    {
      points = new int[3];
      points2 = new int[3];
    }

    // For example, a 20x20 button with PlainButton's 2-pixel insets gives x = 7, 7, 13 and y = 7,
    // 13, 10, so the tip sits at the middle of the right side.
    if (direction == RIGHT)
    {
      points[0] = points[1] = insets.left + 5;
      points[2] = size.width - insets.right - 5;

      points2[0] = insets.top + 5;
      points2[1] = size.height - insets.bottom - 5;
      // The tip's y is half the whole height. Because the top and bottom insets are equal, this
      // keeps it centred.
      points2[2] = size.height / 2;
    }
    else if (direction == LEFT)
    {
      points[0] = points[1] = size.width - insets.right - 5;
      points[2] = insets.left + 5;

      points2[0] = insets.top + 5;
      points2[1] = size.height - insets.bottom - 5;
      points2[2] = size.height / 2;
    }
    else if (direction == UP)
    {
      // UP puts the base along the bottom and the tip at the top centre; DOWN below is its mirror
      // image.
      points2[0] = points2[1] = size.height - insets.bottom - 5;
      points2[2] = insets.top + 5;

      points[0] = insets.left + 5;
      points[1] = size.width - insets.right - 5;
      points[2] = size.width / 2;
    }
    else if (direction == DOWN)
    {
      points2[0] = points2[1] = insets.top + 5;
      points2[2] = size.height - insets.bottom - 5;

      points[0] = insets.left + 5;
      points[1] = size.width - insets.right - 5;
      points[2] = size.width / 2;
    }

    g.fillPolygon(points, points2, 3);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Construct with specified direction and size.
   */
  public ArrowButton(int direction, int w, int h)
  {
    super(w, h);
    // The direction value is stored without being checked against the four constants.
    this.direction = direction;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private int[] points;
  private int[] points2;

  /**
   * Constant for the lft arrow direction.
   *
   */
  public static final int LEFT = 0;

  /**
   * Constant for the right arrow direction.
   *
   */
  public static final int RIGHT = 1;

  /**
   * Constant for the top arrow direction.
   *
   */
  public static final int UP = 2;

  /**
   * Constant for the bottom arrow direction.
   *
   */
  public static final int DOWN = 3;

  /**
   * Direction the arrow points.
   *
   */
  private int direction = LEFT;

}
