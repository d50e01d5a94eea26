package tridium.foundation.node;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Swid represents the station window id of a node.  A swid is string in the form:
 * <pre>
 *   /stationName/childName1/childName2/nodeName
 * </pre>
 */
public final class Swid
  implements Cloneable, Externalizable
{
  public final Object clone() { return new Swid(this); }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

/** Get the swid string.  
  */
  public final String getString() { return swid; }

/** 
  * Compare equality of id with given object.
  */
  public final boolean equals(Object obj)
  {
    if (!(obj instanceof Swid)) return false;
    Swid that = (Swid)obj;
    return this.swid.equals(that.swid);
  }
  
/** 
  * Return the swid string.
  */
  public final String toString()
  { 
    return swid; 
  }

/**
  * Get the node name.
  */
  public final String getName()
  {
    // A swid of just "/" parses to an empty path, so this throws.
    check();
    return path[path.length-1];
  }
  
/**
  * Get the path array which breakdowns the names between forward slashes.
  * Element 0 is the station name, element 1 is the top-most child, 
  * up until the node name itself.
  */
  public final String[] getPath()
  {
    check();
    return path;
  }
  
/**
  * Get the parent swid or return null if a station Swid.
  */
  public final String getParent()
  {    
    if (isStation()) return null;
    
    // Example: "/st/a/b" gives "/st/a".
    String p = "/" + path[0];
    for(int i=1; i<path.length-1; ++i)
    {
      p += "/" + path[i];
    }
    return p;
  }
  
/**
  * Get child swid using specified name.
  */
  public final String getChild(String name)
  {
    // The name is appended as is; it is not checked for separators.
    return swid + "/" + name;
  }
  
////////////////////////////////////////////////////////////////
// Helpers
////////////////////////////////////////////////////////////////
  
/** 
  * Is this a station Swid?
  */
  public final boolean isStation()
  {
    check();
    return path.length == 1;
  }

/**
  * Get the station name.
  */
  public final String getStationName()
  {
    check();
    return path[0];
  }

/**
  * Get the number of names in this swid path.
  */
  public final int getDepth()
  {
    check();
    return path.length;
  }
  
/**
  * Get the name at the specifed depth.
  */
  public final String getNameAtDepth(int i)
  {
    check();
    return path[i];
  }
  
/** 
  * Is the specified swid found in this swid's path.
  */
  public final boolean isInPath(String s)
  {
    // Prefix match by whole segments: "/st/a" is in "/st/a/b" but not in "/st/ab".
    String[] a = new Swid(s).getPath();
    check();
    if (path.length < a.length) return false;
    for(int i=0; i<a.length; ++i)
    {
      if (!a[i].equals(path[i])) return false;
    }
    return true;
  }
  
/** 
  * Check to see if the path has been initialized.
  */
  private final void check()
  {
    // path is parsed once on first use and then cached.
    if (path != null) return;
    
    // An empty swid fails here with an index exception, not this message.
    if (swid.charAt(0) != SEP)
      throw new IllegalArgumentException("Invalid swid: " + swid);
    // More than 40 segments overflow this buffer and throw.
    String[] temp = new String[40];
    int k = 0;
    int i = 1;
    int last = i;
    for (; i<swid.length(); ++i)
    {
      // Example: "/st/a/b" gives st, a, b. A double slash yields an empty segment.
      if (swid.charAt(i) == SEP)
      {
        temp[k++] = swid.substring(last, i);
        last = i+1;
      }
    }
    
  // Do we have a piece left over?
    if(i!=last)
    {
      temp[k++] = swid.substring(last, i);
    }
    path = new String[k];
    System.arraycopy(temp, 0, path, 0, k);
  }

////////////////////////////////////////////////////////////////
// Externalization
////////////////////////////////////////////////////////////////
  
/**
  * Write the swid string.
  */
  public final void writeExternal(ObjectOutput out)
    throws IOException
  {
    out.writeUTF(swid);
  }
  
/**
  * Read the swid string.
  */
  public final void readExternal(ObjectInput in)
    throws IOException
  {
    // Only the string is read; path is left as it was and parsed from swid on first use.
    swid = in.readUTF();
  }
  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

/** Constructor from string.*/
  public Swid(String s) { swid = s; }
  
/** Copy constructor.*/
  public Swid(Swid s) 
  { 
    this.swid = s.swid;
    // The parsed array is shared with the source rather than copied.
    this.path = s.path;
  }
 
/** Externalization constructor.*/
  public Swid() {}
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final char SEP = '/';
  public static final char VID_SEP = '$';
  
  private String swid;
  private String[] path;
}
