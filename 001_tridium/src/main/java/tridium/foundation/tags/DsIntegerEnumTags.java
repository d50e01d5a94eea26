/*
 * Keeps an ordered list of integer values, each paired with a display tag, plus a default tag that
 * is shown for any value without a pair. values[i] and tags[i] belong together, so every method
 * that adds, removes or reads entries walks both arrays by the same index and relies on their
 * lengths staying equal. format and parse translate in either direction by linear search and take
 * the first match. getZeroIndexedTags and valueToZeroIndex give the same mapping by position, with
 * the default as one extra slot at the end. The set also converts to and from DxIntegerTags,
 * serializes as a count, then pairs, then the default, and registers its properties on a shared
 * static DataSpeciesInfo.
 */
package tridium.foundation.tags;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.datax.DxObject;
import tridium.datax.DxTypeMismatchException;
import tridium.datax.types.DxIntegerTags;
import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.util.ArrayUtil;
import tridium.foundation.util.TextException;

public class DsIntegerEnumTags extends DsTags
{
////////////////////////////////////////////////////////////////
//  Constructors
////////////////////////////////////////////////////////////////

    public DsIntegerEnumTags()
    {
    }

    /**
     * Keeps the given arrays themselves, not copies, so later changes made through the caller's
     * references show here; both arrays must have the same length.
     */
    public DsIntegerEnumTags(int[] values, String[] tags, String defaultTag)
    {
        this.values = values;
        this.tags = tags;
        this.defaultTag = defaultTag;
    }

    /**
     * Adds three entries, 0 as Off, 1 as On and 2 as Fast, and keeps the default tag, so format(3)
     * returns "Error".
     */
    public static DsIntegerEnumTags newOffOnFast()
    {
        DsIntegerEnumTags tags = new DsIntegerEnumTags();
        tags.add(0, "Off");
        tags.add(1, "On");
        tags.add(2, "Fast");
        return tags;
    }

////////////////////////////////////////////////////////////////
//  Fields
////////////////////////////////////////////////////////////////

    protected static final DataSpeciesInfo info =
        new DataSpeciesInfo(DsIntegerEnumTags.ownClass != null ? DsIntegerEnumTags.ownClass : (ownClass = loadClass("tridium.foundation.tags.DsIntegerEnumTags")));
    /**
     * Assigned by loadClass while info is initialized, because static initializers run in text
     * order and this declaration sets no value of its own.
     */
    private static Class ownClass;

    /**
     * Starts with empty, non-null arrays, so every loop runs zero times instead of failing.
     */
    private int[] values = new int[0];
    private String[] tags = new String[0];
    private String defaultTag = "Error";

////////////////////////////////////////////////////////////////
//  Tags utility methods
////////////////////////////////////////////////////////////////

    public String format(int n)
    {
        // The first matching value wins, so a value added twice always shows its first tag.
        for (int i=0; i<this.values.length; ++i)
            if (this.values[i] == n) return this.tags[i];
        // An unmatched value, such as 7 in the Off/On/Fast set, returns the default tag.
        return defaultTag;
    }

    public int parse(String s)
        throws TextException
    {
        // The match is exact and case-sensitive. The default tag is not searched, so
        // parse("Error") throws TextException unless "Error" is also an entry.
        for (int i=0; i<this.tags.length; ++i)
        {
            if (this.tags[i].equals(s))
                return this.values[i];
        }
        throw new TextException(805, s);
    }

    public String[] list()
    {
        // Returns the internal array itself, so writing into it changes the stored tags.
        return this.tags;
    }

    public String[] getZeroIndexedTags()
    {
        String[] tags;
        // One slot longer than the tags so that the default sits last: Off, On, Fast with default
        // Error give Off, On, Fast, Error.
        int len = this.tags.length + 1;
        tags = new String[len];
        System.arraycopy(this.tags, 0, tags, 0, this.tags.length);
        tags[this.tags.length] = this.defaultTag;
        return tags;
    }

    public int valueToZeroIndex(int value)
    {
        for (int i=0; i<values.length; ++i)
        {
            if (values[i] == value)
                return i;
        }

        // No match returns tags.length, which is the default's slot in getZeroIndexedTags; in the
        // Off/On/Fast set, value 9 gives 3, which is Error there.
        return this.tags.length;
    }

////////////////////////////////////////////////////////////////
//  Get/set
////////////////////////////////////////////////////////////////

    public int[] getValues() { return this.values; }
    public String[] getTags() { return this.tags; }

    public void setValues(int[] values) { this.values = values; }
    /**
     * When the list length differs from values, the values are rebuilt as 0 to n-1; for example,
     * values 0, 5, 9 with a two-tag list become 0, 1. When the lengths are equal, the old values
     * stay. To keep custom values, set them at the same length first, or call setValues
     * afterwards.
     */
    public void setTags(String[] list)
    {
        if (this.values.length != list.length)
        {
            this.values = new int[list.length];
            for (int i=0; i<list.length; ++i)
                this.values[i] = i;
        }
        this.tags = list;
    }

    public String getDefault() { return defaultTag; }
    public void setDefault(String s) { defaultTag = s; }

    /**
     * Appends the pair to both arrays without checking whether the value already exists; a
     * duplicate value is then never reached by format.
     */
    public void add(int value, String tag)
    {
        String[] newTags = new String[this.tags.length+1];
        this.values = (int[])ArrayUtil.add(this.values, value);
        this.tags   = (String[])ArrayUtil.add(this.tags, newTags, tag);
    }

    public boolean add(String tag)
    {
        // Starting at -1 makes an empty set begin at 0; values 0, 1, 5 give 6 for the new tag.
        int value = -1;
        for (int i=0; i<this.values.length; ++i)
        {
            if (this.values[i] > value) value = this.values[i];
            // A tag already present is not added again, and the method returns false.
            if (this.tags[i].equals(tag)) return false;
        }
        add(value+1, tag);
        return true;
    }

    /**
     * Removes only the first entry holding the value; a value that is not present throws
     * IllegalArgumentException.
     */
    public void remove(int value)
    {
        for (int i=0; i<this.tags.length; ++i)
        {
            if (this.values[i] == value)
            {
                int len = this.tags.length-1;
                String[] newTags = new String[len];
                this.values = (int[])ArrayUtil.remove(this.values, i);
                this.tags   = (String[])ArrayUtil.remove(this.tags, newTags, i);
                return;
            }
        }
        throw new IllegalArgumentException("invalid value: " + value);
    }

    public boolean remove(String tag)
    {
        for (int i=0; i<this.values.length; ++i)
        {
            if (this.tags[i].equals(tag))
            {
                // Removal goes by the found entry's value, which takes out the first entry holding
                // that value; that is entry i unless an earlier entry shares it.
                remove(this.values[i]);
                return true;
            }
        }
        return false;
    }

    public void removeAll()
    {
        // The default tag is left as it is.
        this.tags = new String[0];
        this.values = new int[0];
    }

    public void modify(int value, String tag)
    {
        for (int i=0; i<this.tags.length; ++i)
        {
            if (this.values[i] == value)
            {
                // Writes into the current tags array in place, so an array that list, getTags or
                // the constructor's caller still holds sees the new tag.
                this.tags[i]   = tag;
                return;
            }
        }
        // An unknown value throws IllegalArgumentException and changes nothing.
        throw new IllegalArgumentException("invalid value: " + value);
    }

////////////////////////////////////////////////////////////////
// DataSpecies overrides
////////////////////////////////////////////////////////////////

    public final int getTypeCode() { return 71; }

    public boolean equals(Object o)
    {
        DsIntegerEnumTags a;
        if (!(o instanceof DsIntegerEnumTags)) return false;
        a = (DsIntegerEnumTags)o;
        // Checking lengths first keeps the loop from indexing past the shorter array. Order
        // matters too, so the same pairs in a different order are not equal.
        if (a.values.length != this.values.length) return false;
        if (!a.defaultTag.equals(this.defaultTag)) return false;
        for (int i=0; i<this.values.length; ++i)
        {
            if (this.values[i] != a.values[i]) return false;
            if (!this.tags[i].equals(a.tags[i])) return false;
        }
        return true;
    }

    public Object clone()
    {
        DsIntegerEnumTags copy = new DsIntegerEnumTags();
        copy.copyFrom(this);
        return copy;
    }

    public void copyFrom(Object o)
    {
        DsIntegerEnumTags src = (DsIntegerEnumTags)o;
        // Fresh arrays are allocated and filled, so a later add, remove or modify on either object
        // leaves the other unchanged; the immutable Strings are shared.
        this.values = new int[src.values.length];
        this.tags = new String[src.tags.length];
        System.arraycopy(src.values, 0, this.values, 0, this.values.length);
        System.arraycopy(src.tags, 0, this.tags, 0, this.tags.length);
        this.defaultTag = src.defaultTag;
    }

    /**
     * f is not used. Entries 0 Off and 1 On with default Error give 0="Off", 1="On"
     * default="Error"; an empty set gives only the default part, with a leading space.
     */
    public String toString(FacetValues f)
    {
        StringBuffer buf = new StringBuffer(50);
        for (int i=0; i<values.length; ++i)
        {
            if (i > 0) buf.append(", ");
            buf.append(this.values[i]).append("=\"").append(tags[i]).append('"');
        }
        buf.append(" default=\"").append(this.defaultTag).append('"');
        return buf.toString();
    }

    public String getEditorClassName()  { return "tridium.ui.editors.DsIntegerEnumTagsEditor"; }

    public boolean supportsDxObject() { return true; }

    public DxObject toDxObject()
    {
        return new DxIntegerTags(this.values, this.tags, this.defaultTag);
    }

    public DataSpecies fromDxObject(DxObject dxo)
        throws DxTypeMismatchException
    {
        return newFromDxObject(dxo);
    }

    public static DsIntegerEnumTags newFromDxObject(DxObject dxo)
        throws DxTypeMismatchException
    {
        // The cast requires a DxIntegerTags; any other DxObject fails with ClassCastException.
        DxIntegerTags s = (DxIntegerTags)dxo;
        return new DsIntegerEnumTags(s.getValues(), s.getTags(), s.getDefault());
    }

////////////////////////////////////////////////////////////////
//  Serialization
////////////////////////////////////////////////////////////////

    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        // The layout is the entry count, then each value followed by its tag, then the default;
        // readExternal reads back this exact sequence.
        out.writeInt(this.values.length);
        for (int i=0; i<this.values.length; ++i)
        {
            out.writeInt(this.values[i]);
            out.writeUTF(this.tags[i]);
        }
        out.writeUTF(this.defaultTag);
    }

    public void readExternal(ObjectInput in)
        throws IOException
    {
        // Both arrays are sized from the stored count before any pair is read; a negative count
        // raises NegativeArraySizeException.
        int len = in.readInt();
        this.values = new int[len];
        this.tags = new String[len];
        for (int i=0; i<len; ++i)
        {
            this.values[i] = in.readInt();
            this.tags[i] = in.readUTF();
        }
        this.defaultTag = in.readUTF();
    }

////////////////////////////////////////////////////////////////
//  Config properties
////////////////////////////////////////////////////////////////

    static
    {
        // The third property is registered as "default", matching getDefault and setDefault rather
        // than the field name defaultTag.
        info.setProgramAccessible(false);
        info.add("values",                  14, 0);
        info.add("tags",                    18, 0);
        info.add("default",                 9, 0);
    }

////////////////////////////////////////////////////////////////
//  Data info
////////////////////////////////////////////////////////////////

    public DataSpeciesInfo getInfo() { return info; }

    /**
     * Lets the static initializer fail with NoClassDefFoundError instead of a checked exception.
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
