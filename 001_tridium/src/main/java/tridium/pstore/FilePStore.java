/*
 * Keeps a PStore's pages in one file on disk, each page at the byte offset pageNumber times the
 * page size. createPStore or openPStore first takes a platform lock on the file, then opens it
 * read-write and hands over to the base class to write or load the header and map pages.
 * closePStore writes dirty pages, closes the file and releases the lock, while deletePStore closes
 * and removes the file without flushing.
 */
package tridium.pstore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import tridium.foundation.Sys;
import tridium.nre.Nre;

public class FilePStore extends PStore {

///////////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////////

  private File file;
  private RandomAccessFile fp;
  
///////////////////////////////////////////////////////////////////////////
// Access
///////////////////////////////////////////////////////////////////////////

  public boolean exists() { return file.exists(); }
  
  public String getName()
  {
    return file.getName();
  }

  public void createPStore(int pageSize)
    throws PStoreException, IOException
  {
    if (exists())
    {
      throw new IOException("pstore already exists: "+file);
    }
    else
    {
      // getParent is null when the path has no directory part; otherwise any missing parent
      // directories are made before the file is opened.
      if(file.getParent() != null)
      {
        File f = new File(file.getParent()); 
        if(f != null && !f.exists())
        {
          f.mkdirs();
        }
      }
      // The lock is taken before the file is opened, and closePStore and deletePStore release it
      // after closing.
      lock();
      fp = new RandomAccessFile(file, "rw");
      initCreatePStore(pageSize);
    }
  }
  public void createPStore()
    throws PStoreException, IOException
  {
    createPStore(256);
  }

  public void openPStore()
    throws PStoreException, IOException
  {
    if(!exists())
    {
      throw new IOException("pstore not found: "+file);
    }
    lock();
    fp = new RandomAccessFile(file, "rw");
    initOpenPStore();
  }

  public void deletePStore()
    throws PStoreException, IOException
  {
    if (fp != null) fp.close();
    file.delete();
    unlock();
  }

  public void closePStore()
    throws PStoreException, IOException
  {
    // Dirty pages must be written while fp is still open.
    flush();
    if (fp != null) fp.close();
    unlock();
  }

  private final void lock()
    throws IOException
  {
    Nre.platform().lock(file, Sys.getVmTypeString(Sys.getVmType()));
  }

  private final void unlock()
    throws IOException
  {
    Nre.platform().unlock(file);
  }

  public void sync()
    throws PStoreException
  {
    try
    {
      fp.getFD().sync();
    }
    catch(IOException ioe)
    {
      throw new PStoreException(601, ioe);
    }
  }

  public void readPage(int pageNumber, byte[] out)
    throws IOException
  {
    // With 256-byte pages, page 3 starts at byte 768.
    fp.seek(pageNumber*getPageSize());
    fp.readFully(out, 0, out.length);
  }

  public void writePage(int pageNumber, byte[] in)
    throws IOException
  {
    fp.seek(pageNumber*getPageSize());
    fp.write(in, 0, in.length);
  }

  public FilePStore(String fileName)
    throws IOException
  {
    this(new File(fileName));
  }

  public FilePStore(File file)
    throws IOException
  {
    this.file = file;
  }

}
