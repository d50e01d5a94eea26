package tridium.gx.data;

/**
  * Constants shared by the glyph data classes.
  *
  */
public interface GxConst
{
  // glyph types
  int GLYPH_BAR_GRAPH      = 0;
  int GLYPH_DAMPER         = 1;
  int GLYPH_FAN            = 2;
  int GLYPH_TIS            = 3;
  int GLYPH_TIME_PLOT      = 4;
  int GLYPH_PIPE           = 5;
  
  // directions
  int NORTH                = 0;
  int SOUTH                = 1;
  int EAST                 = 2;
  int WEST                 = 3;

  // orientations
  int AUTO                 = 0;
  int VERTICAL             = 1;
  int HORIZONTAL           = 2;

  // justification
  int CENTER               = 0;
  int LEFT                 = 1;
  int RIGHT                = 2;

  // background types
  byte RECTANGLE           = 0;
  byte ELLIPSE             = 1;

  // pipe shapes
  int OPEN                 = 0;
  int L_NORTH_EAST         = 1;
  int L_NORTH_WEST         = 2;
  int L_SOUTH_EAST         = 3;
  int L_SOUTH_WEST         = 4;
  int T_NORTH              = 5;
  int T_SOUTH              = 6;
  int T_EAST               = 7;
  int T_WEST               = 8;
  int CROSS                = 9;

  // change masks
  int UPDATE_ALL      = 0;  // appearance and value change
  int UPDATE_VALUE    = 1;  // just a new value

  // command argument types
  byte NO_ARG          = 0;
  byte FLOAT_ARG       = 1;
  byte INTEGER_ARG     = 2;
  byte BOOLEAN_ARG     = 3;
  byte STRING_ARG      = 4;

  /**
   * FRAME_RATE and FLASH_CYCLES are not used in the code shown.
   */
  int FRAME_RATE       = 50;

  int FLASH_CYCLES     = 10;

  /**
   * This is the color value used to mean transparent. It is the default for the colors of pipes
   * and single-binding glyphs.
   */
  int TRANSPARENT = 0x7c000000;
}
