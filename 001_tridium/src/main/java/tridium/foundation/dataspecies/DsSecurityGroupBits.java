/*
 * Holds eight security-group flags packed in one byte and gives access to them through the
 * DsBitString bit methods, with labels kept in the shared tags array. New instances start with
 * only group 0 set. clone, copyFrom, equals and the one-byte serialized form all work on that
 * single byte. A static block fills the labels and builds the class metadata, which exposes the
 * byte as one "mask" field hidden from program access.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.TIllegalArgumentException;

/**
  DsSecurityGroupBits class


 */
public class DsSecurityGroupBits
    extends DataSpecies
    implements DsBitString
{
  /**
   * GROUP0 has the value 1, so a new instance belongs to group 0 only.
   */
  public DsSecurityGroupBits(){ groups = GROUP0;  }

  public DsSecurityGroupBits(byte b)  {  groups = b;  }

  public DsSecurityGroupBits(DsSecurityGroupBits dsb)  { groups = dsb.groups;   }

  public final byte getByte(){return groups;}
  public final byte getMask(){return groups;}
  public final void setMask(byte m){groups = m;}

  /**
   * Tests one bit of the byte after it is widened to int. For groups 0x05 (groups 0 and 2),
   * getBit(2) is true and getBit(1) is false.
   */
  public final boolean getBit(int bit){return ((groups & (1<<bit)) != 0);}
  /**
   * Accepts bits 0 to 7 only and otherwise throws TIllegalArgumentException with code 202 and the
   * bit. The compound |= and &= narrow the int result back to byte, so setting bit 7 alone gives
   * -128.
   */
  public final void setBit(int bit, boolean val){if(bit<8 && bit>-1) {int r = (1<<bit); if(val) groups |= r; else groups &= ~r ;} else throw new TIllegalArgumentException(202, bit); }
  public final void setBit(int bit)  { if(bit<8 && bit>-1)groups |= (1<<bit); else throw new TIllegalArgumentException(202, bit);}
  public final void clearBit(int bit){ if(bit<8 )groups &= ~(1<<bit) ;else throw new TIllegalArgumentException(202);}

  /**
   * Fixed at 8, which matches NUM_GROUPS and the length of tags.
   */
  public int getBitLength(){return 8;}

  /**
   * Returns the shared static array, so changing an element relabels that group for every
   * instance.
   */
  public String[] getBitTags(){return tags;}

  /**
   * Return the type code.
   */
  public int getTypeCode()
  {
    return 57;
  }

  /**
   * Clone a new object with contents from this.
   */
  public Object clone()
  {
    return new DsSecurityGroupBits(this);
  }

  /**
   * Copy the contents from a similar object to this.
   */
  public void copyFrom(Object src)
  {
    groups = ((DsSecurityGroupBits)src).groups;
  }

  /**
   * Return whether the specified object has the same
   * contents as this.
   */
  public boolean equals(Object obj)
  {
    if (!(obj instanceof DsSecurityGroupBits))return false;
    return (groups==((DsSecurityGroupBits)obj).groups);
  }

  /**
   * Return a string representation.
   */
  public String toString(FacetValues f)
  {
    return DsGenericBitString.toString(this,f,"general");
  }

  /**
     * getEditorClassName
     */
    public String getEditorClassName()
    {
        return "tridium.ui.editors.DsSecurityGroupBitsEditor";
    }

    /**
     * Write the serializable form of the object
     * to the specified output stream.
     */
    public void writeExternal(ObjectOutput out)
        throws IOException
    {
      // The serialized form is exactly this one byte, and readExternal reads it back unchanged.
      out.writeByte(groups);
    }

    /**
     * Read the serializable form of the object
     * from the specified input stream.
     */
    public void readExternal(ObjectInput in)
        throws IOException
    {
      groups = in.readByte();
    }

    ////////////////////////////////////////////////////////
    // DataSpeciesable Interface
    ////////////////////////////////////////////////////////

    /**
     * Get metadata for this object
     * (provides dynamic inspection of this class).
     */
    public DataSpeciesInfo getInfo() { return info; }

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

    private byte groups;

    public static final int NUM_GROUPS = 8;
    /**
     * Created empty here; the static block runs after it in textual order and then fills all eight
     * labels.
     */
    public static final String[] tags = new String[NUM_GROUPS];
    /**
     * Single-bit masks for setMask and the one-argument constructor. GROUP7 is cast to byte, so
     * its value is -128.
     */
    public static final byte GROUP0 = (byte)(1<<0);
    public static final byte GROUP1 = (byte)(1<<1);
    public static final byte GROUP2 = (byte)(1<<2);
    public static final byte GROUP3 = (byte)(1<<3);
    public static final byte GROUP4 = (byte)(1<<4);
    public static final byte GROUP5 = (byte)(1<<5);
    public static final byte GROUP6 = (byte)(1<<6);
    public static final byte GROUP7 = (byte)(1<<7);

    /**
     * Bit positions for getBit, setBit and clearBit, matching the GROUPn masks one to one.
     */
    public static final int GROUP0_INDEX = 0;
    public static final int GROUP1_INDEX = 1;
    public static final int GROUP2_INDEX = 2;
    public static final int GROUP3_INDEX = 3;
    public static final int GROUP4_INDEX = 4;
    public static final int GROUP5_INDEX = 5;
    public static final int GROUP6_INDEX = 6;
    public static final int GROUP7_INDEX = 7;

    static
    {
      tags[0] = "General";
      tags[1] = "HVAC";
      tags[2] = "Security";
      tags[3] = "Life Safety";
      tags[4] = "Group 4";
      tags[5] = "Group 5";
      tags[6] = "Group 6";
      tags[7] = "Group 7";

      // Reuses the cached Class if one is set, otherwise loads the class by name; loadClass turns
      // a missing class into NoClassDefFoundError.
      info = new DataSpeciesInfo((DsSecurityGroupBits.dsSecurityGroupBitsClass != null) ? DsSecurityGroupBits.dsSecurityGroupBitsClass : (dsSecurityGroupBitsClass = loadClass("tridium.foundation.dataspecies.DsSecurityGroupBits")));
      info.setProgramAccessible(false);
        info.add("mask", (byte)3, 32);
    }

    private static Class dsSecurityGroupBitsClass;
}
