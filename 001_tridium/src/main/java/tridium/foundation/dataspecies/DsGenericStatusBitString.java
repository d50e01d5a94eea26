package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.FacetValues;
import tridium.foundation.TIllegalArgumentException;

/**
 * DsGenericStatusBitString is the base class for all DataSpecies containing an extra set
 * of status flags and a set of bits, where the number of bits is variable
 * depending on the derived class.
 */
 public abstract
class DsGenericStatusBitString
  extends    DsStatusFlags
  implements DsBitString
{
  ////////////////////////////////////////////////////////////////
  // Methods for derived classes
  ////////////////////////////////////////////////////////////////

  /**
   * Get the number of bits in the bit string.  This must be
   * constant from one instance to the next.
   *
   * @return the number of bits in the bit string.
   */
  public abstract int getBitLength();

  /**
   * Get an array of tag names for each bit in the bit string.  Must
   * be the same length as the bit string (getBitLength()), where
   * each name corresponds to a bit in the bit string (0 offset, just
   * as the bit string).  This may be called during the constructor,
   * and the returned array should be considered as constant, as
   * with a final array.  It is ok to check identity (==) between
   * two instances for DsBitStringEditor.
   *
   * @return an array of tag names.
   */
  public abstract String[] getBitTags();

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Indicate whether a bit is set.  If the bit number is not
   * specified in the range 0,getBitLength()-1 this will result in
   * a TIllegalArgumentException.
   *
   * @param bitNum the bit to check.
   * @return true if the specified bit is set.
   */
  public final boolean getBit(int bitNum)
  {
    try
    {
      // Any out-of-range index, negative or at least getBitLength(), surfaces as the array bounds
      // exception and is rethrown as TIllegalArgumentException 202 carrying the bad index.
      return bits[bitNum];
    }
    catch (Exception ex)
    {
      throw new TIllegalArgumentException(202, bitNum);
    }
  }

  /**
   * Set a bit in this string to a new state.  If the bit number is
   * not specified in the range 0,getBitLength()-1 this will result in
   * TIllegalArgumentException.
   *
   * @param bitNum the bit to set.
   * @param bit    if true set the bit, if false clear it.
   */
  public final void setBit(int bitNum, boolean bit)
  {
    try
    {
      bits[bitNum] = bit;
    }
    catch (Exception ex)
    {
      throw new TIllegalArgumentException(202, bitNum);
    }
  }

  /**
   * Set a bit in the string to true.  If the bit number is not specified
   * in the range 0,getBitLength()-1 this will result in a
   * TIllegalArgumentException.
   *
   * @param bitNum the bit to set (0-based index from low to high bits).
   */
  public final void setBit(int bitNum)
  {
    try
    {
      bits[bitNum] = true;
    }
    catch (Exception ex)
    {
      throw new TIllegalArgumentException(202, bitNum);
    }
  }

  /**
   * Clear a bit in the string to 0.  If the bit number is not specified
   * in the range 0,getBitLength()-1 this will result in a
   * TIllegalArgumentException.
   *
   * @param bitNum the bit to clear (0-based index from low to high bits).
   */
  public final void clearBit(int bitNum)
  {
    try
    {
      bits[bitNum] = false;
    }
    catch (Exception ex)
    {
      throw new TIllegalArgumentException(202, bitNum);
    }
  }

  /**
   * Get a reference to the array of boolean values that encodes the
   * values of this bit string.
   *
   * @return the array of bits for this bit string.
   */
  public boolean[] getBits()
  {
    // Returns the live backing array, not a copy; writes through it change this bit string
    // directly and bypass the range check.
    return bits;
  }

////////////////////////////////////////////////////////////////
// DataSpecies
////////////////////////////////////////////////////////////////

  public boolean equals(Object that)
  {
    if (!(that instanceof DsGenericStatusBitString))
    {
      return false;
    }

    if (!super.equals(that))
    {
      return false;
    }

    DsGenericStatusBitString thatBitString = (DsGenericStatusBitString)that;

    // Loops over this instance's length only, so a shorter array on the other side throws instead
    // of returning false; equality assumes both sides share getBitLength().
    for (int i = 0; i < bits.length; i++)
    {
      if (bits[i] != thatBitString.bits[i])
      {
        return false;
      }
    }
    return true;
  }

  public void copyFrom(Object fromObj)
  {
    super.copyFrom(fromObj);
    // The cast requires another DsGenericStatusBitString; the status flags are copied by super
    // first, then exactly this.bits.length bits.
    DsGenericStatusBitString fromDs = (DsGenericStatusBitString)fromObj;

    System.arraycopy(fromDs.bits, 0, this.bits, 0, this.bits.length);
  }

  public String toString(FacetValues fv)
  {
    return toString(this, fv, "-");
  }

  public static String toString(DsBitString bits, FacetValues fv, String noSetString)
  {
    String[] tags = bits.getBitTags();

    // The result starts as "{" so that a length of 1 can later mean no tag was added yet; for
    // example bits 0 and 2 set with tags a,b,c give "{a, c}", and none set gives "{-}" with the
    // default marker.
    String result = "{";
    for (int x = 0; x < bits.getBitLength(); x++)
    {
      if (bits.getBit(x))
      {
        // Viewing the result string at this point, we have:
        //   {0*} - if we've not added any tags
        //   {1*2*...*n*} - if we have added any number of tags
        // So the length will be 1 exactly when there
        // aren't any tags yet.
        if (result.length() > 1)
        {
          result += ", ";
        }
        // Relies on getBitTags() having an entry for every index below getBitLength().
        result += tags[x];
      }
    }
    if (result.length() == 1) // None set
    {
      result += noSetString;
    }
    result += "}";
    return result;
  }

  public String getEditorClassName()
  {
    return "tridium.ui.editors.DsBitStringEditor";
  }

////////////////////////////////////////////////////////////////
// Pack disk storage format
////////////////////////////////////////////////////////////////

  /**
   * Unpack 'data' into a low-order-bits-first boolean
   * array (bit 0 in the array corresponds to bit 0 in 'data').
   *
   * @param data the data to unpack (assumes bits will fit in the
   *             array specified without padding at the end).
   */
  public void unpack(int data)
  {
    // Bit n of data goes to array element n; arrays longer than 32 need the long form instead.
    DsGenericBitString.unpack(data,0,bits);
  }

  /**
   * Unpack 'data' into a low-order-bits-first boolean
   * array (bit n in the array corresponds to bit n+dataOffset in 'data').
   *
   * @param data   the data to unpack (assumes bits will fit in the
   *               array specified without padding at the end).
   * @param offset the offset at which parsing should start in the supplied array.
   */
  public void unpack(int data, int offset)
  {
    DsGenericBitString.unpack(data,offset,bits);
  }

  /**
   * Translate this bitstring into a packed integer form suitable
   * for export.
   * This function only works on bitstrings that are <= 32 bits.
   *
   * @return an int where bit x corresponds to bit x in the bit string.
   */
  public int pack()
  {
    // Only valid for up to 32 bits; writeExternal switches to packLong above that.
    return  DsGenericBitString.pack(0,bits);
  }

  /**
   * Translate this bitstring into a packed integer form suitable
   * for export.
   * This function only works on bitstrings that are <= 32 bits.
   *
   * @param offset an amount to left-shift the resulting data.
   * @return an int where bit x corresponds to bit x+offset in the bit string.
   */
  public int pack(int offset)
  {
    return DsGenericBitString.pack(offset,bits);
  }

////////////////////////////////////////////////////////////////
// Pack disk storage format
////////////////////////////////////////////////////////////////

// NOTE: on an unpackLong(), the bitstring must be sized correctly before
// calling the function
  public void unpackLong(long data, int offset)
  {
    DsGenericBitString.unpackLong(data,offset,bits);
  }

// NOTE: on an unpackLong(), the bitstring must be sized correctly before
// calling the function
  public void unpackLong(long data)
  {
    DsGenericBitString.unpackLong(data,bits);
  }

  public long packLong(int offset)
  {
    return DsGenericBitString.packLong(offset,bits);
  }

  public long packLong()
  {
    return DsGenericBitString.packLong(bits);
  }

////////////////////////////////////////////////////////////////////////
//  Serialization
////////////////////////////////////////////////////////////////////////

  public void writeExternal(ObjectOutput out) throws IOException
  {
    super.writeExternal(out);
    // The wire width depends on the length alone: up to 32 bits write an int, more write a long,
    // and readExternal must make the same choice or the stream loses alignment.
    if( bits.length <= 32 )
      out.writeInt(pack());
    else
      out.writeLong(packLong());
  }

  public void readExternal(ObjectInput in) throws IOException
  {
    super.readExternal(in);
    if( bits.length <= 32 )
      unpack(in.readInt());
    else
      unpackLong(in.readLong());
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Create a bit string initialized to false.
   */
  public DsGenericStatusBitString()
  {
    // getBitLength() is called from the constructor before subclass fields are set, so it must
    // return a constant and not depend on instance state.
    bits = new boolean[getBitLength()];
  }

  /**
   * Create a bit string initialized to the same values as
   * the supplied boolean array.
   * If the length of the array does not match, a TIllegalArgumentException
   * will result.
   *
   * @param newBits the bits value for the new bit string.
   */
  public DsGenericStatusBitString(boolean[] newBits)
  {
    this();

    // A length mismatch throws TIllegalArgumentException 205; a null array throws before this
    // check is reached.
    if (newBits.length != getBitLength())
    {
      throw new TIllegalArgumentException(205);
    }

    System.arraycopy(newBits, 0, this.bits, 0, this.bits.length);
  }

  /**
   * Create a new bit string by copying the values of bits and flags.
   *
   * @param initial the old bitstring that we want to create a duplicate of.
   */
  public DsGenericStatusBitString(DsGenericStatusBitString initial)
  {
    // The bits are taken from initial, then the status flags are copied from it as well.
    this(initial.bits);
    super.copyFrom(initial);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * The bits in this generic bit string.
   */
  private boolean[] bits;
}
