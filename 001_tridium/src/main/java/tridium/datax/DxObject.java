/*
 * Abstract base for every DataX value type. It stores a fixed type code and gives typed getters
 * and setters that, by default, throw DxTypeMismatchException with the actual code and the
 * requested one. Subclasses supply the string form and stream read and write, and each subclass
 * overrides only the accessors it supports. The static create factory maps a type code to a new
 * empty instance, which readExternal can then fill from a stream.
 */
package tridium.datax;

import java.io.IOException;

import tridium.datax.io.DxInputStream;
import tridium.datax.io.DxOutputStream;
import tridium.datax.types.DxBoolean;
import tridium.datax.types.DxBooleanStatus;
import tridium.datax.types.DxBooleanTags;
import tridium.datax.types.DxByteArray;
import tridium.datax.types.DxDouble;
import tridium.datax.types.DxFloat;
import tridium.datax.types.DxFloatStatus;
import tridium.datax.types.DxHeterogeneousArray;
import tridium.datax.types.DxHomogeneousArray;
import tridium.datax.types.DxInteger;
import tridium.datax.types.DxIntegerStatus;
import tridium.datax.types.DxIntegerTags;
import tridium.datax.types.DxLong;
import tridium.datax.types.DxNull;
import tridium.datax.types.DxStatusFlags;
import tridium.datax.types.DxString;
import tridium.datax.types.DxTimestamp;
import tridium.datax.types.DxUnknown;

/**
 * DxObject defines the interface implemented by all DataX
 * object classes.
 */
public abstract class DxObject
    implements DxConst
{
    /**
     * Looks the name up in TC_TYPES by type code; a code outside the table's 0 to 17 range raises
     * ArrayIndexOutOfBoundsException.
     */
    public final String getTypeName()
    {
        return TC_TYPES[type];
    }

    public String toString()
    {
        return getString();
    }

    /**
     * Comparison is unsupported by default and throws IllegalStateException rather than a type
     * mismatch. DxSet.sort works only on columns whose type overrides this method.
     */
    public int compareTo(DxObject dxo)
        throws DxTypeMismatchException
    {
        throw new IllegalStateException("Not supported");
    }

    public DxObject[] getArray()
        throws DxTypeMismatchException
    {
        // The mismatch exception gets this object's actual type and the type the caller asked for,
        // here the heterogeneous array code.
        throw new DxTypeMismatchException(type, TC_HETEROGENEOUS_ARRAY);
    }

    public boolean getBoolean()
        throws DxTypeMismatchException
    {
        throw new DxTypeMismatchException(type, TC_BOOLEAN);
    }

    public int getInt()
        throws DxTypeMismatchException
    {
        throw new DxTypeMismatchException(type, TC_INTEGER);
    }

    public long getLong()
        throws DxTypeMismatchException
    {
        throw new DxTypeMismatchException(type, TC_LONG);
    }

    public float getFloat()
        throws DxTypeMismatchException
    {
        throw new DxTypeMismatchException(type, TC_FLOAT);
    }

    public double getDouble()
        throws DxTypeMismatchException
    {
        throw new DxTypeMismatchException(type, TC_DOUBLE);
    }

    abstract public String getString();

    public long getTimestamp()
        throws DxTypeMismatchException
    {
        throw new DxTypeMismatchException(type, TC_TIMESTAMP);
    }

    /**
     * Unlike the other getters, this one does not throw. A type without status returns a newly
     * constructed DxStatusFlags on each call.
     */
    public DxStatusFlags getStatusFlags()
        throws DxTypeMismatchException
    {
        return new DxStatusFlags();
    }

    public byte[] getByteArray()
        throws DxTypeMismatchException
    {
        throw new DxTypeMismatchException(type, TC_BYTE_ARRAY);
    }

    // Setters

    public void setArray(DxObject[] array)
        throws DxTypeMismatchException
    {
        // Setters follow the same pattern as the getters: each throws a mismatch that names the
        // type code it would have written.
        throw new DxTypeMismatchException(type, TC_HETEROGENEOUS_ARRAY);
    }

    public void setBoolean(boolean value)
        throws DxTypeMismatchException
    {
        throw new DxTypeMismatchException(type, TC_BOOLEAN);
    }

    public void setInt(int value)
        throws DxTypeMismatchException
    {
        throw new DxTypeMismatchException(type, TC_INTEGER);
    }

    public void setLong(long value)
        throws DxTypeMismatchException
    {
        throw new DxTypeMismatchException(type, TC_LONG);
    }

    public void setFloat(float value)
        throws DxTypeMismatchException
    {
        throw new DxTypeMismatchException(type, TC_FLOAT);
    }

    public void setDouble(double value)
        throws DxTypeMismatchException
    {
        throw new DxTypeMismatchException(type, TC_DOUBLE);
    }

    public void setString(String value)
        throws DxTypeMismatchException
    {
        throw new DxTypeMismatchException(type, TC_STRING);
    }

    public void setTimestamp(long value)
        throws DxTypeMismatchException
    {
        throw new DxTypeMismatchException(type, TC_TIMESTAMP);
    }

    // externalization methods
    abstract public void writeExternal(DxOutputStream dos) throws IOException;
    /**
     * readExternal fills an existing instance in place, which pairs with create building an empty
     * instance for a given code.
     */
    abstract public void readExternal(DxInputStream dis) throws IOException;

    // Factory
    public static DxObject create(int type)
    {
        // TC_VARIABLE has no case, so it and any unlisted code, including negative ones, fall
        // through to a DxUnknown built with that code. For example, create(1) yields a DxUnknown
        // and create(7) yields a DxFloat.
        switch (type)
        {
            // Constants
            case TC_NULL :
                return new DxNull();
            case TC_HOMOGENEOUS_ARRAY :
                return new DxHomogeneousArray();
            case TC_HETEROGENEOUS_ARRAY :
                return new DxHeterogeneousArray();
            case TC_BOOLEAN :
                return new DxBoolean();
            case TC_INTEGER :
                return new DxInteger();
            case TC_LONG :
                return new DxLong();
            case TC_FLOAT :
                return new DxFloat();
            case TC_DOUBLE :
                return new DxDouble();
            case TC_STRING :
                return new DxString();
            case TC_TIMESTAMP :
                return new DxTimestamp();
            case TC_STATUS_FLAGS :
                return new DxStatusFlags();
            case TC_BOOLEAN_STATUS :
                return new DxBooleanStatus();
            case TC_INTEGER_STATUS :
                return new DxIntegerStatus();
            case TC_FLOAT_STATUS :
                return new DxFloatStatus();
            case TC_BOOLEAN_TAGS :
                return new DxBooleanTags();
            case TC_INTEGER_TAGS :
                return new DxIntegerTags();
            case TC_BYTE_ARRAY :
                return new DxByteArray();
        }
        return new DxUnknown(type);
    }

    /////////////////////////////////////////////////////////////////
    // Instance Fields
    /////////////////////////////////////////////////////////////////

    public final int type;

    /////////////////////////////////////////////////////////////////
    // Protected constructors
    /////////////////////////////////////////////////////////////////

    protected DxObject(int type)
    {
        // type is final, so an object's type code never changes after construction.
        this.type = type;
    }
}
