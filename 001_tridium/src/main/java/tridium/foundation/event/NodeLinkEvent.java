/*
 * Carries a Link between the node's handle and another handle. A single class serves both link
 * added and link removed; the id given to the constructor tells them apart, and toString uses it.
 * Only the Link's own encoding is added to the stream after the NodeEvent fields.
 */
package tridium.foundation.event;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.Handle;
import tridium.foundation.node.Link;

/**
 * NodeLinkEvent is used to deliver NodeLifecycleListener.linkAdded()
 * or NodeLifecycleListener.linkRemoved().
 */
public class NodeLinkEvent
  extends NodeEvent
{

//////////////////////////////////////////////////////////////////
// NodeLinkEvent
//////////////////////////////////////////////////////////////////

  public int getSecondHandle() { return link.getOther(); }

  /**
   * Null on an event built by the handle-only constructor until readExternalSupporting runs.
   */
  public final Link getLink() { return link; }

  public String toString()
  {
    // Any id other than LINK_ADDED_ID prints as "removed".
    String a = (getId() == LINK_ADDED_ID) ? "added " : "removed ";
    String b = "[" + Handle.toString(getHandle()) + "]";
    return "link " + a + b + " " + link;
  }

//////////////////////////////////////////////////////////////////
// Externalizable
//////////////////////////////////////////////////////////////////

  public void readExternalSupporting(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    // A fresh Link is created for each read and fills itself from the stream.
    link = new Link();
    link.readExternal(in);
  }

  public void writeExternalSupporting(ObjectOutput out)
    throws IOException
  {
    // link must be non-null, or writing fails with a NullPointerException.
    link.writeExternal(out);
  }

//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  public NodeLinkEvent(int id, int handle, int who, Link link)
  {
    // The id is passed through unchecked; it should be LINK_ADDED_ID or LINK_REMOVED_ID.
    super(id, handle, who);
    this.link = link;
  }

  /**
   * The caller has to supply the id, because one class covers both link event kinds.
   */
  public NodeLinkEvent(int id, int handle)
  {
    super(id, handle);
  }

//////////////////////////////////////////////////////////////////
// Private Data
//////////////////////////////////////////////////////////////////

  private Link link;

}
