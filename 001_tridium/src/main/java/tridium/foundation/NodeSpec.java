package tridium.foundation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.node.Node;

/**
 * NodeSpec is a very thin node implementation for use among
 * theClient and theServer user interface pieces.
 *
 */
public final class NodeSpec
  implements Externalizable
{

////////////////////////////////////////////////////////////////
// IObject attributes
////////////////////////////////////////////////////////////////

  /** Node handle */
  public final int getHandle() { return handle; }

  /** Handle of parent node */
  public final int getParentHandle() { return parent; }

  /** Name used for URL fragment */
  public final String getName() { return name; }

  /** Set name used for URL fragment.
   */
  public final void setName( String name )
  {
    this.name = name;
  }

  /** Default view to use if client hasn't requested one. */
  public final int getDefaultView() { return defaultVid; }

  /** Icon for node. */
  public final DsUrl getIcon() { return icon; }

  /** Flags bitmask. */
  public final int getFlags() { return flags; }

  /** Is the flag set in the flags attribute? */
  public final boolean isFlagSet(int flag)
  {
    // True if any bit of the flag mask is set, not all of them.
    return (flags & flag) != 0;
  }

  /** Available view IDs. */
  public final int[] getViews() { return vids; }

  /** Number of immediate children. */
  public final int getChildCount() { return childCount; }

  /** Set the child count */
  public final void setChildCount(int n) { childCount = n; }
  
  /** Get security group bitmask used by server */
  public final byte getSecurityGroups() { return securityGroups; }
  
////////////////////////////////////////////////////////////////
// Debug
////////////////////////////////////////////////////////////////

  public final String toString()
  {
    String s = Handle.toString(handle);
    s += "\n  name = " + name;
    s += "\n  defaultVid = " + defaultVid;
    s += "\n  icon = " + icon;
    s += "\n  flags = 0x" + Integer.toString(flags, 0x10);
    s += "\n  childCount = " + childCount;
    // Masked with 0xff so a byte with the high bit set prints as two hex digits, e.g. -1 gives
    // "ff" rather than "-1".
    s += "\n  security  = 0x" + Integer.toString(securityGroups & 0xff, 0x10);
    s += "\n  vids =";
    for(int i=0; i<vids.length; ++i)
      s += "     " + vids[i];
    return s;
  }

////////////////////////////////////////////////////////////////
// Externalizable
////////////////////////////////////////////////////////////////

  /** Method of Externalizable interface */
  public final void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    // Field order here must match writeExternal exactly: handle, parent, name, defaultVid, flags,
    // childCount, securityGroups, icon, view count, views.
    handle    = in.readInt();
    parent    = in.readInt();
    name      = in.readUTF();
    defaultVid = in.readInt();
    flags     = in.readInt();
    childCount = in.readInt();
    securityGroups = in.readByte();
    icon      = new DsUrl(); icon.readExternal(in);
    // The view count is read as written; a negative value makes the array allocation throw.
    int n     = in.readInt();
    vids      = new int[n];
    for(int i=0; i<n; ++i)
      vids[i] = in.readInt();
  }

  /** Method of Externalizable interface */
  public final void writeExternal(ObjectOutput out)
    throws IOException
  {
    out.writeInt(handle);
    out.writeInt(parent);
    // writeUTF throws on a null name, so name must be set before serializing.
    out.writeUTF(name);
    out.writeInt(defaultVid);
    out.writeInt(flags);
    out.writeInt(childCount);
    out.writeByte(securityGroups);
    // icon and vids must be non-null here or serialization throws.
    icon.writeExternal(out);
    out.writeInt(vids.length);
    for(int i=0; i<vids.length; ++i)
      out.writeInt(vids[i]);
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /** Construct NodeSpec from full resident Node.  This is
      typically how we export a NodeSpec view over the network */
  public NodeSpec(Node n)
  {
    this.handle           = n.getHandle();
    this.parent           = n.getParentHandle();
    this.name             = n.getName();
    this.defaultVid       = n.getDefaultView();
    this.icon             = n.getIcon();
    // The view array is stored as returned by the node, not copied here.
    this.vids             = n.getViews();
    this.flags            = n.getNodeSpecFlags();
    // Only the number of child handles is kept, not the handles themselves.
    this.childCount       = n.getChildrenHandles().length;
    this.securityGroups   = n.getSecurityGroups();
  }

  /** Default constructor used when reading Externalizable */
  public NodeSpec()
  {
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private int     handle;
  private int     parent;
  private String  name;
  private int     defaultVid;
  private DsUrl   icon;
  private int[]   vids;
  private int     flags;
  private int     childCount;
  private byte    securityGroups;
}
