package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.SecurityConst;

/**
 * DsUserSecurityMask defines the access that
 * each security group has.
 */
public class DsUserSecurityMask 
  extends DataSpecies 
  implements SecurityConst
{

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  /**
   * handy constant
   */ 
  public static final DsUserSecurityMask EVERYTHING = 
    new DsUserSecurityMask(0xFFFFFFFFFFFFFFFFL);
  
  protected static final DataSpeciesInfo info = new DataSpeciesInfo(DsUserSecurityMask.class);

  static
  {
    info.setProgramAccessible(false);
    info.add("mask", 6, 32);
  }

  /**
   * structure of mask is 
   *    byte-8:  permissions for group 7
   *    byte-7:  permissions for group 6
   *    byte-6:  permissions for group 5
   *    byte-5:  permissions for group 4
   *    byte-4:  permissions for group 3
   *    byte-3:  permissions for group 2
   *    byte-2:  permissions for group 1
   *    byte-1:  permissions for group 0
   */
  private long mask;

  ////////////////////////////////////////////////////////////////
  // Property Accessors
  ////////////////////////////////////////////////////////////////

  public long getMask() { return mask; }

  /**
   * Sets all 64 bits at once; each byte holds one group's permissions.
   */
  public void setMask(long mask) { this.mask=mask; }

  ////////////////////////////////////////////////////////////////
  // Methods
  ////////////////////////////////////////////////////////////////

  /**
   * Sets the given permission bits for a group (0-7); other groups are ignored.
   */ 
  public void setGroupBits(int group, int bits)
  {
    if (group < 0 || group > 7) return;
    // The group's byte is shifted into place and ORed. For example, group 2 with bits 0x5 adds
    // 0x050000. Only the low 8 bits stay within the group; higher bits spill into the next group's
    // byte.
    mask |= ((long)bits << (group * 8));
  }
  
  /**
   * Clears the given permission bits for a group (0-7); other groups are ignored.
   */ 
  public void clearGroupBits(int group, int bits)
  {
    if (group < 0 || group > 7) return;
    // XOR with all ones forms the complement. For example, group 1 with bits 0x3 clears 0x0300 and
    // keeps everything else.
    mask &= ((long)bits << (group * 8)) ^ 0xFFFFFFFFFFFFFFFFL;
  }

  /**
   * Returns true if any of the selected groups has any of the given permission bits.
   */
  public boolean checkPermission(byte groups, int permission)
  {
    // Bit n of groups selects group n. For example, mask 0x0800 with groups 2 and permission 8
    // returns true. Permission bits above 0xFF never match.
    if ( ( (groups & 1)!=0 ) && ( (permission & (int)mask & 0xFF) != 0) )
       return true;
    if ( ( (groups & 2)!=0 ) && ( (permission & (int)((mask & 0xFF00) >>> 8)) != 0) )
      return true;
    if ( ( (groups & 4)!=0 ) && ( (permission & (int)((mask & 0xFF0000) >>> 16)) != 0) )
      return true;
    if ( ( (groups & 8)!=0 ) && ( (permission & (int)((mask & 0xFF000000L) >>> 24)) != 0) )
      return true;
    if ( ( (groups & 16)!=0 ) && ( (permission & (int)((mask & 0xFF00000000L) >>> 32)) != 0) )
      return true;
    if ( ( (groups & 32)!=0 ) && ( (permission & (int)((mask & 0xFF0000000000L) >>> 40)) != 0) )
      return true;
    if ( ( (groups & 64)!=0 ) && ( (permission & (int)((mask & 0xFF000000000000L) >>> 48)) != 0) )
      return true;
    if ( ( (groups & 128)!=0 ) && ( (permission & (int)((mask & 0xFF00000000000000L) >>> 56)) != 0) )
      return true;
   
    return false; 
  }
  
  ////////////////////////////////////////////////////////////////
  // Operators
  ////////////////////////////////////////////////////////////////

  public final int getTypeCode() { return 67; }

  public Object clone()
  {
     return new DsUserSecurityMask(mask);
  }

  public void copyFrom(Object obj)
  {
    this.mask = ((DsUserSecurityMask)obj).mask;
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof DsUserSecurityMask))
      return false;

    return mask == ((DsUserSecurityMask)obj).mask;
  }

  public String toString(FacetValues fv)
  {
    return Long.toHexString(mask);
  }

  public String getEditorClassName(){ return "tridium.user.DsUserSecurityMaskEditor"; }

  ////////////////////////////////////////////////////////////////
  // Serialization
  ////////////////////////////////////////////////////////////////

  public void writeExternal( ObjectOutput out )
    throws IOException
  {
    // Serialized as one 8-byte long, which readExternal must read back in the same form.
    out.writeLong(mask);
  }

  public void readExternal( ObjectInput in )
    throws IOException
  {
    mask = in.readLong();
  }

  public DataSpeciesInfo getInfo() { return info; }

  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  public DsUserSecurityMask() 
  { 
    // Zero grants nothing, so checkPermission is false for every group until bits are set.
    mask = 0L;
  }

  public DsUserSecurityMask(long mask) 
  { 
    this.mask = mask;
  }
}
