/*
 * Wraps a single int so it can act as a DataSpecies: it is copied, compared, formatted, streamed
 * and converted to and from the DxObject form. Interoperation with other integer holders goes
 * through the DsIntegerSource interface, so equals and copyFrom accept any source, not just
 * DsInteger. Streaming is a single writeInt/readInt of the value. The static info block registers
 * one "int" property for reflection.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.datax.DxObject;
import tridium.datax.DxTypeMismatchException;
import tridium.datax.types.DxInteger;
import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

/**
 * DsInteger is the primitive Integer data value class.
 */
public final 
class DsInteger 
    extends DataSpecies
    implements DsIntegerSource
{

////////////////////////////////////////////////////////////////////////
//  Methods
////////////////////////////////////////////////////////////////////////

    public final int getInt()
    {
        return value;
    }

    public final void setInt(int value)
    {
        this.value = value;
    }

    public final int getTypeCode()
    {
        return 5;
    }

    public final Object clone()
    {
        return new DsInteger(value);
    }

    public final boolean equals(Object what)
    {
        // Any DsIntegerSource can compare equal, so a DsInteger holding 7 equals another source
        // whose getInt returns 7.
        if( !(what instanceof DsIntegerSource ) )
            return false;
            
        return ((DsIntegerSource)what).getInt() == value;    
    }

    public final void copyFrom(Object what)
    {
        // Throws ClassCastException when the argument is not a DsIntegerSource.
        value = ((DsIntegerSource)what).getInt();
    }

    public final String toString(FacetValues facets)
    {
        // With facets the value is rendered by facets.toTag; without them it is the plain decimal
        // text, such as "42".
        if(facets != null)
            return facets.toTag(value);

        return String.valueOf(value);
    }
    
    public final String getEditorClassName()
    {
        return "tridium.ui.editors.DsIntegerEditor";
    }
    
    public final boolean supportsDxObject()
    {
        return true;
    }
    
    public final DxObject toDxObject()
    {
        return new DxInteger(value);
    }
    
    public final DataSpecies fromDxObject(DxObject dxObj)
        throws DxTypeMismatchException {
        
        // A new instance is returned; this instance is left unchanged.
        return new DsInteger(dxObj.getInt());
    }

    public final void writeExternal(ObjectOutput out)
        throws IOException
    {
        out.writeInt(value);
    }
    
    public final void readExternal(ObjectInput in)
        throws IOException
    {
        value = in.readInt();
    }
    
    public final DataSpeciesInfo getInfo() 
    { 
        return info; 
    }

 /**
  * Turns a missing class into a NoClassDefFoundError so the static info field can be initialized
  * without a checked exception.
  */
 static Class loadClass(String name)
 {
   try
   {
     return Class.forName(name);
   }
   catch (ClassNotFoundException e)
   {
     throw new NoClassDefFoundError(e.getMessage());
   }
 }

 private static Class integerClass;
 protected static final DataSpeciesInfo info = new DataSpeciesInfo(integerClass != null ? integerClass : (integerClass = loadClass("tridium.foundation.dataspecies.DsInteger")));

 static
 {
   info.add("int", 5, 16);
 }

////////////////////////////////////////////////////////////////////////
//  Constructors
////////////////////////////////////////////////////////////////////////

    public DsInteger()
    {
    }

    public DsInteger(int value)
    {
        this.value = value;
    }

    /**
     * The Integer is auto-unboxed, so passing null throws NullPointerException.
     */
    public DsInteger(Integer i)
    {
        this.value = i;
    }

////////////////////////////////////////////////////////////////////////
//  Attributes
////////////////////////////////////////////////////////////////////////

    public int value;
}
