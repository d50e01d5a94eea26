/*
 * Pairs one float with the status flags inherited from DsStatusFlags, and converts, compares,
 * copies and serializes the two together. toDxObject and newFromDxObject map to and from
 * DxFloatStatus through the inherited flag converters, and the info block registers the
 * statusFlags, status and value fields.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.datax.DxObject;
import tridium.datax.DxTypeMismatchException;
import tridium.datax.types.DxFloatStatus;
import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

/**
  * A {@code DsFloatStatus} stores its floating point value with status flags.
  *
  *
  */
public class DsFloatStatus extends DsStatusFlags implements DsFloatSource
{

    public float getFloat() { return value; }
    public void setFloat(float newValue) { value = newValue; }

    /**
      * @return the value
     */
    public float getValue() { return value; }

    /**
      * @param value  the value
     */
    public void setValue(float value) { this.value = value; }

    /**
     * defSpecies must implement DsFloatSource; only the value is replaced and the flags stay as
     * they are.
     */
    public void fallbackToDefaultValue(DataSpecies defSpecies) 
    { 
        value = ((DsFloatSource)defSpecies).getFloat();
    }

    public boolean isHistorical() { return true; }    

    /**
      * @return the type code
     */
    public int getTypeCode() { return 44; }

    /**
      * @return a shallow copy of this {@code DsFloatStatus}
     */
    public Object clone() { return new DsFloatStatus(value, flags); }

    /**
     * Against another DsFloatStatus both flags and value must match; against any other
     * DsFloatSource only the float is compared, so a DsFloatTrigger holding the same value is
     * equal whatever this object's flags are.
     */
    public boolean equals(Object object)
    {
        if (object instanceof DsFloatStatus)
        {
            if (flags != ((DsFloatStatus)object).flags) return false;
            return DsFloat.areFloatsEqual(value, ((DsFloatStatus)object).value);
        }
        if (object instanceof DsFloatSource)
            return DsFloat.areFloatsEqual(((DsFloatSource)object).getFloat(), value);
        return false;
    }

    /**
     * A plain DsFloatSource has no flags to take, so flags are cleared to 0; any type that is not
     * a DsFloatSource throws ClassCastException.
     */
    public void copyFrom(Object object)
    {
        if (object instanceof DsFloatStatus)
        {
            flags = ((DsFloatStatus)object).flags;
            value = ((DsFloatStatus)object).value;
        }
        else
        {
            flags = 0;
            value = ((DsFloatSource)object).getFloat();
        }
    }

    private float value;

    /**
     * The value is formatted first, with facets when given, then handed to appendSuperString to
     * add the inherited flag text.
     */
    public String toString(FacetValues fv)
    {
        String valStr;
        if (fv != null)
            valStr = fv.format(value);
        else
            valStr = String.valueOf(value);
        return appendSuperString(valStr, fv);
    }


    /**
      * @return {@code true} for this class
     */
    public boolean supportsDxObject() { return true; }
    
    public DxObject toDxObject()
    {
      return (DxObject) new DxFloatStatus(value, toDxStatusFlags());
    }
    public DataSpecies fromDxObject(DxObject object) throws DxTypeMismatchException
    {
      return (DataSpecies) newFromDxObject(object);
    }

    public static DsFloatStatus newFromDxObject(DxObject object) throws DxTypeMismatchException
    {
        float val = object.getFloat();
        DsStatusFlags flags = fromDxStatusFlags(object);
        return new DsFloatStatus(val, flags);
    }

    /**
     * Five bytes: the flags as one byte, then the four-byte value; readExternal must read them in
     * this same order.
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeByte(flags);
        out.writeFloat(value);
    }
    public void readExternal(ObjectInput in) throws IOException
    {
        flags = in.readByte();
        value = in.readFloat();
    }
    
    protected static final DataSpeciesInfo info =  new DataSpeciesInfo(
        ((DsFloatStatus.dsFloatStatusClass!=null) ? DsFloatStatus.dsFloatStatusClass :(DsFloatStatus.dsFloatStatusClass=loadClass("tridium.foundation.dataspecies.DsFloatStatus"))));
    private static Class dsFloatStatusClass;
  
    static
    {
        info.add("statusFlags", 59, 128);
          info.add("status", 59, 2);
          info.add("value", 7, 0);
      }

      /**
       * The byte and DsStatusFlags constructors pass flags to the superclass; the no-argument one
       * leaves them to the superclass's no-argument constructor.
       */
      public DsFloatStatus() { value = 0; }
      public DsFloatStatus(float v, byte f) { super(f); value = v; }
      public DsFloatStatus(float v, DsStatusFlags f) { super(f); value = v; }

    public DataSpeciesInfo getInfo() { return info; }

    static Class loadClass(String className) {  try { return Class.forName(className); } catch (ClassNotFoundException e) {  throw new NoClassDefFoundError(e.getMessage()); } }  
}
