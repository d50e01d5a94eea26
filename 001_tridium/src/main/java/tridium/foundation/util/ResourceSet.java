package tridium.foundation.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.MalformedURLException;
import java.net.URL;

import tridium.foundation.ResourceConst;
import tridium.nre.Repository;
import tridium.nre.Resource;

/**
 * ResourceSet is used to store resources which have been put to a
 * clipboard or prepared for transfer.
 *
 */
public final class ResourceSet implements ResourceConst, Externalizable
{

  /**
    * @return the URL of the repository the resources belong to.
    */
  public final URL getRoot()
    {                
    return(root);
    }

  /**
    * @return the resources in the set.
    */
  public final Resource[] getResources()
    {                
    return(resources);
    }

  /**
    * @return true if the set is stored in the clipboard.
    */
  public final boolean isOnClipboard()
    {                      
    return(onClipboard);                
    }

  /**
    * Write the set to the stream.
    */
  public final void writeExternal(ObjectOutput out)
        throws IOException 
    {     
    // A null root would throw here; readExternal expects the URL string first, then the presence
    // flag.
    out.writeUTF(root.toString());    
    // A boolean flag records whether the array is present, so a null array reads back as null, not
    // as empty.
    if(resources != null)
    {
      out.writeBoolean(true);

      out.writeInt(resources.length);

      for(int i=0; i<resources.length; i++)
      {
        resources[i].writeExternal(out);
      }
    }
    else
    {
      out.writeBoolean(false);
    }
    out.writeBoolean(onClipboard);
    }

  /**
    * Read the set from the stream.
    */
  public final void readExternal(ObjectInput in)
        throws IOException 
    {                
    try
    {
      root = new URL(in.readUTF());
    }
    catch(MalformedURLException e)
    {
      // A bad URL is turned into an IOException, as the Externalizable contract only allows
      // IOException here.
      throw(new IOException(e.toString()));
    }
    
    // The flag written in writeExternal says whether a resource array follows; if not, resources
    // is left as it was.
    if(in.readBoolean())
    {
      int len = in.readInt();
      resources = new Resource[len];

      for(int i=0; i<len; i++)
      {
        resources[i] = new Resource();
        resources[i].readExternal(in);
      }
    }
    onClipboard = in.readBoolean();
    }

  /**
   * Construct a resource set object.
    *
   * @param root the root of the set.
   * @param set the resources in the set.
   * @param clipboard the set is stored in the clipboard.
   */
  public ResourceSet(Repository root, Resource[] set, boolean clipboard)
    {
    // Only the repository's URL is kept, not the repository.
    this.root = root.getUrl();
   
    this.resources = set;
    this.onClipboard = clipboard;
    }

  /**
   * Construct an empty resource set object, to be filled by readExternal.
   */
  public ResourceSet()
    {
    }

  private URL root;
  private Resource[] resources;
  private boolean onClipboard;
}
