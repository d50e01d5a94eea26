package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.Alert;
import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.Sys;

/**
 * DsAddressBook stores a list of DsAddress objects.
 *
 *
 * @see DsAddress
 */
public class DsAddressBook extends DataSpecies
{

    /**
     * Slot 0 of the address list is reserved for the supervisor. When there is no supervisor it
     * stays in place as null, so station entries start at index 1.
     */
    public static final int SUPERVISOR_ADDRESS_INDEX = 0;

    /**
     * Get the type code of this DataSpecies.
     */
    public int getTypeCode()
    {
        return 22;
    }

    public DsAddress[] getAddressList()
    {
        return addressList;
    }

    /**
     * Normalizes the array so slot 0 is the supervisor slot. Null or empty input gives a single
     * empty slot. [A, B] with A not a supervisor becomes [null, A, B]. An array whose first slot
     * is null or a supervisor is kept as given.
     */
    public void setAddressList(DsAddress[] v)
    {

        if( v == null || v.length == 0 )
            addressList = new DsAddress[1];

        // if the first address in the list is not the supervisor,
        // then add space in the first array item for the supervisor
        else if (v[0] != null && !v[0].isSupervisor())
        {
            // resize our array to allow room for the supervisor
            DsAddress[] tmp = new DsAddress[v.length + 1];
            // copy the data that was passed in
            System.arraycopy(v, 0, tmp, 1, v.length);
            addressList = tmp;
        }
        else // the first slot holds the supervisor or is empty, so assume the array is set up the right way
            addressList = v;
    }

    /**
     * Set the addresses array. Use this method carefully.
     *
     * @param v an addresses array as extracted by getAddressList().
     */
    public void setAddresses(DsAddress[] v)
    {
        // Stores the array as is, with no supervisor-slot adjustment. It must not be null, since
        // every other method reads its length.
        addressList = v;
    }

    /**
     * Get the connect configuration at the given index.  If the index
     * is out of bounds, null is returned.
     * @param index the index to get.
     * @return the DsAddress at the given index, or null.
     */
    public DsAddress getAddress(int index)
    {
        if (index >= 0 && index < addressList.length)
            return addressList[index];

        // return null if the index is invalid.
        return null;
    }

    /**
     * Return the station address configuration associated with the given DSID.
     *
     * @param dsName the station name to match.
     * @return the DsAddress matching the given DSID, or null.
     */
    public DsAddress getAddress(String dsName)
    {
        if (addressList.length == 0)
            return null;

        for (int i = 0; i < addressList.length; ++i)
        {
            if (addressList[i] == null)
                continue;

            // Station names match ignoring case and the first match wins. Null slots are skipped
            // before the name is read.
            if (addressList[i].getStationName().equalsIgnoreCase(dsName))
                return addressList[i];
        }

        return null;
    }

    /**
     * Return the DsAddress associated to the given hostname and port, or
     * null if none could be found.
     *
     * @param host the hostname to match.
     * @param port the port number to match.
     * @return the DsAddress matching the address parameters, or null.
     */
    public DsAddress getAddressByAddress(String host, int port)
    {
        if (addressList.length == 0)
            return null;

        for (int i = 0; i < addressList.length; ++i)
        {
            if (addressList[i] == null)
                continue;

            DsAddress address = addressList[i];
            if (address.getPort() == port && address.getHost().equalsIgnoreCase(host))
                return address;
        }

        return null;
    }

    /**
     * Get the index associated with the given DSID.
     *
     * @param stationName the station name to match.
     * @return the index associated with the given station, or -1 if not found.
     */
    public int getIndex(String stationName)
    {
        if (addressList.length == 0)
            return -1;

        for (int i = 0; i < addressList.length; ++i)
        {
            if (addressList[i] == null)
                continue;

            if (addressList[i].getStationName().equalsIgnoreCase(stationName))
                return i;
        }

        /* doesn't appear to be defined */
        return -1;

    }

    /**
     * Names with no entry are dropped, so the result can be shorter than names and its positions
     * then no longer line up with it. For example, names [a, x, b] with x unknown gives [index of
     * a, index of b].
     */
    public int[] getIndices(String[] names)
    {
        int bad = 0;
        int[] indices = new int[names.length];

        for (int i = 0; i < names.length; ++i)
        {
            int index = getIndex(names[i]);
            if(index == -1) bad++;    
            indices[i] = index;
        }

        if(bad==0) return indices;

        // bad counts the -1 results, so this size is exactly the number of names that were found.
        int[] returnIndices = new int[indices.length-bad];
        int j = 0;

        for(int i=0; i<indices.length; i++)
        {
            if(indices[i] != -1)
            {
                 returnIndices[j] = indices[i];
                 j++;
            }
        }

        return returnIndices;

    }

    /**
     * returns the number of station addresses in the address book,
     * including the supervisor. returns 0 if the list is empty.
     * this method does not have a direct counterpart named
     * getSupervisorCount since there can only be one per address book.
     *
     * @return the number of addresses.
     */
    public int getAddressCount()
    {
        // Only an empty slot 0 is discounted; a null at any other index still counts. For example,
        // [null, A, B] gives 2 and [S, A] gives 2.
        int n = addressList.length;


        if (addressList.length > 0 )
            if (addressList[0] == null)
                --n;

        return n;
    }

    /**
     * Returns the number of addresses in the address book tagged as
     * shouldMonitor.
     *
     * @return the number of monitored addresses.
     * @see DsAddress#shouldMonitor
     */
    public int getMonitoredAddressCount()
    {
        int monitoredAddressCount = 0;
        for (int i = 0; i < addressList.length; ++i)
        {
            if (addressList[i] == null)
                continue;

            if (addressList[i].shouldMonitor())
                ++monitoredAddressCount;
        }

        return monitoredAddressCount;
    }

    /**
     * Appends a DsAddress into the address book.
     *
     * @param addr is a DsAddress.
     * @return true if the address is validated, false otherwise.
     */
    public boolean addAddress(DsAddress addr)
    {
        //check to see if the address entry is already defined
        if (!isUnique(addr.getStationName()))
        {
            // Uniqueness is by station name ignoring case. A duplicate is reported through an
            // alert and the list is left unchanged.
            Sys.alert(new Alert(4,
              "DsAddressBook.addAddress",
              "Address for " + addr.getStationName() + " is already defined."));
            return false;
        }

        // Growing the list leaves the new last slot empty for addr. From an empty list this makes
        // two slots, so the address lands at index 1 and slot 0 stays free for the supervisor.
        expandList();
        addressList[addressList.length - 1] = addr;

        return true;
    }

    public void changeAddress(String aStationName,
      DsAddress address)
    {
        for (int i = 0; i < addressList.length; i++)
        {
            DsAddress currentAddress = addressList[i];
            if ((currentAddress != null) && currentAddress.getStationName().equalsIgnoreCase(aStationName))
            {
                // Updates the matching entry in place, so anything holding that DsAddress sees the
                // change. Only the first case-insensitive match is touched, and an unknown name
                // does nothing.
                currentAddress.copyFrom(address);
                break;
            }
        }
    }

    /**
     * Returns true only when the address book contains a valid supervisor setting.
     */
    public boolean hasSupervisor()
    {
        return (addressList.length > 0 && addressList[0] != null);
    }

    /**
     * Returns the supervisor address.
     */
    public DsAddress getSupervisor()
    {
        if( hasSupervisor() )
            return addressList[0];

        // if it is not set, then return null;
        return null;
    }

    /**
     * Set the supervisor address. If a supervisor
     * address is already set, don't overwrite unless override is true;
     *
     * @param supervisorAddress the supervisor's address.
     * @param override if true allow us to overwrite a set supervisor address.
     */
    public boolean setSupervisor(DsAddress supervisorAddress,
      boolean override)
    {
        // An empty list gets its supervisor slot created here, so index 0 can be written below.
        if (addressList.length == 0)
            addressList = new DsAddress[1];

        // An empty slot is always filled; an occupied one is replaced only when override is true.
        if (addressList[0] == null || override == true)
        {
            addressList[0] = supervisorAddress;
            return true;
        }

        Sys.alert(new Alert(4,
          "DsAddressBook.addAddress",
          "Supervisor is already defined.",
          new DsUrl("/tridium/props/strings.properties", "addrBook.supervisorExists")));

        return false;
    }

    public void deleteAddresses(String[] dsids)
    {
        // A null array deletes nothing, and each name removes at most one entry.
        if (dsids == null)
            return;

        for (int i = 0; i < dsids.length; ++i)
            deleteAddress(dsids[i]);
    }

    /**
     * Delete an existing station address from the address book.
     * @param criteria criteria to use to delete the address.
     *                 criteria must match the station name, ignoring case.
     * @return true if address was deleted, false if not.
     */
    public boolean deleteAddress(String criteria)
    {
        if (addressList.length == 0)
            return false;

        for (int i = 0; i < addressList.length; ++i)
        {
            if (addressList[i] == null)
                continue;

            if (addressList[i].getStationName().equalsIgnoreCase(criteria))
            {
                // A match in slot 0 only clears the supervisor slot, so in that case the list
                // length stays the same.
                deleteAddress(i);
                return true;
            }
        }

        return false;
    }

    private final void expandList()
    {
        // Two slots rather than one, so the appended address goes after the reserved supervisor
        // slot.
        if (addressList.length == 0)
        {
            addressList = new DsAddress[2];
            return;
        }

        DsAddress[] newList = new DsAddress[addressList.length + 1];
        if (addressList.length > 0)
            System.arraycopy(addressList, 0, newList, 0, addressList.length);
        addressList = newList;
    }

    private final void deleteAddress(int which)
    {
        if (addressList.length == 0)
            return;

        // if the address being deleted is the supervisor,
        // then the entry needs to be set to null, not removed. Otherwise certain
        // functions (including dialog box) will think the supervisor is being omitted.

        if (which == 0)
        {
            addressList[which] = null;
            return;
        }

        if (which >= 1 && which < addressList.length)
        {
            // Removes one slot by shifting the tail left. For example, length 4 with which = 2
            // copies slots 0 and 1, then slot 3 into slot 2. Indices outside 1..length-1 leave the
            // list unchanged.
            DsAddress[] newList = new DsAddress[addressList.length - 1];
            System.arraycopy(addressList, 0, newList, 0, which);
            if (which < (addressList.length - 1))
                System.arraycopy(addressList,
                  (which + 1),
                  newList,
                  which,
                  (addressList.length - which) - 1);
            addressList = newList;
        }
    }


    /**
     * Check to see if the station name is already defined in the address book.
     *
     * @return true if name is not present in the book already, false otherwise.
     */
    public boolean isUnique( String stationName )
    {
        if (addressList.length == 0)
            return true;

        for (int i = 0; i < addressList.length; ++i)
        {
            if (addressList[i] == null)
                continue;

            if (addressList[i].getStationName().equalsIgnoreCase(stationName))
                return false;
        }
        return true;
    }

    /**
     * Copy all the properties from another object into this object.
     * <b>The other object must be of the same class.</b>
     * <p>
     * Calling copyFrom is functionally equivalent to cloning
     * the other object.  However copyFrom is typically used
     * for performance reasons (to save time or avoid allocating memory).
     * <br>
     */
    public void copyFrom(Object o)
    {
        DsAddressBook book = (DsAddressBook)o;

        // Each entry is cloned, so the two books share no DsAddress objects. Null slots, including
        // an empty supervisor slot, keep their index.
        addressList = new DsAddress[book.addressList.length];

        for (int i = 0; i < book.addressList.length; ++i)
            if (book.addressList[i] != null)
                addressList[i] = (DsAddress)book.addressList[i].clone();


    }

    /**
     * Return an exact duplicate of this object.
     */
    public Object clone()
    {
        DsAddress[] clonedList = new DsAddress[addressList.length];

        for (int i = 0; i < addressList.length; ++i)
            if (addressList[i] != null)
                clonedList[i] = (DsAddress)addressList[i].clone();

        DsAddressBook book = new DsAddressBook();

        // setAddresses rather than setAddressList, so the cloned array keeps its exact layout and
        // no supervisor slot is inserted.
        book.setAddresses(clonedList);
        return book;
    }

    /**
     * Return true if the other object is equivalent to this object.
     */
    public boolean equals(Object o)
    {
        //Null and class equivalency check.
        if (!(o instanceof DsAddressBook))
            return false;

        DsAddressBook book = (DsAddressBook)o;

        // Books are equal only with the same slot count and, slot by slot, the same null positions
        // and equal addresses.
        if (addressList.length != book.addressList.length)
            return false;


        for (int i = 0; i < addressList.length; ++i)
        {
            if (addressList[i] == null && book.addressList[i] != null)
                return false;

            if (addressList[i] != null && book.addressList[i] == null)
                return false;

            if (addressList[i] != null || book.addressList[i] != null)
            {
                if (!addressList[i].equals(book.addressList[i]))
                    return false;
            }
        }

        return true;
    }

    /**
     * Render this object as a string.
     */
    public String toString(FacetValues facets)
    {
        StringBuffer buf = new StringBuffer(100);

        buf.append("DsAddressBook: ");
        for (int i = 0; i < addressList.length; ++i)
        {
            if (addressList[i] == null)
                continue;

            buf.append(addressList[i]);

            // Marks the entry held in the supervisor slot.
            if (i == 0)
                buf.append("(S)");

            if (i < (addressList.length - 1))
                buf.append(';');
        }

        return buf.toString();
    }

    /**
     * Write this instance to the specified output stream in
     * a platform independent manner.
     */
    public void writeExternal(ObjectOutput out)
      throws IOException
    {

        // if the supervisor is present, set the boolean
        // flag so we can reinstantiate it on the other side.

        out.writeBoolean(addressList.length > 0 && addressList[0] != null);
        // Layout is the supervisor flag, the slot count, then each non-null entry preceded by
        // true, ended by false. Null slots are not written, so [null, A, B] is sent as false, 3,
        // true A, true B, false.
        out.writeInt(addressList.length);

        for (int i = 0; i < addressList.length; ++i)
        {
            if (addressList[i] != null)
            {
                out.writeBoolean(true);
                addressList[i].writeExternal(out);
            }
        }
        out.writeBoolean(false);

    }

    /**
     * Read a version of this instance from the specified
     * input stream in a platform independent manner.
     */
    public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException
    {

        boolean supervisorPresent = in.readBoolean();

        int s = in.readInt();
        // A negative count is reported as an IOException before it reaches the array allocation.
        if (s < 0)
            throw new IOException("Invalid address count: " + s);
        // With no supervisor, entries are read from slot 1 on, keeping slot 0 free. Entries arrive
        // packed in order, so null slots after slot 0 on the writing side end up at the tail here.
        int where = supervisorPresent ? 0 : 1;
        addressList = new DsAddress[s];


        boolean x= in.readBoolean();
        while(x)
        {
            // Stops a stream that carries more entries than its declared count from running past
            // the end of the array.
            if (where >= s)
                throw new IOException("Address entries exceed declared count: " + s);

            DsAddress in1 = new DsAddress();

            in1.readExternal(in);
            addressList[where]=in1;
            where++;
            x = in.readBoolean();
        }

    }

    ///////////////////////////////////////////////////////////////
    // Attributes
    ///////////////////////////////////////////////////////////////

    public DataSpeciesInfo getInfo()
    {
        return info;
    }

    /**
     * Static initializers run in textual order, so dsAddressBookClass is still null here and
     * loadClass always runs.
     */
    protected static final DataSpeciesInfo info = new DataSpeciesInfo(
        DsAddressBook.dsAddressBookClass != null ? DsAddressBook.dsAddressBookClass : (dsAddressBookClass = loadClass("tridium.foundation.dataspecies.DsAddressBook")));
    private static Class dsAddressBookClass;
    private DsAddress[] addressList = new DsAddress[0];

    static
    {
        info.setProgramAccessible(false);
        info.add("addressList", 21, 64);
    }

    /**
     * Turns the checked ClassNotFoundException into an Error so this can be called from a static
     * field initializer.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
