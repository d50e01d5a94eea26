package tridium.foundation.prism;

import java.util.Hashtable;

import tridium.foundation.node.Link;

/**
 * Table of Subscription objects, indexed by their int id
 * and by external URL.
 */
public class SubscriptionsTable
{
  ///////////////////////
  // Private Fields
  ///////////////////////

  private Hashtable byUrl = new Hashtable(21);
  /**
   * Indexed directly by id; ids are never reused, so removed slots stay null.
   */
  private Subscription[] byId = new Subscription[10];

  /**
   * Ids are handed out in order, so size() counts all ids ever issued, including removed ones.
   */
  private int count = 0;  // also is nextId

  ///////////
  // Queries
  ///////////

  public final int size()
    { return count; }

  public final Subscription get(int id)
    { return byId[id]; }

  public synchronized Subscription get(Link link)
    { return (Subscription)byUrl.get(link.getExternalUrl()); }

  ///////////
  // Updates
  ///////////

  public synchronized Subscription getOrCreate(Prism prism, Link link)
  {
    Subscription e = get(link);
    if ( e != null )
      return e;

    // The array grows once count reaches its length. For example, at length 10, creating id 9
    // makes count 10, so the array doubles to 20 before id 9 is stored.
    int id = count++;
    e = new Subscription(prism, id, link);
    if ( count >= byId.length )
    {
      Subscription[] temp = new Subscription[count * 2];
      System.arraycopy(byId, 0, temp, 0, byId.length);
      byId = temp;
    }
    byId[id] = e;
    byUrl.put(link.getExternalUrl(), e);
    return e;
  }

  /**
   * Remove from table, the entry with the given ID.
   */
  public synchronized void remove(int id)
  {
    // get rid of the Hashtable entry
    Subscription e = get(id);

    byId[id] = null;
    // A missing URL entry means the two indices disagree, which is treated as an illegal state;
    // remove of an unknown id throws NullPointerException first.
    if ( byUrl.remove(e.getLink().getExternalUrl()) == null )
      throw new IllegalStateException();
  }

  /**
   * Reassert all subscriptions.
   */
  public synchronized void reassert(boolean trace)
  {
    // reassert all subscriptions
    for(int i=0; i<count; ++i)
    {
      Subscription ext = byId[i];
      if (ext != null)
        ext.reassert(trace);
    }
  }

  /**
   * Not synchronized; it reads one reference to the array so a concurrent resize does not affect
   * this copy, and null slots are left out.
   */
  public Subscription[] list()
  {
    int count = 0;
    
    Subscription[] all = byId;
    Subscription[] tmp = new Subscription[all.length];

    for(int i=0; i<tmp.length; ++i)
      if (all[i] != null)
        tmp[count++] = all[i];

    Subscription[] copy = new Subscription[count];
    System.arraycopy(tmp, 0, copy, 0, count);

    return copy;
  }
}
