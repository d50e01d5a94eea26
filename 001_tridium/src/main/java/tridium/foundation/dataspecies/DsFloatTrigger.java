/*
 * Holds a single float trigger value readable through DsFloatSource, with equality, copying and
 * externalization all based on that one float.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpeciesInfo;

/**
  * A {@code DsFloatTrigger} contains a floating point value
  *
  *
  */
public final class DsFloatTrigger extends DsTrigger implements DsFloatSource
{

    public final float getFloat() { return value; }
    public final void setFloat(float newValue) { value = newValue; }

    /**
      * @return the value
     */
    public final float getValue() { return value; }

    /**
      * @param value  the value
     */
    public final void setValue(float value) { this.value = value; }


    /**
     * Float.isNaN is needed because NaN never equals itself under ==.
     */
    public final boolean isNaN() { return Float.isNaN(value); }
    /**
      * @return the type code
     */
    public final int getTypeCode() { return 45; }
    /**
      * @return a cloned {@code DsFloatTrigger}
     */
    public final Object clone() { return new DsFloatTrigger(value); }

    /**
     * Any DsFloatSource with the same float is equal, including a DsFloatStatus whose flags are
     * set, since only getFloat is compared.
     */
    public final boolean equals(Object object)
    {
        if (object instanceof DsFloatSource)
        {
            return DsFloat.areFloatsEqual(((DsFloatSource)object).getFloat(), value);
        }
        return false;
    }

    /**
     * Takes the value from any DsFloatSource; other types throw ClassCastException.
     */
    public final void copyFrom(Object object)
    {
        value = ((DsFloatSource)object).getFloat();
    }

    public final String getEditorClassName() {
        return "tridium.ui.editors.DsFloatEditor";
    }

    private float value;

    /**
     * The serialized form is just the four-byte float, read back by readExternal.
     */
    public final void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeFloat(value);
    }

    public final void readExternal(ObjectInput in) throws IOException
    {
        value = in.readFloat();
    }

    protected static final DataSpeciesInfo info =  new DataSpeciesInfo(
        ((DsFloatTrigger.dsFloatTriggerClass!=null) ? DsFloatTrigger.dsFloatTriggerClass :(DsFloatTrigger.dsFloatTriggerClass=loadClass("tridium.foundation.dataspecies.DsFloatTrigger"))));
    private static Class dsFloatTriggerClass;
  
    static
    {
        info.add("value", 7, 0);
    }


    /**
      * Constructor
     */
    public DsFloatTrigger() { value=0; }
    public DsFloatTrigger(float value) { this.value = value; }
    /**
     * Unboxes the Float, so a null argument throws NullPointerException.
     */
    public DsFloatTrigger(Float value) { this.value = value.floatValue(); }
    /**
     * Reads the DsFloat's value field directly rather than through getFloat.
     */
    public DsFloatTrigger(DsFloat other) { this.value = other.value; }

    public final DataSpeciesInfo getInfo() { return info; }

    static Class loadClass(String className) {  try { return Class.forName(className); } catch (ClassNotFoundException e) {  throw new NoClassDefFoundError(e.getMessage()); } }  
}
