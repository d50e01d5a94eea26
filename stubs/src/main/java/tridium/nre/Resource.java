// Stand-in for the platform layer (tridium.nre), written from its callers: what a repository knows
// about one path (whether it exists, whether it is a directory). ResourceSet streams it.
package tridium.nre;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A Resource is a path in a repository with its existence and kind.
 */
public class Resource
{
  public Resource() { }

  Resource(String path, boolean exists, boolean dir)
  {
    this.path = path;
    this.exists = exists;
    this.dir = dir;
  }

  String getPath() { return path; }

  public boolean exists() { return exists; }

  public boolean isDir() { return dir; }

  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    out.writeUTF(path);
    out.writeBoolean(exists);
    out.writeBoolean(dir);
  }

  public void readExternal(ObjectInput in)
    throws IOException
  {
    path = in.readUTF();
    exists = in.readBoolean();
    dir = in.readBoolean();
  }

  public String toString() { return path; }

  private String path;
  private boolean exists;
  private boolean dir;
}
