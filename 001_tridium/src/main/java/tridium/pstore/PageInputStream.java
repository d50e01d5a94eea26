/*
 * Presents a chain of pages linked through pNext as one InputStream. Reading starts just past the
 * first page's header. When a page runs out, the stream moves to the next page and resets it past
 * its header, so the link field is never returned as data. The whole chain must already be held in
 * memory.
 */
package tridium.pstore;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a run of linked pages as a stream.
 *
 * @see PStore
 */
public class PageInputStream extends InputStream
{
    public PageInputStream(Page page)
    {
        this.page = page;
        this.page.reset();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Read
    ///////////////////////////////////////////////////////////////////////////

    public int read()
        throws IOException
    {
        try
        {
            return page.read();
        }
        catch(EOFException e)
        {
            // The current page is exhausted, so the stream advances and retries once. At the end
            // of the run, nextPage throws instead of this returning -1.
            nextPage();
            return page.read();
        }
    }

    public int read(byte[] buff)
        throws IOException
    {
        return read(buff, 0, buff.length);
    }

    public int read(byte[] buff, int off, int len)
        throws IOException
    {
        // The requested length is captured up front and returned as is, because the loop exits
        // only after every byte has been copied.
        int numread = len;
        while(true)
        {
            // When the page has no bytes left, this returns 0 and the loop advances, so a page
            // boundary mid-request is crossed without a short read.
            int result = page.read(buff, off, len);
            len = len - result;
            if (len <= 0) break;
            else
            {
                off = off + result;
                nextPage();
            }
        }
        return numread;
    }

    private final void nextPage()
    {
        page = page.pNext;
        // A run shorter than the bytes requested ends here with IllegalStateException.
        if (page == null) throw new IllegalStateException("Unexpected page run end");
        page.reset();
    }

    private Page page;
}
