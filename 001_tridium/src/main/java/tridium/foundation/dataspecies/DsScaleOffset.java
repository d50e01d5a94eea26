package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

 /**
 DsScaleOffset class.

 */
public class DsScaleOffset
    extends DataSpecies
{
  /**
   * The identity transform: a value times 1 plus 0 is unchanged.
   */
  public DsScaleOffset(){ scale = 1.0F; offset = 0.0F; }

  public DsScaleOffset(float s, float o) { scale = s; offset = o; }

  public DsScaleOffset(DsScaleOffset c) { copyFrom(c); }

  public float getScale()  { return scale; }
  public float getOffset() {  return offset;  }
  public void setScale(float scale)    { this.scale = scale; }
  public void setOffset(float offset)  { this.offset = offset;   }

  /**
   * The same text as toString, for example scale 2 and offset 0.5 give " * 2.0 + 0.5".
   */
  public String getScaleOffset()
  {
    return " * " + scale + " + " + offset;
  }

  /**
   * Return the type code.
   */
  public int getTypeCode() { return 114; }

  /**
   * Clone a new object with contents from this.
   */
  public Object clone(){  return new DsScaleOffset(this);  }

  /**
   * Copy the contents from a similar object to this.
   */
  public void copyFrom(Object src)
  {
    DsScaleOffset from = (DsScaleOffset)src;
    scale = from.scale;
    offset = from.offset;
  }

  /**
   * Return whether the specified object has the same
   * contents as this.
   */
  public boolean equals(Object obj)
  {
    if( !(obj instanceof DsScaleOffset) ) return false;
    DsScaleOffset other = (DsScaleOffset)obj;
    // Compares through DsFloat.areFloatsEqual rather than ==.
    return ((DsFloat.areFloatsEqual(scale,other.scale)) && (DsFloat.areFloatsEqual(offset,other.offset)));
  }

  /**
   * Return a string representation.
   */
  public String toString(FacetValues f)
  {
    return " * " + scale + " + " + offset;
  }

  public String toDebugString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append(" * " +scale + " + " + offset);
    return buf.toString();
  }

  /**
     * getEditorClassName
     */
    public String getEditorClassName()
    {
        return "tridium.ui.editors.DsScaleOffsetEditor";
    }

    /**
     * Write the serializable form of the object
     * to the specified output stream.
     */
    public void writeExternal(ObjectOutput out)
        throws IOException
    {
      // Eight bytes, scale then offset, and readExternal reads them back in that order.
      out.writeFloat(scale);
      out.writeFloat(offset);
    }

    /**
     * Read the serializable form of the object
     * from the specified input stream.
     */
    public void readExternal(ObjectInput in)
        throws IOException
    {
      scale = in.readFloat();
      offset = in.readFloat();
    }

    ////////////////////////////////////////////////////////
    // DataSpeciesable Interface
    ////////////////////////////////////////////////////////

    /**
     * Get metadata for this object
     * (provides dynamic inspection of this class).
     */
    public DataSpeciesInfo getInfo() { return info; }

    /**
     * Helper used to load classes by name.
     */
    static Class loadClass(String classname)
    {
        try { return Class.forName(classname); }
        catch(ClassNotFoundException e)
            { throw new NoClassDefFoundError(e.getMessage()); }
    }

    /** Static metadata for this class */
    protected static final DataSpeciesInfo info;

    /**
     * These initializers run before the constructor bodies, which then overwrite them.
     */
    private float scale = 1.0F;
    private float offset = 0.0F;


    /////////////////////////////////////////////////////////
    // Static initializer
    ///////////////////////////////////////////////////////

    static
    {
        info = new DataSpeciesInfo(
            (DsScaleOffset.dsScaleOffsetClass != null) ? DsScaleOffset.dsScaleOffsetClass : (dsScaleOffsetClass = loadClass("tridium.foundation.dataspecies.DsScaleOffset")) );

      info.add("scale", (byte)7, 0);
      info.add("offset", (byte)7, 0);
    }

    private static Class dsScaleOffsetClass;
}
