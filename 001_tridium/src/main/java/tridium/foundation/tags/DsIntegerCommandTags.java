/*
 * Keeps four editable labels for a command's manual and emergency set and auto states, and
 * supports comparing, copying, formatting and externalizing them. The write and read methods
 * handle the strings in the same fixed order, and that order is the stored format. Apart from the
 * type code it reports, the class behaves exactly like DsFloatCommandTags. A DataSpeciesInfo
 * shared by all instances is created at class load, and the static block then lists the four
 * labels on it as properties.
 */
package tridium.foundation.tags;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

public class DsIntegerCommandTags extends DsTags
{

    ////////////////////////////////////////////////////////////////
    //  Constructors
    ////////////////////////////////////////////////////////////////

    public DsIntegerCommandTags()
    {
    }

    ////////////////////////////////////////////////////////////////
    //  Fields
    ////////////////////////////////////////////////////////////////

    protected static final DataSpeciesInfo info =
        new DataSpeciesInfo(DsIntegerCommandTags.ownClass != null ? DsIntegerCommandTags.ownClass : (ownClass = loadClass("tridium.foundation.tags.DsIntegerCommandTags")));
    /**
     * Still null when info's initializer reads it, because static initializers run in text order;
     * loadClass assigns it, and this declaration has no initializer to overwrite the result.
     */
    private static Class ownClass;

    /**
     * The defaults keep each label non-null until a setter or readExternal replaces it.
     */
    private String manualSet = "Set";
    private String manualAuto = "Auto";

    private String emergencySet = "Emergency Set";
    private String emergencyAuto = "Emergency Auto";

    ////////////////////////////////////////////////////////////////
    //  Get/set
    ////////////////////////////////////////////////////////////////

    public final String getManualSet() { return this.manualSet; }
    public final String getManualAuto() { return this.manualAuto; }

    public final String getEmergencySet() { return this.emergencySet; }
    public final String getEmergencyAuto() { return this.emergencyAuto; }

    public final void setManualSet(String s) { this.manualSet = s; }
    public final void setManualAuto(String s) { this.manualAuto = s; }

    public final void setEmergencySet(String s) { this.emergencySet = s; }
    public final void setEmergencyAuto(String s) { this.emergencyAuto = s; }

    ////////////////////////////////////////////////////////////////
    // DataSpecies overrides
    ////////////////////////////////////////////////////////////////

    public final int getTypeCode() { return 74; }

    public boolean equals(Object o)
    {
        DsIntegerCommandTags t;
        if (!(o instanceof DsIntegerCommandTags)) return false;
        t = (DsIntegerCommandTags)o;
        // Uses this object's strings as receivers of equals, so none may be null; a non-matching
        // type, null included, returns false.
        return this.manualSet.equals(t.manualSet) &&
               this.manualAuto.equals(t.manualAuto) &&
               this.emergencySet.equals(t.emergencySet) &&
               this.emergencyAuto.equals(t.emergencyAuto);
    }

    public Object clone()
    {
        // Filled in by copyFrom so that clone and copyFrom stay in step; the String references are
        // shared, and they cannot change.
        DsIntegerCommandTags copy = new DsIntegerCommandTags();
        copy.copyFrom(this);
        return copy;
    }

    public void copyFrom(Object o)
    {
        // The cast throws ClassCastException when o is another type.
        DsIntegerCommandTags src = (DsIntegerCommandTags)o;
        this.manualSet = src.manualSet;
        this.manualAuto = src.manualAuto;
        this.emergencySet = src.emergencySet;
        this.emergencyAuto = src.emergencyAuto;
    }

    /**
     * Does not use f; the default labels give "Set, Auto, Emergency Set, Emergency Auto".
     */
    public String toString(FacetValues f)
    {
        StringBuffer buf = new StringBuffer();
        buf.append(this.manualSet).append(", ");
        buf.append(this.manualAuto).append(", ");
        buf.append(this.emergencySet).append(", ");
        buf.append(this.emergencyAuto);
        return buf.toString();
    }

    public String getEditorClassName()  { return "tridium.ui.editors.DsTagsEditor"; }

    ////////////////////////////////////////////////////////////////
    //  Serialization
    ////////////////////////////////////////////////////////////////

    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        // Write order is manual set, manual auto, emergency set, emergency auto; readExternal
        // depends on it.
        out.writeUTF(this.manualSet);
        out.writeUTF(this.manualAuto);
        out.writeUTF(this.emergencySet);
        out.writeUTF(this.emergencyAuto);
    }

    public void readExternal(ObjectInput in)
        throws IOException
    {
        // The reads mirror the write order one for one; a stream that ends early raises
        // EOFException.
        this.manualSet = in.readUTF();
        this.manualAuto = in.readUTF();
        this.emergencySet = in.readUTF();
        this.emergencyAuto = in.readUTF();
    }

    ////////////////////////////////////////////////////////////////
    //  Config properties
    ////////////////////////////////////////////////////////////////

    static
    {
        // info already exists here since this block follows its declaration; the four names match
        // the fields.
        info.setProgramAccessible(false);
        info.add("manualSet",                    9, 0);
        info.add("manualAuto",                   9, 0);
        info.add("emergencySet",                 9, 0);
        info.add("emergencyAuto",                9, 0);
    }

    ////////////////////////////////////////////////////////////////
    //  Data info
    ////////////////////////////////////////////////////////////////

    public DataSpeciesInfo getInfo() { return info; }

    /**
     * A ClassNotFoundException becomes NoClassDefFoundError, keeping only its message.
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
