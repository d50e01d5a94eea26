package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

/**
  This class holds an int (x,y)
 
 */

public final class DsPoint
    extends DataSpecies
{
    public DsPoint() {}
    public DsPoint(DsPoint p) {copyFrom(p);}

    public DsPoint(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    /**
     * The int cast is a no-op because x is already an int; the getter and setter are plain field
     * access with no range check.
     */
    public final int getX() {return (int)x;}
    public final void setX(int v) { x = v; }

    public final int getY() {return (int)y;}
    public final void setY(int v) { y = v; }

    /**
     * Return the type code.
     */
    public final int getTypeCode() { return 56; }

    /**
     * Return whether the specified object has the same
     * contents as this.
     */
    public final boolean equals(Object obj)
    {
        // instanceof is false for null, so equals(null) returns false rather than throwing.
        if ((obj instanceof DsPoint))
        {
            return (((DsPoint)obj).x == x &&
                    ((DsPoint)obj).y == y);
        }
        return false;
    }
    /**
     * Clone a new object with contents from this.
     */
    public final Object clone()
    {
        // Builds a separate instance from the two ints, so later changes to the clone never reach
        // this point.
        return new DsPoint(x, y);
    }

    /**
     * Copy the contents from a similar object to this.
     */
    public final void copyFrom(Object src)
    {
        // Throws ClassCastException if src is not a DsPoint, and NullPointerException if src is
        // null.
        DsPoint other = (DsPoint)src;
        this.x = other.x;
        this.y = other.y;
    }

    /**
     * Return a string representation.
     */
    public final String toString(FacetValues f)
    {
        // Prints "x,y" with no spaces or brackets, for example 3 and -4 give "3,-4".
        return new StringBuffer().append(x).append(",").append(y).toString();
    }

    /**
     * getEditorClassName
     */
    public final String getEditorClassName()
    {
        return "tridium.ui.editors.DsPointEditor";
    }

    /**
     * Write the serializable form of the object
     * to the specified output stream.
     */
    public final void writeExternal(ObjectOutput out)
        throws IOException
    {
        // The stream form is exactly eight bytes, x then y, and readExternal must read them in the
        // same order.
        out.writeInt(x);
        out.writeInt(y);
    }

    /**
     * Read the serializable form of the object
     * from the specified input stream.
     */
    public final void readExternal(ObjectInput in)
        throws IOException
    {
        x = in.readInt();
        y = in.readInt();
    }

    ////////////////////////////////////////////////////////
    // DataSpeciesable Interface
    ////////////////////////////////////////////////////////

    /**
     * Get metadata for this object
     * (provides dynamic inspection of this class).
     */
    public final DataSpeciesInfo getInfo() { return info; }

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

    ////////////////////////////////////////////////////////
    // Attributes
    ////////////////////////////////////////////////////////

    public int x;
    public int y;

    /////////////////////////////////////////////////////////
    // Static initializer
    ///////////////////////////////////////////////////////

    static
    {
        // The metadata is built once when the class loads; the cached Class is looked up by name
        // only the first time.
        info = new DataSpeciesInfo(
            (DsPoint.dsPointClass != null) ? DsPoint.dsPointClass : (dsPointClass = loadClass("tridium.foundation.dataspecies.DsPoint")) );

        // Registers both coordinates as fields of the same kind, in the same order as the
        // serialized form.
        info.add("x", (byte)5, 0);
        info.add("y", (byte)5, 0);
    }

    private static Class dsPointClass;
}
