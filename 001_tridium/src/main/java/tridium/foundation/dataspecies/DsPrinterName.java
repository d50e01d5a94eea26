/*
 * Holds a selected printer name and an optional list of available names. checkName tests the name
 * against the list and falls back to DEFAULT when it is not there. clone and copyFrom copy the
 * array, so an instance never shares its list with the source. writeExternal and readExternal
 * carry both the name and the list. The class metadata hides the type from program access and
 * lists only the name.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

/**
  A DataSpecies class for printer names

*/

public final class DsPrinterName
    extends DataSpecies
{
    /**
     * A new instance selects DEFAULT and has no list, so isDefault returns true and checkName
     * returns false.
     */
    public DsPrinterName()
    {
        name = DEFAULT;
        list = null;
    }

    /**
     * Both references are stored as given and the array is not copied here, unlike in clone and
     * copyFrom, so later changes to the caller's array show through.
     */
    public DsPrinterName(String name, String[] list)
    {
        this.name = name;
        this.list = list;
    }

    public final String getName() {return name;}
    public final void setName(String newName) { this.name = newName; }

    /**
     * Returns the held array itself, so edits made by the caller change this object's list.
     */
    public final String[] getPrinterList() { return list; }
    public final void setPrinterList(String[] newList) { list = newList; }

    /**
     * Returns true only when some entry equals name. Otherwise, including when list is null or
     * empty, it resets name to DEFAULT and returns false. For name "B" and list {"A","B"} it
     * returns true and keeps name; for name "C" it returns false and name becomes DEFAULT.
     */
    public final boolean checkName()
    {
        if (list == null)
        {
            name = DEFAULT;
            return false;
        }

	for (int i=0; i<list.length; ++i)
	{
	    if (list[i].equals(name))
	    {
		return true;
	    }
	}

	name = DEFAULT;
	return false;
    }
    
    public final boolean isDefault()
    {
        return name.equals(DEFAULT);
    }

    /**
     * Return the type code.
     */
    public final int getTypeCode() { return 109; }

    /**
     * Return whether the specified object has the same
     * contents as this.
     */
    public final boolean equals(Object obj)
    {
        if (!(obj instanceof DsPrinterName))
	{
	    return false;
	}
	
        DsPrinterName other = (DsPrinterName)obj;
	
	if (!other.name.equals(name))
	{
	    return false;
	}

	if ((list == null) && (other.list == null))
	{
	    return true;
	}
	
	// A null list counts as length 0, so a null list and an empty array compare equal. This keeps
	// an object equal after a round trip through readExternal, which always builds an array, even
	// for size 0.
	int len = ((list == null) ? 0 : list.length);
	int otherLen = ((other.list == null) ? 0 : other.list.length);

	if (len != otherLen)
	{
	    return false;
	}

	for (int i=0; i<len; ++i)
	{
	    if (!list[i].equals(other.list[i]))
	    {
		return false;
	    }
	}

	return true;
    }

    /**
     * Clone a new object with contents from this.
     */
    public final Object clone()
    {
	// A fresh array lets the clone's list change without touching this one; the String elements
	// are shared, and strings cannot be changed.
	String[] newList = null;
	
	if (list != null)
	{
	    newList = new String[list.length];
	    for (int i=0; i<list.length; ++i)
	    {
		newList[i] = list[i];
	    }

	}

	return new DsPrinterName(name, newList);
    }

    /**
     * Copy the contents from a similar object to this.
     */
    public final void copyFrom(Object src)
    {
	DsPrinterName dspn = (DsPrinterName)src;
	this.name = dspn.name;

	// Makes the same array copy as clone. A null source list stays null here rather than becoming
	// an empty array.
	if (dspn.list != null)
	{
	    this.list = new String[dspn.list.length];
	    for (int i=0; i<dspn.list.length; ++i)
	    {
		this.list[i] = dspn.list[i];
	    }
	}
	else
	{
	    this.list = null;
	}
    }

    /**
     * Return a string representation.
     */
    public final String toString(FacetValues f)
    {
	// For name "P1" and list {"A","B"} this gives "P1 from {A,B}", and with a null list it gives
	// "P1 from {}". No comma is written after the last entry.
	StringBuffer sb = new StringBuffer(50);
	sb.append(name);
	sb.append(" from {");
	if (list != null)
	{
	    for (int i=0; i<list.length; ++i)
	    {
		sb.append(list[i]);
		if (i < (list.length-1))
		{
		    sb.append(',');
		}
	    }
	}
	sb.append('}');
	
	return sb.toString();
    }

    /**
     * getEditorClassName
     */
    public final String getEditorClassName()
    {
        return "tridium.ui.editors.DsPrinterNameEditor";
    }

    /**
     * Write the serializable form of the object
     * to the specified output stream.
     */
    public final void writeExternal(ObjectOutput out)
        throws IOException
    {
	// The layout is the name as UTF, then an int count, then each entry as UTF. A null list is
	// written with count 0.
	out.writeUTF(name);
        int size = ((list == null) ? 0 : list.length);
	out.writeInt(size);
	for (int i=0; i<size; ++i)
	{
	    out.writeUTF(list[i]);
	}
    }

    /**
     * Read the serializable form of the object
     * from the specified input stream.
     */
    public final void readExternal(ObjectInput in)
        throws IOException
    {
	// Reads in the order writeExternal uses. A negative count is rejected before any entry is
	// read, and a count of 0 yields an empty array, not null.
	name = in.readUTF();
        int size = in.readInt();
	if (size < 0)
	{
	    throw new IOException("Invalid printer list size: " + size);
	}
	ArrayList names = new ArrayList();
	for (int i=0; i<size; ++i)
	{
	    names.add(in.readUTF());
	}
	list = (String[])names.toArray(new String[names.size()]);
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

    private String name;
    private String[] list;
    /**
     * The fallback name that checkName assigns on a miss and that isDefault tests for.
     */
    public final static String DEFAULT = "DEFAULT";
    public final static String NO_SELECTION = "no selection";

    /////////////////////////////////////////////////////////
    // Static initializer
    ///////////////////////////////////////////////////////

    static
    {
        info = new DataSpeciesInfo(
            (DsPrinterName.dsPrinterNameClass != null) ? DsPrinterName.dsPrinterNameClass : (dsPrinterNameClass = loadClass("tridium.foundation.dataspecies.DsPrinterName")) );

	// The type is hidden from program access, and only name gets a metadata entry; list has none
	// and travels only in the serialized form.
	info.setProgramAccessible(false);
        info.add("name", (byte)9, 0);
    }

    private static Class dsPrinterNameClass;
}
