package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

public class DsColor extends DataSpecies {

  // ----------------------------------------------------
  // Static constants
  // ----------------------------------------------------

  /**
   * Value representing a transparent color.
   */
   public static final int TRANSPARENT = 0x7C000000;

  /**
   * Number representation of the color white.
   */
   public static final int WHITE = 0xFFFFFF;

  /**
   * Number representation of the color light gray.
   */
   public static final int LIGHT_GRAY = 0xC0C0C0;

  /**
   * Number representation of the color gray.
   */
   public static final int GRAY = 0x808080;

  /**
   * Number representation of the color dark gray.
   */
   public static final int DARK_GRAY = 0x404040;

  /**
   * Number representation of the color black.
   */
   public static final int BLACK = 0x000000;

  /**
   * Number representation of the color red.
   */
   public static final int RED = 0xFF0000;

  /**
   * Number representation of the color pink.
   */
   public static final int PINK = 0xFFAFAF;

  /**
   * Number representation of the color orange.
   */
   public static final int ORANGE = 0xFFC800;

  /**
   * Number representation of the color yellow.
   */
   public static final int YELLOW = 0xFFFF00;

  /**
   * Number representation of the color green.
   */
   public static final int GREEN = 0x00FF00;

  /**
   * Number representation of the color magenta.
   */
   public static final int MAGENTA = 0xFF00FF;

  /**
   * Number representation of the color cyan.
   */
   public static final int CYAN = 0x00FFFF;

  /**
   * Number representation of the color blue.
   */
   public static final int BLUE = 0x0000FF;

  // ----------------------------------------------------
  // Methods
  // ----------------------------------------------------

  /**
   * Rgb value.
   */
   public int getRgb() { 
     // The transparent marker sits in the high byte, so it is returned whole; masking would turn
     // it into black.
     if (rgb == TRANSPARENT) return rgb;
     // Any other high-byte bits are dropped, so two colors that differ only there give the same
     // rgb but are not equal.
     return (0xFFFFFF) & rgb; 
   }

  /**
   * Set method for property rgb.
   */
   public void setRgb(final int  x) { 
     // The value is stored unmasked; only the exact TRANSPARENT value counts as transparent.
     rgb = x; 
   }

  /**
   * Is color transparent value.
   */
   public boolean isTransparent() { return rgb == TRANSPARENT; }

  /**
   * Red value.
   */
   public int getRed() { return ((rgb >> 16) & (0xFF)); }

  /**
   * Green value.
   */
   public int getGreen() { return ((rgb >> 8) & (0xFF)); }

  /**
   * Blue value.
   */
   public int getBlue() { return ((rgb) & (0xFF)); }

   public int getTypeCode() { return 29; }

   /**
    * Compares the raw stored int, so the high byte takes part even though getRgb hides it.
    */
   public boolean equals(Object another) {
     if (another instanceof DsColor)
       return ((DsColor)another).rgb == this.rgb;
     else
       return false;
   }

   public Object clone() {
     return new DsColor(rgb);
   }

   public void copyFrom(Object from) {
     this.rgb = ((DsColor)from).rgb;
   }

  public String toString(FacetValues fv) {
    if(this.isTransparent())
      return "transparent";
    else {
      // Only the first label is followed by a space; the others are run together with the digits
      // before them.
      return "r " + this.getRed() + " g" + this.getGreen() + " b" + this.getBlue();
    }
  }
  
  public String getEditorClassName() {
    return "tridium.ui.editors.DsColorEditor";
  }

  
  // ----------------------------------------------------
  // Get colors which contrast sufficiently 
  // ----------------------------------------------------

  /**
   * Return a black or white color which contrasts sufficiently 
   * to support viewable text.
   */
   public static DsColor getContrastColor(DsColor color)
   {
     DsColor contrast;

     if (color.isTransparent())                  // if transparent, contrast is black
        return new DsColor(BLACK);

     int red   = color.getRed();
     int green = color.getGreen();
     int blue  = color.getBlue();
     // Plain average, not a weighted luminance; for example 200, 100, 30 gives 110, which is not
     // above 110 and falls through to the green test.
     int brite = (red + green + blue)/3;
     // Averages of 111 and above get black text.
     if (brite > 110)
       contrast = new DsColor(BLACK);           // if anything bright, darken it
     else if (green > 170)
       contrast = new DsColor(BLACK);           // looks yellow to most
     else
       contrast = new DsColor(WHITE);           // texts are viewable on this

     return contrast;
   }

  /**
   * Convenience to return a black or white color which contrasts sufficiently 
   * to provide viewable text.
   */
   public static DsColor getContrastColor(int rgb)   { return getContrastColor(new DsColor(rgb)); }

  // ----------------------------------------------------
  // Serialization
  // ----------------------------------------------------
 
  public void writeExternal(ObjectOutput out) throws IOException
  {
    // The full int is written, including any high-byte bits, so transparency survives a write and
    // read.
    out.writeInt(rgb);
  }

  public void readExternal(ObjectInput in) throws IOException
  {
    rgb = in.readInt();
  }

  // ----------------------------------------------------
  // Class info
  // ----------------------------------------------------

  protected static final DataSpeciesInfo info = new DataSpeciesInfo(DsColor.colorClass != null ? DsColor.colorClass : (DsColor.colorClass = loadClass("tridium.foundation.dataspecies.DsColor")));
  private static Class colorClass;

  public DataSpeciesInfo getInfo()
  {
    return info;
  }

  static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  // ----------------------------------------------------
  // Members
  // ----------------------------------------------------

   private int rgb;

  // ----------------------------------------------------
  // Constructors
  // ----------------------------------------------------

  /**
   * Default constructor
   */
  public DsColor()
  {
    this(0);
  }

  /**
   * Construct by the rgb number.
   */
   public DsColor(int rgb)
   {
     this.rgb = rgb;
   }

  /**
   * Construct by the red, green and blue components.
   */
   public DsColor(int red, int green, int blue)
   {
     // Components are not range checked; a red of 256 carries into bit 24, and a negative
     // component borrows from the other channels.
     rgb = (red << 16) + (green << 8) + blue;
   }

  // ----------------------------------------------------
  // Static initializer
  // ----------------------------------------------------

  static
  {    
    // Hide this class from the program.
    info.setProgramAccessible(false);

    // Declares the single rgb field for the species info; the 32 bits match the int written by
    // writeExternal.
    info.add("rgb",
             5, // typeId
             32 // bitLen
            );
  }
}
