/*
 * Maps a boolean to one of two editable labels and back. format picks a label, parse accepts only
 * an exact label, and list offers both labels in true-then-false order. The pair also converts to
 * and from a DxBooleanTags exchange object, and it supports equality, copying, a text form and
 * externalized I/O in one fixed order. At class load, the two labels are registered as properties
 * on a static DataSpeciesInfo that every instance shares.
 */
package tridium.foundation.tags;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.datax.DxObject;
import tridium.datax.DxTypeMismatchException;
import tridium.datax.types.DxBooleanTags;
import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.util.TextException;

public class DsBooleanEnumTags extends DsTags
{
////////////////////////////////////////////////////////////////
//  Constructors
////////////////////////////////////////////////////////////////

    public DsBooleanEnumTags()
    {
    }

    /**
     * Stores the labels as given, in place of the defaults below.
     */
    public DsBooleanEnumTags(String active, String inactive)
    {
        this.active = active;
        this.inactive = inactive;
    }

////////////////////////////////////////////////////////////////
//  Fields
////////////////////////////////////////////////////////////////

    protected static final DataSpeciesInfo info =
        new DataSpeciesInfo(DsBooleanEnumTags.ownClass != null ? DsBooleanEnumTags.ownClass : (ownClass = loadClass("tridium.foundation.tags.DsBooleanEnumTags")));
    /**
     * Filled by loadClass while info is initialized, because static initializers run in text order
     * and this declaration sets no value of its own.
     */
    private static Class ownClass;

    private String active = "Active";
    private String inactive = "Inactive";

////////////////////////////////////////////////////////////////
//  Tags utility methods
////////////////////////////////////////////////////////////////

    public String format(boolean b)
    {
        // true yields the active label, and false yields the inactive one.
        return b ? this.active : this.inactive;
    }

    public boolean parse(String s)
        throws TextException
    {
        // The match is exact and case-sensitive, and the active label is checked first, so if both
        // labels hold the same text, parse returns true. A null s throws NullPointerException
        // here.
        if (s.equals(this.active)) return true;
        if (s.equals(this.inactive)) return false;
        // Any text that matches neither label, such as "active" in lower case, raises
        // TextException carrying the input.
        throw new TextException(801, s);
    }

    public String[] list()
    {
        // Builds a new array on each call, so changing it does not alter the labels.
        return new String[] { this.active, this.inactive };
    }

////////////////////////////////////////////////////////////////
//  Get/set
////////////////////////////////////////////////////////////////

    public final String getActive() { return this.active; }
    public final String getInactive() { return this.inactive; }

    public final void setActive(String s) { this.active = s; }
    public final void setInactive(String s) { this.inactive = s; }

////////////////////////////////////////////////////////////////
// DataSpecies overrides
////////////////////////////////////////////////////////////////

    public final int getTypeCode() { return 70; }

    public boolean equals(Object o)
    {
        DsBooleanEnumTags t;
        if (!(o instanceof DsBooleanEnumTags)) return false;
        t = (DsBooleanEnumTags)o;
        // Compares both labels with String.equals; anything that is not this type, null included,
        // gives false.
        return this.active.equals(t.active) &&
               this.inactive.equals(t.inactive);
    }

    public Object clone()
    {
        // Built through copyFrom; the copy shares the String references, which cannot change.
        DsBooleanEnumTags copy = new DsBooleanEnumTags();
        copy.copyFrom(this);
        return copy;
    }

    public void copyFrom(Object o)
    {
        // The cast throws ClassCastException when o is another type.
        DsBooleanEnumTags src = (DsBooleanEnumTags)o;
        this.active = src.active;
        this.inactive = src.inactive;
    }

    /**
     * f is not used; the defaults give "Active, Inactive".
     */
    public String toString(FacetValues f)
    {
        StringBuffer buf = new StringBuffer();
        buf.append(this.active).append(", ");
        buf.append(this.inactive);
        return buf.toString();
    }

    public String getEditorClassName()  { return "tridium.ui.editors.DsTagsEditor"; }

    public boolean supportsDxObject() { return true; }

    public DxObject toDxObject()
    {
        return new DxBooleanTags(this.active, this.inactive);
    }

    public DataSpecies fromDxObject(DxObject dxo)
        throws DxTypeMismatchException
    {
        // The result is a new object built only from dxo; this instance is not changed.
        return newFromDxObject(dxo);
    }

    public static DsBooleanEnumTags newFromDxObject(DxObject dxo)
        throws DxTypeMismatchException
    {
        // The cast requires a DxBooleanTags; any other DxObject fails with ClassCastException.
        DxBooleanTags s = (DxBooleanTags)dxo;
        return new DsBooleanEnumTags(s.getActive(), s.getInactive());
    }

////////////////////////////////////////////////////////////////
//  Serialization
////////////////////////////////////////////////////////////////

    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        // The order here must match readExternal: active first, then inactive.
        out.writeUTF(this.active);
        out.writeUTF(this.inactive);
    }

    public void readExternal(ObjectInput in)
        throws IOException
    {
        this.active = in.readUTF();
        this.inactive = in.readUTF();
    }

////////////////////////////////////////////////////////////////
//  Config properties
////////////////////////////////////////////////////////////////

    static
    {
        // Registers the two label properties after info exists, since this block follows its
        // declaration.
        info.setProgramAccessible(false);
        info.add("active",                  9, 0);
        info.add("inactive",                9, 0);
    }

////////////////////////////////////////////////////////////////
//  Data info
////////////////////////////////////////////////////////////////

    public DataSpeciesInfo getInfo() { return info; }

    /**
     * Turns a missing class into NoClassDefFoundError so that it can be thrown from the static
     * initializer.
     */
    static Class loadClass(String name)
    {
        try { return Class.forName(name); }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
