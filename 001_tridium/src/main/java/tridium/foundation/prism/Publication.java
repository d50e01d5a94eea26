/*
 * Publication keeps one watched property of a node for one subscription id, the Link objects that
 * carry that property to remote subscribers, and a value waiting to be pushed. addLinks,
 * removeLinks and removeAllLinks keep the local links vector in step with the session prism's link
 * table inside the caller's transaction. putChangeOfValue and checkMaxSendTime set the pending
 * value, and getChangeOfValue takes it, clears it and records when it was pushed. These methods,
 * and the facet-change flag, are synchronized on the publication. The static helpers turn values
 * into Dx objects, with an optional release level read from a properties file that is reloaded
 * when its modification time changes.
 */
package tridium.foundation.prism;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.Vector;

import tridium.containers.BundleNode;
import tridium.containers.CompositeNode;
import tridium.datax.DxObject;
import tridium.datax.types.DxHomogeneousArray;
import tridium.datax.types.DxInteger;
import tridium.datax.types.DxString;
import tridium.foundation.Alert;
import tridium.foundation.DataSpecies;
import tridium.foundation.FacetValues;
import tridium.foundation.ServerSession;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsSlaveSync;
import tridium.foundation.node.Link;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeCommand;
import tridium.foundation.node.NodeConst;
import tridium.foundation.node.NodeProperty;
import tridium.nre.Nre;

/**
 * Publication tracks one published property of a node, the links of its
 * remote subscribers and the value waiting to be pushed to them.
 */   
public class Publication implements NodeConst
{
///////////////////////////////////////////////////////////////////////////////
// construction
///////////////////////////////////////////////////////////////////////////////      
  
  Publication (int subscriptionId, Node n, NodeProperty s)
  {           
    this.subscriptionId = subscriptionId;
    this.node           = n;
    property            = s.getIndex ();
    // Push time is recorded both as wall-clock time for display and as Nre ticks, which
    // checkMaxSendTime compares against. So the first forced push is measured from construction.
    this.lastPushTime   = System.currentTimeMillis ();
    this.lastPushTicks  = Nre.ticks ();
    // Field initializers run before this body, so if reading the value or converting it to text
    // throws, lastValuePushed keeps its initial "never".
    try {lastValuePushed = String.valueOf (n.get (s.getIndex ()));} catch (Exception e) {}
  }
  

///////////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////////

  public final int    subscriptionId;         // Subscription id
  public final Node   node;                   // node we're watching 
  public final int    property;               // property we're watching

  /**
   * Set by setChangeOfFacets and read-and-cleared by hasChangeOfFacets.
   */
  private    boolean  facetsChanged;
  /**
   * Null means nothing is pending. getChangeOfValue puts it back to null after each take.
   */
  private    DataSpecies value;                   // value waiting to be pushed

  ///////////////////////////////////////////////////////////////////////////////
  // Links
  ///////////////////////////////////////////////////////////////////////////////
  public int getLinkCount () {return links.size ();}
  
  /**
   * Each URL becomes a Link built from 9, this property, the URL text and this publication. It is
   * registered with the session prism under the node's handle and then appended locally. A URL
   * passed twice is added twice, because nothing checks for duplicates.
   */
  public void addLinks (NodeTransaction tx, DxObject url[])
  {          
    for (int i = 0; i < url.length; i++)
    {
      String s = url[i].getString ();
      Link address = new Link (9, property, s, this);
      node.session ().prism ().addLink (tx, node.getHandle (), address);
      links.addElement (address);
    }                                                         
  }
  
  /**
   * A URL counts as known only if Link.equals reports a freshly built Link equal to a stored one.
   * Only the first match is removed. An unknown URL raises an alert and is skipped, and the
   * remaining URLs in the array are still processed.
   */
  public void removeLinks (NodeTransaction tx, DxObject url[])
  {                                 
    for (int i = 0; i < url.length; i++)
    {
      String s = url[i].getString ();
      Link address = new Link (9, property, s, this);
      int j = 0;
      while (
        (j < links.size ()) &&                                                      
        !links.elementAt (j).equals (address))
      {j++;}
      if (j >= links.size ())
      {
        Sys.alert (new Alert (2, "Publication: "+node, "Attempt to remove unknown link: "+s));
      }   
      else
      {
        node.session ().prism ().removeLink (tx, node.getHandle (), address);
        links.removeElementAt (j);
      }
    }                                            
  }
    
  /**
   * The loop only reads the vector. It is cleared once, after every link has been removed from the
   * session prism, so indexes do not shift during the loop.
   */
  public void removeAllLinks (NodeTransaction tx, Prism prism)
  {                                                      
    for (int i = 0; i < links.size (); i++)
    {                            
      Link link = (Link) links.elementAt (i);
      node.session ().prism ().removeLink (tx, node.getHandle (), link);
    }                                               
    links.removeAllElements ();
  }
  
  private Vector links = new Vector ();

  ///////////////////////////////////////////////////////////////////////////////
  // Facets
  ///////////////////////////////////////////////////////////////////////////////      
  
  public void getFacetRowInfo(FacetRowInfo fri)
  {
    // These start as this publication's node and property, and are redirected below when the
    // facets live elsewhere.
    Node      n = this.node;
    int       i = this.property;

    // a bundle (but not a composite) takes its facets from the composite link's other end
    if (n instanceof BundleNode && !(n instanceof CompositeNode))
    {                                  
      // Only a bundle that is not also a composite is redirected, and only when it has a composite
      // link on this property. The facets, swid and commands are then taken from the node and
      // property at the link's other end.
      Link link = ((BundleNode)n).getCompositeLink (property);
      if (link != null)
      {
        n = n.prism ().lookup (link.getOther ());
        i = link.getOtherProperty ();
      }
    }

    fri.srcSwid = new DxString (n.getSwidString ());
    
    // Tags and units are written only when present, so fri keeps whatever values it held for any
    // that are missing.
    FacetValues facets = n.getFacetValues (i);
    if (facets != null)
    {
      if (facets.getTags () != null)
      {
        fri.tags = facets.getTags ().toDxObject ();
      }
      if (facets.getEngUnits() != null)
      {
        fri.units = facets.getEngUnits().id;
      }
    }
      
    // The four arrays are parallel: index j in each describes the same command, in the order
    // getCommands returns them.
    NodeCommand[] cmds = n.getCommands ();
    DxObject       ida[]=new DxObject[cmds.length];
    DxObject    subIda[]=new DxObject[cmds.length];
    DxObject    namea []=new DxObject[cmds.length];
    DxObject    flags []=new DxObject[cmds.length];
    for (int j=0; j<cmds.length; ++j)
    {
      NodeCommand cm = cmds[j];
      ida   [j] = new DxInteger (cm.getId         ());
      subIda[j] = new DxInteger (cm.getSubId      ());
      namea [j] = new DxString  (cm.getDisplayName());
      flags [j] = new DxInteger (cm.getFlags());
    }

    fri.cmdIds    = new DxHomogeneousArray (ida);
    fri.cmdSubIds = new DxHomogeneousArray (subIda);
    fri.cmdNames  = new DxHomogeneousArray (namea);
    fri.cmdFlags = new DxHomogeneousArray (flags);
  }

///////////////////////////////////////////////////////////////////////////////
// Posting
///////////////////////////////////////////////////////////////////////////////		
  
  public synchronized boolean checkMaxSendTime (long now, long maxSendTime)
  {             
    // now must use the same scale as Nre.ticks, since it is compared with lastPushTicks. For
    // example, with lastPushTicks 1000, now 5000 and maxSendTime 3000, 4000 elapsed is not under
    // 3000. The node's current value is then queued and true is returned. At 3500 it would return
    // false and change nothing.
    if (now - lastPushTicks < maxSendTime)
    {
      return false; 
    }
    value = node.get (property);
    return true;
  }                                                                            
  
  /**
   * Overwrites any value not yet taken, so only the latest change is pushed.
   */
  public synchronized void     putChangeOfValue (DataSpecies v)
  {                        
    value = v;
    lastCovTime = System.currentTimeMillis (); 
  }     
  
  /**
   * Takes and clears the pending value, and returns null when none is pending, so a second call in
   * a row returns null.
   */
  public synchronized DataSpecies  getChangeOfValue ()
  {                                                   
    DataSpecies v = value;
    if (v != null)
    {     
      try
      {
        // Both push times are set before the value is converted to text. If that conversion
        // throws, the times still advance and only lastValuePushed keeps its old text.
        lastPushTime  = System.currentTimeMillis ();
        lastPushTicks = Nre.ticks ();
        lastValuePushed = String.valueOf (v);
      }
      catch (Exception e)
      {                                  
        System.out.println (e);
      }
    }
    value = null;
    return v;
  }           
  
  public synchronized void     setChangeOfFacets ()
  {       
    facetsChanged = true;
  }
  
  /**
   * Read-and-clear: several setChangeOfFacets calls between checks are reported as one true.
   */
  public synchronized boolean hasChangeOfFacets ()
  {
    boolean ret = facetsChanged;
    facetsChanged = false;
    return ret;
  }
                                                 
  ///////////////////////////////////////////////////////////////////////////////
  // Utilities    
  ///////////////////////////////////////////////////////////////////////////////		
  public static DxObject  dsToDx (Node n, int property, DataSpecies ds, String synoptic)
  {
    // DsSlaveSync values get a release level only when the masterSlave.releaseSpoofing.enabled
    // property is true. Otherwise they get null. Other Dx-capable values convert directly.
    if (ds.supportsDxObject ())
    {          
      // Release level spoofing                             
      if (ds instanceof DsSlaveSync)
      {                                                                                           
        String level = null;
        boolean isEnabled = Nre.getPropertyBoolean ("masterSlave.releaseSpoofing.enabled", false);
        if (isEnabled)
        {                               
          level = getRemoteRelease (synoptic);
        }
        return ((DsSlaveSync)ds).toDxObject (level);
      }
      return ds.toDxObject ();
    }
    // otherwise send the value as text
    FacetValues facets = n.getFacetValues (property);
    // A node with no facets for this property is formatted with a new FacetValues. Both cases use
    // string format 3.
    if (facets == null) facets = new FacetValues ();
    facets.setStringFormat ((byte)3);
    return new DxString (ds.toString (facets));
  }
                                        
  public void dump (PrintWriter pw, ServerSession session)
  {
    NodeProperty descriptor = node.property (property);
    String subs = null;
    if (links.size() > 0)
    {     
      // The subscription link is derived from the first subscriber's external URL only. It is left
      // out when there are no links or toBaseUrl returns null.
      subs = ((Link)links.elementAt (0)).getExternalUrl ();
      subs = SubscriptionModule.toBaseUrl (subs);
      if (subs != null) subs += "prism/externalLinks/sub/" + subscriptionId;
    }
    pw.print ("<h3>Publication</h3>");
    pw.println ("<table>");
    // The session text holds the station name the peer reported, so it is escaped.
    prop (pw, "<a href='/prism/session/"+session.id+"'>session</a>", SubscriptionModule.html (session.toString ()));
    prop (pw, "subscriptionId",   subscriptionId+"");
    prop (pw, "node",             node.getSwidString ());
    prop (pw, "property",         descriptor.getName ());
    prop (pw, "nodeType",         node.getType ());
    prop (pw, "propertyType",     descriptor.getTypeName ());
    prop (pw, "currentValue",     node.get (property));
    prop (pw, "valueToPush",      value);
    prop (pw, "lastCovTime",      time (lastCovTime));
    prop (pw, "lastPushTime",     time (lastPushTime));
    // Integer division truncates: 125000 ticks since the last push shows as "2 min".
    prop (pw, "lastPushElapsed",  ((Nre.ticks () - lastPushTicks)/60000) + " min");
    prop (pw, "lastValuePushed",  lastValuePushed);
    if (subs != null) prop (pw, "linkToSubscription", "<a href='"+subs+"'>"+subs+"</a>");
    pw.println ("</table>");

    pw.println ("<hr><h3>Subscribers</h3>");
    pw.println ("<table>");
    for (int i=0; i<links.size(); ++i)
    {
      Link link = (Link)links.elementAt (i);
      pw.print ("<tr><td nowrap>");
      // Subscriber URLs are escaped before being written into the HTML.
      pw.print (SubscriptionModule.html (link.getExternalUrl ()));
      pw.print ("</td></tr>");
    }
    pw.println ("</table>");
  }
  
  private long   lastCovTime = 0;
  private long   lastPushTime = 0;
  private long   lastPushTicks;
  private String lastValuePushed         = "never";

  public static String time (long ms)                          {return SubscriptionModule.time (ms);}
  public static void   prop (PrintWriter pw, String n, Object v) {Subscription.prop (pw, n, v);}

  /**
   * Info copies display fields from a publication and session when it is built, except links.
   * links is the publication's own Vector, not a copy, so later link changes show through it.
   */
  public static class Info
  {
    public String id;
    public int    sessionId;
    public String session;
    public String publisher;
    public String nodeType;
    public String valueType;
    public String lastPushTime;
    public long   lastPushTicks;
    public Vector links;

    public Info (ServerSession session, Publication publication)
    {
      // The ids are padded to three digits, so session 7 and subscription 42 give id "007.042".
      // Ids of three or more digits are left as they are.
      String sesId = session.id        + "";
      String subId = publication.subscriptionId + "";                         

      // pad both ids to three digits
      if      (sesId.length ()<2) sesId =  "00" + sesId; 
      else if (sesId.length ()<3) sesId =  "0" + sesId;
            
      if      (subId.length ()<2) subId =  "00" + subId; 
      else if (subId.length ()<3) subId =  "0" + subId;

      NodeProperty desc = publication.node.property (publication.property);
                                                          
      sessionId = session.id;
      id        = sesId+ "." + subId;
      // Unlike id, this text uses the unpadded session id.
      this.session   = sessionId+"::"+session.getRemoteStationName ();
      nodeType  = publication.node.getType ();
      valueType = desc.getTypeName ();
      publisher = publication.node.getSwidString () + "." + desc.getName ();
      lastPushTime = time (publication.lastPushTime);
      lastPushTicks= publication.lastPushTicks;
      this.links = publication.links;
    }
  }

///////////////////////////////////////////////////////////////////////////////
// Remote Release
///////////////////////////////////////////////////////////////////////////////		

  static Properties releaseMap = new Properties ();
  /**
   * Resolved once, on first use, under the platform home.
   */
  static File       slaveRelFile;
  /**
   * Modification time of the file when it was last loaded. It starts at 0, so the first lookup
   * with an existing file loads it.
   */
  static long       lastUpdate;

  /**
   * Static and synchronized, so only one thread at a time checks the file, reloads the map or
   * reads from it.
   */
  public static synchronized String  getRemoteRelease (String synoptic)
  { 
    if (slaveRelFile == null)  
    {            
      slaveRelFile = new File (
        Nre.platform ().home (), 
        "nre"+File.separator+"lib"+File.separator+"slaveReleases.properties");
    }

    // A missing file gives null without clearing a map loaded earlier.
    if (! slaveRelFile.exists ()) return null;
    // reload the map whenever the file has changed
    long last = slaveRelFile.lastModified ();
    // Any change of modification time triggers a reload, not only a newer one.
    if (last != lastUpdate)
    {
      // lastUpdate is set before loading. If the load fails, the empty map stays in use until the
      // file's time changes again.
      lastUpdate = last;                  
      releaseMap = new Properties ();   
      FileInputStream fis = null;
      try
      {  
        fis = new FileInputStream (slaveRelFile);
        releaseMap.load (fis);   
      }
      catch (Exception e)
      {        
        System.out.println ("ERROR:  Cannot load "+slaveRelFile);
      }
      if (fis != null)
      {
        try
        {
          fis.close ();
        }
        catch (Exception e)
        {
        }
      }
    }
    // Falls back to the "default" entry when the synoptic has no entry, and returns null if
    // neither exists.
    String ret = releaseMap.getProperty (synoptic, null);
    if (ret == null) ret = releaseMap.getProperty ("default");
    return ret;    
  }
}
