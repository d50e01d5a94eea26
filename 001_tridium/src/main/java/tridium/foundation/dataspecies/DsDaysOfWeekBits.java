package tridium.foundation.dataspecies;

import tridium.foundation.DataSpeciesInfo;

/**
 * Data species used to represent a set of days of the week.
 */
public class DsDaysOfWeekBits extends DsGenericBitString
{
    
    /** The number of bits in this bit string. */
    public static final int NUM_BITS = 7;
    
    /** Index of Sunday. */
    public static final int SUN = 0;
    /** Index of Monday. */
    public static final int MON = 1;
    /** Index of Tuesday. */
    public static final int TUE = 2;
    /** Index of Wednesday. */
    public static final int WED = 3;
    /** Index of Thursday. */
    public static final int THU = 4;
    /** Index of Friday. */
    public static final int FRI = 5;
    /** Index of Saturday. */
    public static final int SAT = 6;
    
    /**
     * Built lazily by getBitTags() and then shared by all instances.
     */
    private static String[] tags = null;
    
    public DsDaysOfWeekBits()
    {
        super();
    }
    
    public DsDaysOfWeekBits(DsDaysOfWeekBits src)
    {
        super(src);
    }

    /**
     * Return true if the given DsDate includes the current day of week bits
     */
    public boolean includes(DsDate date)
    {
        // returns true is the current day of week bits contain the given date's day of week
        return getBit(date.getDayOfWeek());
    }

    /**
     * Set all the bits true.
     *
     * @return this set to all bits true.
     */
    @Override
    public DsDaysOfWeekBits defaultBits()
    {
        // Sets all seven bits; bits already set stay set.
        setBit(SUN);
        setBit(MON);
        setBit(TUE);
        setBit(WED);
        setBit(THU);
        setBit(FRI);
        setBit(SAT);
        return this;
    }
    
    /**
     * Return the number of bits in the object.
     */
    @Override
    public int getBitLength()
    {
        return NUM_BITS;
    }
    
    /**
     * Return String names for each of the bits.
     */
    @Override
    public String[] getBitTags()
    {
        if (tags == null)
        {
            // One tag per bit, in index order from SUN to SAT.
            tags = new String[NUM_BITS];  // values are not translatable
            for (int i=0; i<NUM_BITS ; i++)
            {
                tags[i] = DsDate.getWeekdayString(i);
            }
        }
        return tags;
    }
    
    /**
     * Return compact form(1) typecode of this DataSpecies.
     */
    @Override
    public int getTypeCode()
    {
        return 85;
    }
    
    /**
     * Create  a new, independent copy of this object.
     */
    @Override
    public Object clone()
    {
        return new DsDaysOfWeekBits(this);
    }
    
    /**
     * Return true if this DataSpecies object is the same as the other.
     */
    @Override
    public boolean equals(Object obj)
    {
        // Rejects other bit-string species before the bitwise comparison in the superclass.
        if (!(obj instanceof DsDaysOfWeekBits)) return false;
        return super.equals(obj);
    }
    
    public DataSpeciesInfo getInfo() { return info; }
    
    // Class variables
    private static Class dsDaysOfWeekBitsClass;
    protected static final DataSpeciesInfo info = new DataSpeciesInfo(dsDaysOfWeekBitsClass != null ? dsDaysOfWeekBitsClass : (dsDaysOfWeekBitsClass = classForName("tridium.foundation.dataspecies.DsDaysOfWeekBits")));
    
    // Class initialization
    static 
    {
        // Kept out of programmatic access; each day is exposed as its own bit field below.
        info.setProgramAccessible(false);
        // this should only program with a write
        info.add("sun", 1, 512).setBitStringIndex(SUN);
        info.add("mon", 1, 512).setBitStringIndex(MON);
        info.add("tue", 1, 512).setBitStringIndex(TUE);
        info.add("wed", 1, 512).setBitStringIndex(WED);
        info.add("thu", 1, 512).setBitStringIndex(THU);
        info.add("fri", 1, 512).setBitStringIndex(FRI);
        info.add("sat", 1, 512).setBitStringIndex(SAT);
    }
    
    static Class classForName(String name)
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
}
