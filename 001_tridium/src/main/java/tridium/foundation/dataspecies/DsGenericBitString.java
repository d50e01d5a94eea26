package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.FacetValues;
import tridium.foundation.TIllegalArgumentException;

/**
  * A {@code DsGenericBitString} contains packed bit flags
  * representing boolean states.
  *
  * @see tridium.foundation.dataspecies.DsBitString DsBitString
  *
  */
public abstract class DsGenericBitString extends DataSpecies implements DsBitString
{

      /**
        * Get the boolean value (on/off) of a bit.
        *
        *
        * @param bitIndex  the bit index
        * @return {@code true} if the bit index is on, else {@code false}
       */
    public final boolean getBit(int bitIndex)
    {
        // Any failure, such as an index outside 0 to getBitLength()-1, is turned into
        // TIllegalArgumentException 202 carrying the index.
        try { return bits[bitIndex]; }
        catch (Exception e) { throw new TIllegalArgumentException(202, bitIndex); }
    }

      /**
        * Turn on or off a bit.
        *
        *
        * @param bitIndex  the bit index
        * @param turnOn    {@code true} turns the bit on, {@code false} turns the bit off,
       */
    public final void setBit(int bitIndex, boolean turnOn)
    {
        try { bits[bitIndex] = turnOn; }
        catch (Exception e) { throw new TIllegalArgumentException(202, bitIndex); }
    }

      /**
        * Set (turn on) a bit.
        *
        *
        * @param bitIndex  the bit index
       */
    public final void setBit(int bitIndex)
    {
        try { bits[bitIndex] = true; }
        catch (Exception e) { throw new TIllegalArgumentException(202, bitIndex); }
    }

      /**
        * Clear (turn off) a bit.
        *
        *
        * @param bitIndex  the bit index
       */
    public final void clearBit(int bitIndex)
    {
        try { bits[bitIndex] = false; }
        catch (Exception e) { throw new TIllegalArgumentException(202, bitIndex); }
    }


      /**
        * Get the total number of valid bits in this bit string.
        *
        *
        * @return the total number of valid bits in this bit string
       */
    public abstract int getBitLength();

      /**
        * Get the list of tags associated with each bit. Used for formatted toString().
        *
        * @return the list of tags associated with each bit.
       */
    public abstract String[] getBitTags();

      /**
        * Get the bit flags.
        *
        *
        * @return the bit flags
       */
    public boolean[] getBits() { return bits; }

      /**
        * Set the default bits. A generic bit string has none, so the bits stay as they are;
        * subclasses with a default pattern override this.
        *
        * @return this
       */
    public DsGenericBitString defaultBits() { return this; }

    public boolean equals(Object o)
    {
        if (!(o instanceof DsGenericBitString)) return false;
        DsGenericBitString other = (DsGenericBitString)o;
        // The loop runs over this array's length only. If the other array is shorter the index
        // goes out of range, and if it is longer its extra bits are ignored.
        for(int i=0; i<bits.length;++i)
            if(bits[i] != other.bits[i]) return false;
        return true;
    }

    public void copyFrom(Object o)
    {
        // Copies this array's length from the source, so the source needs at least that many bits.
        System.arraycopy(((DsGenericBitString)o).bits, 0, bits, 0, bits.length);
    }

    public String toString(FacetValues fv)
    {
        return toString(this, fv, "-");
    }

    /**
     * Prints the tags of set bits as a list, for example {a, c}, or {-} when no bit is set. The
     * tags array needs at least getBitLength() entries.
     */
    public static String toString(DsBitString bitString, FacetValues fv, String defaultVal)
    {
        String[] tags = bitString.getBitTags();
        String str = "{";

        for (int i=0; i<bitString.getBitLength(); ++i)
        {
            if (bitString.getBit(i))
            {
                // A length above 1 means at least one tag already follows the opening brace.
                if (str.length() > 1)
                {
                    str += ", ";            // Append a delimiter if it's not the first entry.
                }
                str += tags[i];
            }
       }

        if (str.length() == 1) str += defaultVal;
        str += "}";

        return str;
    }

    
    public String getEditorClassName() {
        return "tridium.ui.editors.DsBitStringEditor";
    }

      /**
        * Unpack bits from an integer into the internal bit array.
        *
        *
        * @param int32Value  the integer to unpack
       */
    public void unpack(int int32Value) { unpack(int32Value, 0, bits); }


      /**
        * Unpack bits from an integer into the internal bit array.
        *
        *
        * @param bitOffset  index of the first bit to receive the unpacked data, starting with LSB
        * @param int32Value  the integer to unpack
       */
    public void unpack(int int32Value, int bitOffset) { unpack(int32Value, bitOffset, bits); }


      /**
        * Pack up to the first 32 bits from the internal bit array into an integer.
        *
        *
        * @return the first 32 bits from the internal bit array into an integer
       */
    public int pack() { return pack(0, bits); }

      /**
        * Pack up to the first 32 bits from the internal bit array into an integer.
        *
        *
        * @param bitOffset  index of the first bit to be packed
        * @return the first 32 bits from the internal bit array into an integer
       */
    public int pack(int bitOffset) { return pack(bitOffset, bits); }


      /**
        * Unpack 64 bits from a long into the internal bit array.
        *
        *
        * @param int64Value  the long data to unpack into the internal bit array
        * @param bitOffset  index of the first bit to receive the unpacked data, starting with LSB
       */
    public void unpackLong(long int64Value, int bitOffset) { unpackLong(int64Value, bitOffset, bits); }

      /**
        * Unpack 64 bits from a long into the internal bit array.
        *
        *
        * @param int64Value  the long data to unpack into the internal bit array
       */
    public void unpackLong(long int64Value) { unpackLong(int64Value, bits); }


      /**
        * Pack the first 64 bits from the internal bit array into an long.
        *
        *
        * @param bitOffset  index of the first bit to be packed, starting with the LSB
        * @return the first 64 bits from the internal bit array into a long
       */
    public long packLong(int bitOffset) { return packLong(bitOffset, bits); }

      /**
        * Pack the first 64 bits from the internal bit array into an long.
        *
        *
        * @return the first 64 bits from the internal bit array into a long
       */
    public long packLong() { return packLong(bits); }


    private boolean[] bits;

      /**
        * @return the type code
       */
    public abstract int getTypeCode();

      /**
        * Return a shallow copy.
        *
        *
        * @return a shallow copy
       */
    public abstract Object clone();

      /**
        * Write data species contents.
       */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Bit strings of 32 bits or fewer are written as an int, longer ones as a long. Strings
        // over 64 bits cannot be packed, and packLong throws.
        if (bits.length <= 32)
        {
            out.writeInt(pack());
        }
        else
        {
            out.writeLong(packLong());
        }
    }

    /** Read data species contents.
      */
    public void readExternal(ObjectInput in) throws IOException
    {
        if (bits.length <= 32)
        {
            int i = in.readInt();
            unpack(i);
        }
        else
        {
            long l = in.readLong();
            unpackLong(l);
        }

    }

      /**
       * This calls the abstract getBitLength() from the constructor, so a subclass must return its
       * length without relying on its own fields, which are not set up yet.
       */
      public DsGenericBitString() { bits = new boolean[getBitLength()]; }
      /**
       * The array must be exactly getBitLength() long, otherwise error 205. The bits are copied,
       * so the caller's array is not shared.
       */
      public DsGenericBitString(boolean[] b) { this(); if (b.length != getBitLength()) throw new TIllegalArgumentException(205); System.arraycopy(b, 0, bits, 0, bits.length); }
      public DsGenericBitString(DsGenericBitString b) { this(b.bits); }

    /**
      * Unpack bits from a 32-bit integer into a boolean array.
      * <p>
      * This static helper method is useful when a class embeds
      * a boolean array in an integer.
      *
      *
      * @param int32Value   the integer to unpack
      * @param targetArray  the target array for receiving the unpacked bits
      * @exception tridium.foundation.TIllegalArgumentException could not unpack data into targetArray
     */
    public static void unpack(int int32Value, boolean[] targetArray)
    {
        if (targetArray.length <= 32) unpack(int32Value, 0, targetArray);
        else throw new TIllegalArgumentException();
    }

      /**
        * Unpack an 32-bit integer into a boolean array.
        * <p>
        * This static helper method is useful when a class embeds
        * a boolean array in an integer.
        * @param bitOffset  the offset into the target array for bit 0 of the unpacked integer
        * @param int32Value  the integer to unpack
        * @param targetArray  the output array
        * @exception tridium.foundation.TIllegalArgumentException could not unpack data into targetArray
       */
    public static void unpack(int int32Value, int bitOffset, boolean[] targetArray)
    {
        // The offset must fall inside the array. Bits after the 32nd get a mask that wraps to
        // zero, so they are cleared rather than filled.
        if (targetArray.length <= bitOffset) throw new TIllegalArgumentException();

        int mask = 1;
        // Bit 0 of the value, the least significant bit, goes to targetArray[bitOffset]. For
        // example, 0b101 with offset 0 sets indexes 0 and 2.
        for (int i = bitOffset; i < targetArray.length; i++)
        {
            if ((int32Value & mask) != 0)
                targetArray[i] = true;
            else
                targetArray[i] = false;
            mask <<= 1;
        }
    }

      /**
        * Pack a boolean array of up to 32 bits into an integer.
        *
        *
        * @param bits  the boolean array to pack
        * @return the integer
        * @exception tridium.foundation.TIllegalArgumentException could not pack data
       */
    public static int pack(boolean[] bits)
    {
        if (bits.length <= 32) return pack(0, bits);
        else throw new TIllegalArgumentException();
    }

      /**
        * Pack a boolean array into an integer, starting at the given offset.
        *
        *
        * @param bitOffset  the offset into the source array for bit 0 of the integer
        * @param bits  the array to pack
        * @return the packed 32-bit integer
        * @exception tridium.foundation.TIllegalArgumentException could not pack data
       */
    public static int pack(int bitOffset, boolean[] bits)
    {
        // The offset must fall inside the array. Only bits at bitOffset+0 to bitOffset+31 reach
        // the result, because the mask becomes 0 after 32 shifts.
        if (bits.length <= bitOffset) throw new TIllegalArgumentException();

        int packedBits = 0;

        int mask = 1;
        for (int i = bitOffset; i < bits.length; i++)
        {
            // Array index bitOffset+k sets bit k, so [true,false,true] packs to 5.
            if (bits[i] == true)
            {
                packedBits |= mask;
            }
            mask <<= 1;
        }

        return packedBits;
    }

      /**
        * Unpack bits from a long into the array starting with the given offset.
        *
        *
        * @param int64Value  the long to unpack
        * @param bitOffset  the offset into the source array for bit 0 of the integer
        * @param bits  the boolean array
       */
    public static void unpackLong(long int64Value, int bitOffset, boolean[] bits)
    {
        // The offset must fall inside the array. A long mask covers 64 positions; anything past
        // that is cleared.
        if (bits.length <= bitOffset) throw new TIllegalArgumentException();

        long mask = 1;
        for (int i = bitOffset; i < bits.length; i++)
        {
            if ((int64Value & mask) != 0)
                bits[i] = true;
            else
                bits[i] = false;
            mask <<= 1;
        }
    }

      /**
        * Unpack bits from a long into a boolean array.
        *
        *
        * @param int64Value  the long to unpack
        * @param bits  the boolean array used for unpacking
       */
    public static void unpackLong(long int64Value, boolean[] bits)
    {
        if (bits.length <= 64) unpackLong(int64Value, 0, bits);
        else throw new TIllegalArgumentException();
    }

      /**
        * Pack up to the first 64 bits from a boolean array into a long.
        *
        *
        * @param bitOffset  index of the first bit to be packed
        * @param bits  the boolean array packed into a long
        * @return the first 64 bits from the array packed into a long
       */
    public static long packLong(int bitOffset, boolean[] bits)
    {
        // The offset must fall inside the array. Only 64 bits past the offset are packed.
        if (bits.length <= bitOffset) throw new TIllegalArgumentException();

        long packedBits = 0;

        long mask = 1;
        for (int i = bitOffset; i < bits.length; i++)
        {
            if (bits[i] == true)
            {
                packedBits |= mask;
            }
            mask <<= 1;
        }

        return packedBits;
    }

      /**
        * Pack a boolean array of up to 64 bits into a long.
        *
        *
        * @param bits  the boolean array
        * @return the long
       */
    public static long packLong(boolean[] bits)
    {
        if (bits.length <= 64) return packLong(0, bits);
        else throw new TIllegalArgumentException();
    }

}
