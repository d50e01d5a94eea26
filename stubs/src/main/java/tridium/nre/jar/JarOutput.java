// Stand-in for the platform layer (tridium.nre.jar), written from its caller (BackupService):
// zips directories under the platform home, entries named relative to the home.
package tridium.nre.jar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import tridium.nre.Nre;

/**
 * JarOutput writes a zip archive.
 */
public class JarOutput
{
  public JarOutput(File zipFile)
    throws IOException
  {
    zip = new ZipOutputStream(new FileOutputStream(zipFile));
  }

  /** If set, every entry is printed as it is added. */
  public void setVerbose(boolean verbose)
  {
    this.verbose = verbose;
  }

  /** A file added to the archive, by its name, when it is closed (a database dump); may be null. */
  public File MSSqlDatabaseBackupFile;

////////////////////////////////////////////////////////////////
// Zip
////////////////////////////////////////////////////////////////

  /**
   * Add the file or directory (recursively) at homeRelPath, a path under the platform home
   * such as "/stations/demo".
   */
  public void zip(String homeRelPath)
    throws IOException
  {
    String rel = homeRelPath.replace('\\', '/');
    while (rel.startsWith("/")) rel = rel.substring(1);
    add(new File(Nre.platform().home(), rel), rel);
  }

  private void add(File file, String name)
    throws IOException
  {
    if (file.isDirectory())
    {
      String[] list = file.list();
      for (int i = 0; list != null && i < list.length; ++i)
        add(new File(file, list[i]), name + '/' + list[i]);
      return;
    }
    if (verbose) System.out.println("  " + name);
    zip.putNextEntry(new ZipEntry(name));
    InputStream in = new FileInputStream(file);
    try
    {
      in.transferTo(zip);
    }
    finally
    {
      in.close();
    }
    zip.closeEntry();
  }

  /** Add MSSqlDatabaseBackupFile if set, and finish the archive. */
  public void close()
    throws IOException
  {
    try
    {
      if (MSSqlDatabaseBackupFile != null)
        add(MSSqlDatabaseBackupFile, MSSqlDatabaseBackupFile.getName());
    }
    finally
    {
      zip.close();
    }
  }

  private final ZipOutputStream zip;
  private boolean verbose;
}
