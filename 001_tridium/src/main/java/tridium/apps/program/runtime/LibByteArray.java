/*
 * Reads and writes big-endian integers, floats and bit fields in a byte array, treating bytes as
 * unsigned 0..255. Requests that run past the end are refused: getters return -1, NaN or false,
 * and setters leave the array unchanged.
 */
package tridium.apps.program.runtime;

public final class LibByteArray
{
  
//////////////////////////////////////////////////////////////////////////
// Library
//////////////////////////////////////////////////////////////////////////

  public static final int getByte(byte[] data, int index)
  {
    if(index >= data.length)
      return -1;
    int value = data[index];
    // Java bytes are signed, so 0xFF reads as -1; adding 256 turns it into 255.
    if(value < 0) value += 256;
    return value;
  }
  
  /**
   * Bytes combine most significant first: {0x12, 0x34} with count 2 gives 0x1234, which is 4660.
   */
  public static final int getBytes(byte[] data, int index, int count)
  {
    if(count > 4)
      return -1;
    if(index+count > data.length)
      return -1;
    int value = 0;
    for(int i=0; i<count; ++i)
    {
      int currentByte = data[index+i];
      if(currentByte < 0) currentByte += 256;
      value <<= 8;
      value += currentByte;
    }
    return value;
  }
  
  public static final float getFloat(byte[] data, int index)
  {
    if(index+4 > data.length)
      return Float.NaN;
    int value = 0;
    for(int i=0; i<4; ++i)
    {
      int currentByte = data[index+i];
      if(currentByte < 0) currentByte += 256;
      value <<= 8;
      value += currentByte;
    }
    return Float.intBitsToFloat(value);
  }

  public static final boolean getBit(byte[] data, int byt, int bit)
  {
    if(byt >= data.length)
      return false;
    if(bit >= 8)
      return false;
    return (data[byt] >> bit & 1) > 0;
  }
  
  /**
   * The first bit read is bit off (0 is least significant) of byte byt, followed by the lower
   * bits, continuing into the next byte from its top bit; bits are collected most significant
   * first. For data {0x01, 0x80}, byt 0, off 0 and siz 2 read bit 0 of byte 0 and then bit 7 of
   * byte 1, giving 3.
   */
  public static final int getBits(byte[] data, int byt, int off, int siz)
  {
    if(byt > data.length)
      return -1;
    if(off >= 8)
      return -1;
    if(byt*8+(7-off) + siz > data.length * 8)
      return -1;
    int val = 0;
    for(int i=0; i<siz; ++i)
    {
      int bitMapIndex = (byt+1)*8-1-off + i;
      int byteIndex = bitMapIndex / 8;
      int bitIndex = (byteIndex+1)*8 - bitMapIndex - 1;
      val <<=1;
      val += (data[byteIndex] >> bitIndex & 1);
    }
    return val;
  }
  
  public static final void setByte(byte[] data, int index, int value)
  {
    if(index >= data.length)
      return;
    data[index] = (byte)value;
  }
  
  public static final void setBytes(byte[] data, int index, int count, int value)
  {
    if(count > 4)
      return;
    if(index+count > data.length)
      return;
    // Writing starts at the last byte with the low eight bits of value, so the most significant
    // kept byte lands at index.
    int x=index+count-1;
    for(int i=0; i<count; ++i)
    {
      data[x-i] = (byte)(value & 0xff);
      value>>=8;
    }
  }
 
  public static final void setFloat(byte[] data, int index, float value)
  {
    if(index+4 > data.length)
      return;
    int val = Float.floatToIntBits(value);
    int x=index+3;
    for(int i=0; i<4; ++i)
    {
      data[x-i] = (byte)(val & 0xff);
      val>>=8;
    } 
  }
 
  public static final void setBit(byte[] data, int byt, int bit, boolean set)
  {
    if(byt >= data.length)
      return;
    if(bit >= 8)
      return;
    int mask = 1<<bit;
    if(set)
      data[byt] |= mask;
    else
      data[byt] &= ~mask;  
  }
  
  public static final void setBits(byte[] data, int byt, int off, int siz, int val)
  {
    if(byt > data.length)
      return;
    if(off >= 8)
      return;
    if(byt*8+(7-off) + siz > data.length * 8)
      return;
    for(int i=0; i<siz; ++i)
    {
      int bitMapIndex = (byt+1)*8-1-off + i;
      int byteIndex = bitMapIndex / 8;
      int mask = 1<<((byteIndex+1)*8 - bitMapIndex - 1);
      // Bits of val are taken from bit siz-1 down to bit 0, so they land in the same positions
      // getBits reads back.
      if((val >> siz-i-1 & 1) == 1)
        data[byteIndex] |= mask;
      else
        data[byteIndex] &= ~mask;
    }
  }

}
