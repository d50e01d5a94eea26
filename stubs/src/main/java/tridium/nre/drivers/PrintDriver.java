// Stand-in for the platform layer (tridium.nre.drivers), written from its callers (the printer
// recipients): line printers. Each printer is a file in <home>printers/ that printing appends to.
package tridium.nre.drivers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import tridium.nre.Nre;

/**
 * PrintDriver prints to the files of the printers directory under the platform home.
 */
public class PrintDriver
{
  /** The names of the files in <home>printers/. */
  public String[] getPrinterList()
  {
    String[] names = dir().list();
    return names == null ? new String[0] : names;
  }

  /** The same printers: all of them are this host's. */
  public String[] getSharedPrinters()
  {
    return getPrinterList();
  }

  /** A printer is in error while its file cannot be written. */
  public boolean isInError(String printer)
  {
    File f = file(printer);
    return f.exists() ? !f.canWrite() : !(dir().isDirectory() || dir().mkdirs());
  }

  /** Waits up to timeout ms (or until cancelWait) for a printer in error; true once it is ready. */
  public boolean waitForReady(String printer, int timeout)
    throws InterruptedException
  {
    if (!isInError(printer)) return true;
    synchronized (this) { wait(timeout); }
    return !isInError(printer);
  }

  public void cancelWait(String printer)
  {
    synchronized (this) { notifyAll(); }
  }

  /** Appends the text to the printer's file; false if it cannot be written. */
  public boolean print(String printer, String text)
  {
    try
    {
      dir().mkdirs();
      OutputStream out = new FileOutputStream(file(printer), true);
      try { out.write(text.getBytes()); }
      finally { out.close(); }
      return true;
    }
    catch (IOException e)
    {
      return false;
    }
  }

  public void printRemote(String printer, String text)
  {
    print(printer, text);
  }

  /** Nothing to connect: the printers are local files. */
  public void addConnection(String printer) { }

  private File dir()
  {
    return new File(Nre.platform().home() + "printers");
  }

  private File file(String printer)
  {
    return new File(dir(), printer);
  }
}
