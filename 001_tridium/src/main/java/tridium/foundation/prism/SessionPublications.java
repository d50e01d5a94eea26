/*
 * Keeps one session's publications in a table keyed by subscription id and turns their pending
 * changes into reply sets for the inter-station link. Every public method is synchronized on this
 * object, so the polling loops in getChangeOfValues and getChangeOfFacets never run at the same
 * time as create, remove or removeAllPublications. getChangeOfValues returns a two-column set
 * holding each pending value. It can first apply a randomised maximum send interval, controlled by
 * Nre properties. getChangeOfFacets returns an eight-column set for publications whose facets
 * changed. Both methods return null when there is nothing to send, whether the table is empty or
 * no publication has a pending change.
 */
package tridium.foundation.prism;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import tridium.datax.DxConst;
import tridium.datax.DxObject;
import tridium.datax.DxSet;
import tridium.datax.DxSetRow;
import tridium.datax.types.DxInteger;
import tridium.foundation.Alert;
import tridium.foundation.DataSpecies;
import tridium.foundation.ServerSession;
import tridium.foundation.Sys;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeProperty;
import tridium.nre.Nre;
import tridium.nre.util.IntHashtable;

/////////////////////////////////////////////////////////////////////
//
// Session Publications - a client's set of publications
//
/////////////////////////////////////////////////////////////////////

public class SessionPublications
  implements DxConst
{
////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  private static int[]    GET_COV_TYPES = {5, 1};
  /**
   * Names pair with GET_COV_TYPES by position, so each row built in getChangeOfValues must list
   * the id first and the value second.
   */
  private static String[] GET_COV_NAMES = {"id", "value"};

  /**
   * The eight types and the eight names below pair by position with the eight-element row built in
   * getChangeOfFacets; all three must keep the same order.
   */
  private static int[]    GET_COF_TYPES = {5, 1, 5, 2, 2, 2, 2, 9};
  private static String[] GET_COF_NAMES = {"id", "tags", "units", "cmdIds", "cmdSubIds", "cmdNames", "cmdFlags", "srcSwid"};

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

/**
 * Hashtable of record objects indexed by subcriptionId.
 */
  IntHashtable publications = new IntHashtable(); // subscriptionId->Publication

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
  
  public synchronized Publication get(int subscriptionId) { return (Publication)publications.get(subscriptionId); }

////////////////////////////////////////////////////////////////
// Create/Remove Publication
////////////////////////////////////////////////////////////////
  
  public synchronized Publication create(int subscriptionId, Node pubNode, NodeProperty pubProp)
  {
    Publication pub = new Publication(subscriptionId, pubNode, pubProp);
    publications.put(subscriptionId, pub);
    return pub;
  }

  public synchronized void remove(int subscriptionId) { publications.remove(subscriptionId); }

  /**
   * All links are broken inside one transaction. If removeAllLinks throws, the table is not
   * cleared. If only the commit throws, the table has already been emptied and only an alert is
   * raised.
   */
  public synchronized void removeAllPublications(Prism prism)
  {
    try
    {
    // create transaction
    NodeTransaction txn = prism.beginTransaction(0, -2147483646);
    
    // break all links remote nodes
    for(Enumeration e = publications.elements(); e.hasMoreElements();)
      ((Publication)e.nextElement()).removeAllLinks(txn, prism);

    // delete all Publications
    publications.clear();
      
    // commit the remote link transaction      
    txn.commit();
    }
    catch(Exception e){Sys.alert(new Alert(4, "SessionPublications", "Could not removeAllPublications()", e));}
  }

////////////////////////////////////////////////////////////////
// Change of Value
////////////////////////////////////////////////////////////////

  static final Random random = new Random();

/**
 * Build inter-station link "getCov" reply set
 */
  public synchronized DxSet getChangeOfValues(ServerSession session)
  {
    // fast exit if no publications
    if (publications.size() == 0) return null;
    
    // configuration parameters for maxSendTime
    boolean forceEnabled   = Nre.getPropertyBoolean("interstationLink.maxSendTime.enabled", false);
    // Trace level: 0 or less prints nothing, 1 prints only publications whose check returned true,
    // and 2 or more prints every publication checked.
    int forceTrace         = Nre.getPropertyInt("interstationLink.maxSendTime.trace", 0);
    long forceIntervalLo   = Nre.getPropertyInt("interstationLink.maxSendTime.lo", 10);
    long forceIntervalHi   = Nre.getPropertyInt("interstationLink.maxSendTime.hi", 15);
    // Example with the defaults lo=10 and hi=15: base is 600000 ms and the modulus is 300000 ms,
    // so each drawn interval falls between 600000 and 899999 ms.
    long forceIntervalBase = 60000L*forceIntervalLo;                       // 10 minutes by default
    // Math.abs lets hi be lower than lo. For lo=15 and hi=10 the modulus is still 300000, so
    // intervals run from 15 to just under 20 minutes.
    long forceIntervalMod  = Math.abs(60000L*forceIntervalHi-forceIntervalBase); // random modulus, 15-10=5 minutes by default
    long now  = Nre.ticks();
    
    // paranoia, avoid divide by zero
    if (forceIntervalMod < 1L) forceIntervalMod = 1L;
    
    // trace header not yet printed
    boolean first = true;
    
    Vector rows = new Vector();
    for(Enumeration e = publications.elements(); e.hasMoreElements();)
    {
      Publication pub = (Publication)e.nextElement();
      
      // update forceInterval and check whether maxSendTime has expired
      if (forceEnabled)
      {
        try
        {
          // A fresh interval is drawn for each publication on each poll, so publications do not
          // all reach their limit together.
          long forceInterval = forceIntervalBase + (Math.abs(random.nextInt()) % forceIntervalMod);
            
          // Here the returned flag only decides what gets traced; the pending value is read
          // separately below.
          boolean forceNow = pub.checkMaxSendTime(now, forceInterval);

          // trace if configuration parameter non-zero
          first = trace(session, forceTrace, first, pub, forceInterval, forceNow);
        }
        catch(Exception e2){e2.printStackTrace();}
      }    
    
      // get pending change of value, if any
      DataSpecies ds = pub.getChangeOfValue();
      // Publications with no pending change add no row.
      if (ds == null) continue;
      
      // build update row
      DxObject pubValue  = Publication.dsToDx(pub.node, pub.property, ds, session.getRemoteStationName());
      // The row order (subscription id, converted value) must match GET_COV_NAMES.
      DxObject[] pubRow = {new DxInteger(pub.subscriptionId), pubValue};
      rows.addElement(new DxSetRow(pubRow));
    }
    
    // if no rows, then no update
    if (rows.size() == 0) return null;
    
    // build update set
    return new DxSet(GET_COV_TYPES, GET_COV_NAMES, rows);
  }
  
  /**
   * Returns the updated "first" flag, so the header prints at most once per poll, just before the
   * first traced line, and never when nothing is traced.
   */
  static boolean trace(ServerSession session, int forceTrace, boolean first, Publication pub, long forceInterval, boolean forceNow)
  {
    // Example: at level 1 a publication whose check returned false leaves first unchanged, so a
    // later one that did return true still gets the header.
    if (forceTrace < 1) return first; else
    if (forceTrace == 1)
    {
      if (!forceNow) return first; else
      {
        if (first) traceHeader();
        trace(session, pub, forceInterval, forceNow);
        return false;
      }
    } else
    // >= 2
    {
      if (first) traceHeader();
      trace(session, pub, forceInterval, forceNow);
      return false;
    }
  }
  
  static void trace(ServerSession session, Publication pub, long forceInterval, boolean forceNow)
  {
    StringBuffer s = new StringBuffer();
    
    Publication.Info info = new Publication.Info(session, pub);
    // Elapsed and interval are both printed in whole seconds. For example, 905000 ms elapsed
    // against an 899000 ms interval prints "expired 905 > 899".
    long elapsed = Nre.ticks()-info.lastPushTicks;
    s.append(forceNow ? "  expired " : "       ok ").append(elapsed/1000L).append(
      forceNow ? " > " : " < "
    ).append(forceInterval/1000L).append("   ").append(info.publisher);
    
    System.out.println(s);
  }  
  
  static void traceHeader()
  {
    System.out.println("SessionPublications.getChangeOfValues [" + Sys.getTimeStampString() + "]");
  }
  
////////////////////////////////////////////////////////////////
// Publication Change-of-Facets
////////////////////////////////////////////////////////////////
  
/**
 * Build inter-station link "getCof" reply set
 */
  public synchronized DxSet getChangeOfFacets(Prism prism)
  {
    // fast exit if nothing published
    if (publications.size() == 0) return null;
    
    Vector rows = new Vector();
    for(Enumeration e = publications.elements(); e.hasMoreElements();)
    {
      Publication pub = (Publication)e.nextElement();
             
      // if no change of facets, skip publication
      if (!pub.hasChangeOfFacets()) continue;
      
      // build row
      FacetRowInfo facets = new FacetRowInfo();
      // getFacetRowInfo fills the empty holder in place; its fields become the columns of the row
      // below.
      pub.getFacetRowInfo(facets);
        
      // build set row
      DxObject[] pubRow =
      {
        new DxInteger(pub.subscriptionId),
        facets.tags,
        new DxInteger(facets.units),
        facets.cmdIds, 
        facets.cmdSubIds, 
        facets.cmdNames,
        facets.cmdFlags, 
        facets.srcSwid
      };
      // Rows are added in table enumeration order; only publications that reported a facet change
      // appear.
      rows.addElement(new DxSetRow(pubRow));
    }

    // if no rows, then no update
    if (rows.size() == 0) return null;
    
    // build update set
    return new DxSet(GET_COF_TYPES, GET_COF_NAMES, rows);
  }
  
}
