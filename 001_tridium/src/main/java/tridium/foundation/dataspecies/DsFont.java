/*
 * Holds a font name, style and point size as one data species, with equality, hashing, copying,
 * text form and externalization all built from those three fields. A new instance starts as
 * Helvetica, style 0, size 12.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

/**
  * A {@code DsFont} encapsulates a font name, size (point
  * size) and style.
  *
  *
  */
public class DsFont extends DataSpecies
{
    /** Get the font name.
      */
    public String getName() { return fontName; }
    
    /**
      * @return the font style
     */
    public int getStyle() { return fontStyle; }

    /** Get the point size of the font.
      */
    public int getSize() { return fontSize; }

    /** Set the font name.
      */
    public void setName(String name) { this.fontName = name; }

    /** Set the font style.
      */
    public void setStyle(int style) { this.fontStyle = style; }

    /** Set the font point size.
      */
    public void setSize(int size) { this.fontSize = size; }

    /**
     * Adds the name's hash to the size shifted into the top byte and the style into the third
     * byte; for Helvetica, style 1, size 12 that is the name hash plus 201326592 plus 65536, with
     * int overflow wrapping.
     */
    public int hashCode() { return fontName.hashCode() + (fontSize << 24) + (fontStyle << 16); }

    public int getTypeCode() { return 46; }
    /**
     * The name String is shared rather than copied, which is enough because Java Strings are
     * immutable.
     */
    public Object clone() { DsFont copy = new DsFont(); copy.fontName = fontName; copy.fontSize = fontSize; copy.fontStyle = fontStyle; return copy; }

    public boolean equals(Object object)
    {
        if (object instanceof DsFont)
        {
            DsFont other = (DsFont)object;
            // Uses the same three fields as hashCode, so equal fonts hash alike; names are
            // compared with case-sensitive String.equals.
            return ((other.fontSize == fontSize) && (other.fontStyle == fontStyle) && other.fontName.equals(fontName));
        }
        return false;
    }

    public void copyFrom(Object object)
    {
        // A non-DsFont argument throws ClassCastException.
        DsFont other = (DsFont)object;
        fontName = other.fontName;
        fontSize = other.fontSize;
        fontStyle = other.fontStyle;
    }

    public String toString(FacetValues fv)
    {
        // Gives name, style and size separated by commas, such as Helvetica,0,12 for the defaults;
        // facets are ignored.
        return (fontName + "," + fontStyle + "," + fontSize);
    }

    public String getEditorClassName() {
        return "tridium.ui.editors.DsFontEditor";
    }

    private String fontName = "Helvetica";
    private int fontSize = 12, fontStyle = 0;

    /** Write data species contents.
      */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // writeUTF stores the name with a two-byte length prefix; readExternal must read name,
        // size and style in this same order, which differs from the toString order.
        out.writeUTF(fontName);
        out.writeInt(fontSize);
        out.writeInt(fontStyle);
    }

    /** Read data species contents.
      */
    public void readExternal(ObjectInput in) throws IOException
    {
        fontName = in.readUTF();
        fontSize = in.readInt();
        fontStyle = in.readInt();
    }
    
    protected static final DataSpeciesInfo info =  new DataSpeciesInfo(
        ((DsFont.dsFontClass!=null) ? DsFont.dsFontClass :(DsFont.dsFontClass=loadClass("tridium.foundation.dataspecies.DsFont"))));
    private static Class dsFontClass;
  
    static
    {
        // Hides the species from program access and registers name, style and size with type codes
        // 9, 5 and 5.
        info.setProgramAccessible(false);
        info.add("name", 9, 0);
        info.add("style", 5, 0);
        info.add("size", 5, 0);
    }

      public DsFont() {}
      /**
       * Arguments come in name, style, size order, matching toString but not the serialized order.
       */
      public DsFont(String name, int style, int size) { fontName = name; fontStyle = style; fontSize = size; }

    public DataSpeciesInfo getInfo() { return info; }

    static Class loadClass(String className) {  try { return Class.forName(className); } catch (ClassNotFoundException e) {  throw new NoClassDefFoundError(e.getMessage()); } }  
}
