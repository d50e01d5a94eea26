/*
 * Shared colors and fonts that chart components read directly, such as Chart's title, time and
 * status labels.
 */
package tridium.web.cx.pub;

import java.awt.Color;
import java.awt.Font;

interface Colors
{                     
  /**
   * Interface fields are implicitly public static final, so the written modifiers add nothing, and
   * implementers see the names unqualified.
   */
  static final Color
    bgD2            = new Color(0x50, 0x50, 0x50),
    bgD1            = new Color(0x64, 0x64, 0x64),
    bgD0            = new Color(0x78, 0x78, 0x78),
    bg              = new Color(0x8c, 0x8c, 0x8c),
    bgL0            = new Color(0xa0, 0xa0, 0xa0),
    bgL1            = new Color(0xb4, 0xb4, 0xb4),
    bgL2            = new Color(0xc8, 0xc8, 0xc8),
    work            = new Color(0xd2, 0xd2, 0xd2),
      
    bgLabel         = new Color(0xd2, 0xd2, 0xd2),
    bgPlot          = new Color(0xff, 0xff, 0xff),
    text            = new Color(0x00, 0x00, 0x00),
    grid            = new Color(0xbe, 0xbe, 0xbe),   
    side3D          = new Color(0x78, 0x78, 0x78);
    
  static final Font
    textFont        = new Font("Helvetica", Font.PLAIN, 10),
    boldFont        = new Font("Helvetica", Font.BOLD,  11),
    titleFont       = new Font("Helvetica", Font.BOLD,  12);
}
