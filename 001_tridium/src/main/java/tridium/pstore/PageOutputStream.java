package tridium.pstore;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a stream into a run of linked pages, extending the run as needed.
 *
 * @see PStore
 */
public class PageOutputStream extends OutputStream
{
    public PageOutputStream(PStore pstore, Page page)
    {
        this.pstore = pstore;
        this.page   = page;
        this.page.reset();
        // Marks the starting page dirty, so it gets written even when nothing overflows onto
        // another page.
        pstore.dirty(this.page);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Write
    ///////////////////////////////////////////////////////////////////////////

    public void write(int b)
        throws IOException
    {
        try
        {
            // A full page throws EOFException, and the byte is retried on the next page.
            page.write(b);
        }
        catch(EOFException e)
        {
            nextPage();
            page.write(b);
        }
    }

    public void write(byte[] buff)
        throws IOException
    {
        int len = buff.length;
        write(buff, 0, len);
    }

    public void write(byte[] buff, int off, int len)
        throws IOException
    {
        while(true)
        {
            int result = page.write(buff, off, len);
            len = len - result;
            // Any remainder spills into the next page, which is taken from the run or added to its
            // tail.
            if (len <= 0) break;
            else
            {
                off = off + result;
                nextPage();
            }
        }
    }


    private final void nextPage()
    {
        if (page.pNext != null)
        // The next page is already loaded
        {
            page = page.pNext;
            page.reset();
            // Each reused page is marked dirty because its contents are being overwritten.
            pstore.dirty(page);
        }
        else
        if (page.next != -1)
        // The run continues but the next page is not held in memory
        {
            // Appending here would break the existing chain, so the linked page has to be loaded
            // in memory first.
            throw new IllegalStateException("Page run not cached!");
        }
        else
        // End of the run: append a new page
        {
            int index = pstore.newPageNumber();
            Page p = new Page(pstore, index);
            p.reset();
            // Links the new page after the current one; dirtying is left to addToTail.
            pstore.addToTail(page, p);
            page = p;

        }
    }

    private PStore pstore;
    private Page page;

}
