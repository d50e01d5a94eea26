package tridium.pstore;

import java.io.EOFException;
import java.io.IOException;

import tridium.nre.util.HexDump;

/**
 * A fixed-size page of data in the <code>PStore</code>.
 *
 *  @see PStore
 */
public class Page
{

    /**
     * Sets the Page back to its default state for reading or writing.
     */
    public void reset()
    {
        // The first headerSize bytes hold the next-page link, so reads and writes of content start
        // after it.
        pos = headerSize;
    }

    /**
     * Final hook for subclasses after read has been called.
     */
    public final void postRead()
        throws IOException
    {
        // Rewinds to the start of the header so the 4-byte link is read before any subclass data.
        pos      = 0;
        next     = readInt();
        // Runs after the header read, so pos sits just past the link when subclasses decode their
        // fields.
        doPostRead();
    }

    /**
     * Intended for overriding by derived classes
     * in order to perform information extraction
     * on information just read from the file.
     */
    public void doPostRead()
        throws IOException
    {
    }

    /**
     * Final hook for subclasses before write is called.
     */
    public final void preWrite()
        throws IOException
    {
        // Writes the link first at offset 0; doPreWrite then encodes from offset 4 onward.
        pos = 0;
        writeInt(next);
        doPreWrite();
    }

    /**
     * Intended for overriding by derived classes
     * for information encoding and inserting just
     * prior to being written.
     */
    public void doPreWrite()
        throws IOException
    {
    }

    ///////////////////////////////////////////////////////////////////////////
    // Read
    ///////////////////////////////////////////////////////////////////////////

    public int read()
        throws EOFException
    {
        // Fails when pos reaches the end of the page buffer, and the streams use that to move to
        // the next page.
        if (pos >= buf.length) throw new EOFException();
        // Masks the byte so values come back as 0 to 255 rather than sign-extended negatives.
        return 0xff & buf[pos++];
    }

    public int read(byte[] b, int offset, int length)
    {
        // Copies at most what is left in this page, and returns 0 once the page is full, leaving
        // the caller to continue on the next page.
        int numread = Math.min(length, buf.length - pos);
        if (numread == 0) return 0;
        System.arraycopy(buf, pos, b, offset, numread);
        pos += numread;
        return numread;
    }

    public boolean readBoolean()
        throws IOException
    {
        return read() != 0;
    }

    public char readChar()
        throws IOException
    {
        // Big-endian: the first byte is the high half. Java evaluates left to right, so the two
        // reads happen in order.
        return (char)((read() << 8) + read());
    }

    public int readShort()
        throws IOException
    {
        return ((read() << 8) + read());
    }

    public int readInt()
        throws IOException
    {
        // Big-endian 32 bits; bytes 0x00,0x00,0x01,0x02 give 258.
        return (read() << 24) + (read() << 16) + (read() << 8) + (read() << 0);
    }

    public long readLong()
        throws IOException
    {
        int high = readInt();
        int low  = readInt();
        // Masks the low word so a negative int is not sign-extended into the high 32 bits.
        long result = ((long)high << 32) + (low & 0x00000000ffffffffL);
        return result;
    }

    public String readString()
        throws IOException
    {
        // The length is an unsigned 16-bit count of chars, so at most 65535.
        int r = readShort();
        char[] c = new char[r];
        for(int i=0; i<r; i++) c[i] = readChar();
        return new String(c);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Write
    ///////////////////////////////////////////////////////////////////////////

    public void write(int a)
        throws EOFException
    {
        // Throws when the page is full rather than growing the buffer, because page size is fixed
        // by the store.
        if (pos >= buf.length) throw new EOFException();
        buf[pos++] = (byte)a;
    }

    public int write(byte[] b, int offset, int length)
    {
        // Writes only what fits and returns the count; 0 means the page is full.
        int numwrite = Math.min(length, buf.length - pos);
        if (numwrite == 0) return 0;
        System.arraycopy(b, offset, buf, pos, numwrite);
        pos += numwrite;
        return numwrite;
    }

    public void writeBoolean(boolean v)
        throws IOException
    {
        write((v) ? 1 : 0);
    }

    public void writeChar(char v)
        throws IOException
    {
        write(((v >>> 8) & 0xFF));
        write(((v >>> 0) & 0xFF));
    }

    public void writeShort(int v)
        throws IOException
    {
        write((v >>> 8) & 0xFF);
        write((v >>> 0) & 0xFF);
    }

    public void writeInt(int v)
        throws IOException
    {
        write((v >>> 24) & 0xFF);
        write((v >>> 16) & 0xFF);
        write((v >>>  8) & 0xFF);
        write((v >>>  0) & 0xFF);
    }

    public void writeLong(long v)
        throws IOException
    {
        write((int)(v >>> 56) & 0xFF);
        write((int)(v >>> 48) & 0xFF);
        write((int)(v >>> 40) & 0xFF);
        write((int)(v >>> 32) & 0xFF);
        write((int)(v >>> 24) & 0xFF);
        write((int)(v >>> 16) & 0xFF);
        write((int)(v >>>  8) & 0xFF);
        write((int)(v >>>  0) & 0xFF);
    }

    public void writeString(String v)
        throws IOException
    {
        int len = v.length();

        // Only the low 16 bits of the length are kept, so strings longer than 65535 chars would
        // not read back correctly.
        writeShort(len);
        for(int i=0; i<len; i++) writeChar(v.charAt(i));
    }

    public int writeStringSize(String v)
    {
        // Two bytes of length plus two per char; "abc" takes 2+6=8 bytes.
        return (2+(v.length()*2));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Misc
    ///////////////////////////////////////////////////////////////////////////

    public String getTypeString()
    {
        return "Page";
    }

    public void dump() { dumpBuffer(); }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(getTypeString()).append("[").append(pageNumber).append("] next=").append(next);
        return sb.toString();
    }

    public void dumpBuffer()
    {
        System.out.println(this);
        HexDump.dump(buf);     
    }

    ///////////////////////////////////////////////////////////////////////////
    // Construction
    ///////////////////////////////////////////////////////////////////////////

    public Page(PStore pstore, int pageNumber)
    {
        this.buf        = new byte[pstore.getPageSize()];
        // The 4-byte header is exactly the space writeInt(next) uses in preWrite.
        this.headerSize = 4;
        this.contentSize= buf.length - headerSize;
        this.pageNumber = pageNumber;

        // Puts pos just after the header, ready for content.
        reset();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Attributes
    ///////////////////////////////////////////////////////////////////////////

    //Index
    final int pageNumber;

    //Page buffer includes header and content
    byte[] buf;
    //Offset into buffer currently reading/writing
    int  pos = 0;
    //Number of the next page in the run, -1 if none
    int  next = -1;
            
    //Fixed size header before page contents
    final int headerSize;
    //Fixed size of the page contents excluding header
    final int contentSize;

    //Next page in the run
    Page pNext;
    //Next page in the dirty page list
    Page nextDirty;
    //Whether the page is dirty
    boolean isDirty;
}
