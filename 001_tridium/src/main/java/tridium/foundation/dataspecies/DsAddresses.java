package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.Sys;
import tridium.foundation.node.Node;

/**
 * DsAddresses represents a set of addresses from the station's address book.
 *
 *
 * @see DsAddressBook
 */
public class DsAddresses extends DataSpecies
{
    /**
     * Get the type code of this DataSpecies.
     */
    public int getTypeCode()
    {
        return 23;
    }

    public String getEditorClassName()
    {
        return "tridium.ui.editors.DsAddressesEditor";
    }

    ///////////////////////////////////////////////////////////////
    // Properties
    ///////////////////////////////////////////////////////////////

    public String[] getStationNames() { return stationNames; }
    /**
     * A null array is replaced by an empty one, so other methods can read stationNames.length
     * without a check.
     */
    public void setStationNames(String[] v)
    {
        stationNames = v;
        if( stationNames==null ) stationNames = new String[0];
    }

    public boolean isIncludeSupervisor() { return includeSupervisor; }
    public void setIncludeSupervisor(boolean v) { includeSupervisor = v; }

    ///////////////////////////////////////////////////////////////
    // Access
    ///////////////////////////////////////////////////////////////

    /**
     * Return true if there is no valid station
     * address entries in this object.
     */
    public boolean isEmpty(int session)
    {
        // Answers without reaching the session when there is nothing to look up.
        if( !includeSupervisor && stationNames.length == 0 ) return true;
        // slot 9 of the station node holds its address book
        DsAddressBook a = (DsAddressBook)
            ((Node) Sys.sm().session(session).prism().getStation()).get(9);
        // Any listed station name makes this false even if the book has no entry for it. Only the
        // supervisor is checked against the book.
        if( includeSupervisor && a.hasSupervisor() ) return false;
        return stationNames.length == 0;
    }

    /**
     * Return the supervisor if set, or the first
     * of the station addresses, or null if none exist.
     */
    public DsAddress getAddress(int session)
    {
          DsAddress[] x = getAddresses(session);
          if( x.length == 0 ) return null;
          return x[0];
    }

    /**
     * Return the supervisor and any station addresses
     * configured for this object.
     */
    public DsAddress[] getAddresses(int session)
    {
          DsAddressBook a = (DsAddressBook)
            ((Node) Sys.sm().session(session).prism().getStation()).get(9);
          // size is only a capacity hint. Names without an entry and an unset supervisor are
          // skipped, so the result can be shorter.
          int size = stationNames.length;
          if (includeSupervisor)
              size++;
          Vector v = new Vector(size);
          // The supervisor, when included and set, always comes first, followed by stations in
          // stationNames order. getAddress relies on this ordering.
          if( includeSupervisor)
          {
              DsAddress x = a.getSupervisor();
              if( x != null ) v.addElement(x);
          }
          for( int i=0; i<stationNames.length; ++i )
          {
              DsAddress x = a.getAddress(stationNames[i]);
              if( x != null ) v.addElement(x);
          }

          DsAddress[] retValue = new DsAddress[v.size()];
          v.copyInto(retValue);
          return retValue;
    }

    ///////////////////////////////////////////////////////////////
    // Object
    ///////////////////////////////////////////////////////////////

    /**
     * Copy all the properties from another object into this object.
     * <strong>the other object must be of the same class.</strong>
     * <p>
     * Calling copyFrom is functionally equivalent to cloning
     * the other object.  However copyFrom is typically used
     * for performance reasons (to save time or avoid allocating memory).
     * <br>
     */
    public void copyFrom(Object o)
    {
        DsAddresses a = (DsAddresses)o;
        // Null names are kept as null at the same index.
        stationNames = new String[a.stationNames.length];
        for(int i=0; i<stationNames.length; ++i)
            if( a.stationNames[i] != null )
                this.stationNames[i] = new String(a.stationNames[i]);

        this.includeSupervisor = a.includeSupervisor;
    }

    /**
     * Return an exact duplicate of this object.
     */
    public Object clone()
    {
        String[] newNames = new String[stationNames.length];
        for(int i=0; i<newNames.length; ++i)
            if( stationNames[i] != null )
                newNames[i] = new String(stationNames[i]);

        return new DsAddresses( newNames, this.includeSupervisor );
    }

    /**
     * Return true if the other object is equivalent to this object.
     */
    public boolean equals(Object o)
    {
        // null and quick class check

        if (!(o instanceof DsAddresses)) return false;
        DsAddresses a = (DsAddresses)o;

        // supervisor flag

        if (this.includeSupervisor != a.includeSupervisor) return false;

        // station name length

        if (stationNames.length != a.stationNames.length) return false;

        // station names

        for(int i=0; i<stationNames.length; ++i)
            if( !DsString.equals(stationNames[i], a.stationNames[i], false) )
                return false;

        return true;
    }

    /**
     * Render this object as a string.
     */
    public String toString(FacetValues facets)
    {
        StringBuffer s = new StringBuffer(100);

        if( includeSupervisor ) s.append("supervisor");

        for(int i=0; i<stationNames.length; ++i)
        {
            // A comma goes before each name except the first when the supervisor is not listed.
            // For example, includeSupervisor true with [a, b] gives "supervisor,a,b", and false
            // gives "a,b".
            if( includeSupervisor || i > 0 ) s.append(',');
            s.append(stationNames[i]);
        }

        return s.toString();
    }

    /**
     * Write this instance to the specified output stream in
     * a platform independent manner.
     */
    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        out.writeBoolean(includeSupervisor);
        // Layout is the supervisor flag, the name count, then each name as UTF. readExternal reads
        // in the same order.
        out.writeInt(stationNames.length);
        for(int i=0; i<stationNames.length; ++i) out.writeUTF(this.stationNames[i]);
    }

    /**
     * Read a version of this instance from the specified
     * input stream in a platform independent manner.
     */
    public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException
    {
        this.includeSupervisor = in.readBoolean();

        int size = in.readInt();
        if( size < 0 ) throw new IOException("Invalid station name count: " + size);
        // The initial capacity is capped at 64 so a large declared count does not preallocate. The
        // vector grows only as names are actually read.
        Vector names = new Vector(Math.min(size, 64));
        for(int i=0; i<size; ++i) names.addElement(in.readUTF());
        String[] newNames = new String[names.size()];
        names.copyInto(newNames);
        stationNames = newNames;
    }

    public DataSpeciesInfo getInfo() { return info; }

    public DsAddresses()
    {
        this(new String[0], false);
    }

    public DsAddresses(String[] stationNames, boolean includeSupervisor)
    {
        // A null array becomes empty, so stationNames is never null after construction.
        if( stationNames == null ) stationNames = new String[0];
        this.stationNames = stationNames;
        this.includeSupervisor = includeSupervisor;
    }

    ///////////////////////////////////////////////////////////////
    // Attributes
    ///////////////////////////////////////////////////////////////

    protected static final DataSpeciesInfo info = new DataSpeciesInfo(
            DsAddresses.dsAddressesClass != null ? DsAddresses.dsAddressesClass :
            (dsAddressesClass =
            loadClass("tridium.foundation.dataspecies.DsAddresses")));

    private static Class dsAddressesClass;

    public String[] stationNames;
    public boolean includeSupervisor;

    static
    {
        info.setProgramAccessible(false);
        info.add("stationNames", 18, 0);
        info.add("includeSupervisor", 1, 0);
    }

    static Class loadClass(String className)
    {
        try { return Class.forName(className); }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
