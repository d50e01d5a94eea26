/*
 * Holds six editable display strings for a command's manual and emergency active, inactive and
 * auto states, and gives them field-by-field equality, copying, a comma-joined text form and
 * externalized I/O. writeExternal and readExternal move the six strings in one fixed order, so the
 * two methods must change together or stored data is read back into the wrong fields. When the
 * class loads, it builds one DataSpeciesInfo that every instance shares. The static block then
 * marks that info not program accessible and registers each string under its field name.
 */
package tridium.foundation.tags;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

public class DsBooleanCommandTags extends DsTags
{
////////////////////////////////////////////////////////////////
//  Constructors
////////////////////////////////////////////////////////////////

    public DsBooleanCommandTags()
    {
    }

////////////////////////////////////////////////////////////////
//  Fields
////////////////////////////////////////////////////////////////

    protected static final DataSpeciesInfo info =
        new DataSpeciesInfo(DsBooleanCommandTags.ownClass != null ? DsBooleanCommandTags.ownClass : (ownClass = loadClass("tridium.foundation.tags.DsBooleanCommandTags")));
    /**
     * Declared after info, yet info's initializer reads it; static initializers run in text order,
     * so it is still null at that point and loadClass fills it. Because this declaration has no
     * initializer of its own, the loaded class is not reset afterwards.
     */
    private static Class ownClass;

    /**
     * Each label starts with a non-null default, and the setters and readExternal replace it.
     */
    private String manualActive = "Active";
    private String manualInactive = "Inactive";
    private String manualAuto = "Auto";

    private String emergencyActive = "Emergency Active";
    private String emergencyInactive = "Emergency Inactive";
    private String emergencyAuto = "Emergency Auto";

////////////////////////////////////////////////////////////////
//  Get/set
////////////////////////////////////////////////////////////////

    public final String getManualActive() { return this.manualActive; }
    public final String getManualInactive() { return this.manualInactive; }
    public final String getManualAuto() { return this.manualAuto; }

    public final String getEmergencyActive() { return this.emergencyActive; }
    public final String getEmergencyInactive() { return this.emergencyInactive; }
    public final String getEmergencyAuto() { return this.emergencyAuto; }

    public final void setManualActive(String s) { this.manualActive = s; }
    public final void setManualInactive(String s) { this.manualInactive = s; }
    public final void setManualAuto(String s) { this.manualAuto = s; }

    public final void setEmergencyActive(String s) { this.emergencyActive = s; }
    public final void setEmergencyInactive(String s) { this.emergencyInactive = s; }
    public final void setEmergencyAuto(String s) { this.emergencyAuto = s; }

////////////////////////////////////////////////////////////////
// DataSpecies overrides
////////////////////////////////////////////////////////////////

    public final int getTypeCode() { return 72; }

    /**
     * Calls String.equals on this object's six strings in order, so none of them may be null here.
     * Anything that is not this type, null included, gives false.
     */
    public boolean equals(Object o)
    {
        DsBooleanCommandTags t;
        if (!(o instanceof DsBooleanCommandTags)) return false;
        t = (DsBooleanCommandTags)o;
        return this.manualActive.equals(t.manualActive) &&
               this.manualInactive.equals(t.manualInactive) &&
               this.manualAuto.equals(t.manualAuto) &&
               this.emergencyActive.equals(t.emergencyActive) &&
               this.emergencyInactive.equals(t.emergencyInactive) &&
               this.emergencyAuto.equals(t.emergencyAuto);
    }

    public Object clone()
    {
        // A default instance is overwritten through copyFrom, so clone and copyFrom cannot drift
        // apart; the copy shares the String references, which cannot change.
        DsBooleanCommandTags copy = new DsBooleanCommandTags();
        copy.copyFrom(this);
        return copy;
    }

    public void copyFrom(Object o)
    {
        // The cast throws ClassCastException when o is another type.
        DsBooleanCommandTags src = (DsBooleanCommandTags)o;
        this.manualActive = src.manualActive;
        this.manualInactive = src.manualInactive;
        this.manualAuto = src.manualAuto;
        this.emergencyActive = src.emergencyActive;
        this.emergencyInactive = src.emergencyInactive;
        this.emergencyAuto = src.emergencyAuto;
    }

    /**
     * The FacetValues argument is not used; with the defaults the result is "Active, Inactive,
     * Auto, Emergency Active, Emergency Inactive, Emergency Auto".
     */
    public String toString(FacetValues f)
    {
        StringBuffer buf = new StringBuffer();
        buf.append(this.manualActive).append(", ");
        buf.append(this.manualInactive).append(", ");
        buf.append(this.manualAuto).append(", ");
        buf.append(this.emergencyActive).append(", ");
        buf.append(this.emergencyInactive).append(", ");
        buf.append(this.emergencyAuto);
        return buf.toString();
    }

    /**
     * The editor is named by a class-name string, so renaming that class is not caught by the
     * compiler.
     */
    public String getEditorClassName()  { return "tridium.ui.editors.DsTagsEditor"; }

////////////////////////////////////////////////////////////////
//  Serialization
////////////////////////////////////////////////////////////////

    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        // writeUTF stores a two-byte length, so a string whose encoding exceeds 65535 bytes raises
        // UTFDataFormatException.
        out.writeUTF(this.manualActive);
        out.writeUTF(this.manualInactive);
        out.writeUTF(this.manualAuto);
        out.writeUTF(this.emergencyActive);
        out.writeUTF(this.emergencyInactive);
        out.writeUTF(this.emergencyAuto);
    }

    public void readExternal(ObjectInput in)
        throws IOException
    {
        // Reads in exactly the order writeExternal writes. Input that ends early raises
        // EOFException and leaves the remaining fields as they were.
        this.manualActive = in.readUTF();
        this.manualInactive = in.readUTF();
        this.manualAuto = in.readUTF();
        this.emergencyActive = in.readUTF();
        this.emergencyInactive = in.readUTF();
        this.emergencyAuto = in.readUTF();
    }

////////////////////////////////////////////////////////////////
//  Config properties
////////////////////////////////////////////////////////////////

    static
    {
        // Runs after info exists because this block follows its declaration. Each of the six names
        // matches a field and its accessors, and each is added with the same two arguments.
        info.setProgramAccessible(false);
        info.add("manualActive",                  9, 0);
        info.add("manualInactive",                9, 0);
        info.add("manualAuto",                    9, 0);
        info.add("emergencyActive",               9, 0);
        info.add("emergencyInactive",             9, 0);
        info.add("emergencyAuto",                 9, 0);
    }

////////////////////////////////////////////////////////////////
//  Data info
////////////////////////////////////////////////////////////////

    public DataSpeciesInfo getInfo() { return info; }

    /**
     * Wraps the checked ClassNotFoundException in NoClassDefFoundError so that it can be thrown
     * from the static initializer; only the message is carried over.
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
