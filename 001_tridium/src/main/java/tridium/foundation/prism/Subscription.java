/*
 * Keeps one external link subscription: the remote swid and property, a client session opened to
 * the remote station, the last value, facets and commands received, and the local node properties
 * (subscribers) bound to it. Each subscriber starts in NEEDS_SUBSCRIBE or is moved to
 * NEEDS_UNSUBSCRIBE by remove. createSubscriptionRow reports the URLs in those two states, and
 * updateSubscribe applies the reply by marking confirmed URLs OK or dropping them, then pushes the
 * value and facets to every subscriber node. markDown clears the received state and resets
 * subscribers so they are requested again. dump and Info expose the state for HTML and listing
 * pages.
 */
package tridium.foundation.prism;

import java.io.PrintWriter;
import java.util.Vector;

import tridium.containers.GxPageNode;
import tridium.datax.DxConst;
import tridium.datax.DxObject;
import tridium.datax.DxSetRow;
import tridium.datax.DxTypeMismatchException;
import tridium.datax.types.DxHomogeneousArray;
import tridium.datax.types.DxInteger;
import tridium.datax.types.DxString;
import tridium.foundation.Alert;
import tridium.foundation.ClientSession;
import tridium.foundation.DataSpecies;
import tridium.foundation.DsTable;
import tridium.foundation.FacetValues;
import tridium.foundation.Session;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsAddress;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.node.GxBindingListener;
import tridium.foundation.node.Link;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeCommand;
import tridium.foundation.node.NodeProperty;
import tridium.foundation.node.Swid;
import tridium.foundation.tags.DsTags;

/**
 * Represents an external link subscription.
 */
public class Subscription
  implements DxConst
{
// Constants
  private static final byte OK              = 0;
  /**
   * State of every newly created Subscriber; its URL goes into the toSub array of each
   * subscription row until a reply lists it.
   */
  private static final byte NEEDS_SUBSCRIBE = 1;
  /**
   * Set by remove; the subscriber stays in the vector and keeps receiving values until a reply
   * lists its URL in toUnsub.
   */
  private static final byte NEEDS_UNSUBSCRIBE = 2;

// Fields
  public final int id;
  /**
   * Set to -1 when the constructor could not open a client session.
   */
  public final int sessionId;

  private Link link;
  private String externalSwid;
  private String externalProperty;

  private String error;
  /**
   * Null means down: isDown tests it, and getValue then clones the node's current value instead of
   * converting.
   */
  private DxObject value;
  /**
   * Holds Subscriber objects; entries are removed in updateToUnsubscribe, after the server
   * confirms, or in markDown when the link drops.
   */
  private Vector   subscribers = new Vector(5);
  /**
   * commands and srcSwid are filled by updateFacets(prism, row, cols) and nulled by markDown;
   * facets are not cleared there, so the last received facets stay.
   */
  private NodeCommand[] commands;
  private FacetValues facets;
  private Swid srcSwid;

  /**
   * Stamped by every updateValue(Prism, DxObject) call, including the null value pushed by
   * markDown.
   */
  private long lastUpdateTime;
  private long lastReassertTime;

  ///////////////////
  // Querying
  ///////////////////

// Querying
  public DataSpecies getValue(Node node, int propertyId)
  {
    try
    {
      // The node's value only supplies the target DataSpecies type; fromDxObject converts the
      // received DxObject into that type.
      DataSpecies newVal = node.get(propertyId);  // gives us handle and type
      if (this.value != null)
        newVal = newVal.fromDxObject(this.value); // set our current value
      else
        newVal = (DataSpecies)newVal.clone();     // value is null due to "down"

// synthesize important status if we are in error or down
      if (newVal instanceof DsStatusFlags)
      {
        DsStatusFlags newStatus = (DsStatusFlags)newVal;

        // In alarm is only ever set here, while down is always written from isDown, so a received
        // value clears a previous down flag.
        if (isInError())
          newStatus.setInAlarm(true);

        newStatus.setDown(isDown());
      }

      return newVal;
    }
    catch(Exception e)
    {
      NodeProperty np = node.property(propertyId);
      String who = node.getSwid() + "." + np.getName();
      Alert a = new Alert(4, who, "Subscription.getValue", e);
      Sys.alert(a);

      // Any conversion failure sets error, so isInError turns true and later values and facets
      // carry the alarm flag.
      this.error = e.toString();

      DataSpecies def = np.getDefaultValue();
      return (DataSpecies)def.clone();
    }
  }

  public FacetValues getFacets()
  {
    return facets;
  }

  public NodeCommand[] getCommands()
  {
    return commands;
  }

  public Swid getSourceSwid()
  {
    return srcSwid;
  }

  public String getLinkString()
  {
    return externalSwid + "." + externalProperty;
  }

  public String getSessionString()
  {
    // Yields e.g. "3::" followed by the station name for a client session; any lookup failure
    // leaves just the number.
    String x = String.valueOf(sessionId);
    try
    {
      Session s = Sys.sm().session(sessionId);
      if (s instanceof ClientSession)
        x += "::" + ((ClientSession)s).getStationName();
    }
    catch(Exception e) {}
    return x;
  }

  public Link getLink()
  {
    return link;
  }

  /**
   * Get number of local object links for this subscription.
   */
  public final int getSubscriberCount()
    { return subscribers.size(); }

  /**
   * Return true if node is currently subscriber,
   */
  public boolean isSubscribed(Node node, Link link)
  {
    return get(node, link) != null;
  }

  /**
   * Get subscriber by node.
   */
  public Subscriber get(Node node, Link link)
  {
    // Subscribers are matched by node identity and the link's local property id, so one node may
    // subscribe with several properties.
    int id = link.getMyProperty();
    for(int i=0; i<subscribers.size(); ++i)
    {
      Subscriber s = (Subscriber)subscribers.elementAt(i);
      if ( s.node == node && s.property == id )
        return s;
    }

    return null;
  }

  /**
   * Get subscriber index by remote URL.
   */
  public int getIndexForUrl(String url)
  {
    for(int i=0; i<subscribers.size(); ++i)
    {
      Subscriber s = (Subscriber)subscribers.elementAt(i);
      // Returns the first match; the URL is built from the node's swid string and property name in
      // the Subscriber constructor.
      if ( s.url.equals(url) )
        return i;
    }

    return -1;
  }

  ///////////////////
  // Updating
  ///////////////////

// Updating
  public void add(Node node, Link link)
  {
    int id = link.getMyProperty();
    // The new subscriber starts in NEEDS_SUBSCRIBE but at once receives the current value and
    // facets, which show down status if nothing has arrived yet.
    Subscriber s = new Subscriber(node, id);
    subscribers.addElement(s);
    updateValue(node, id);
    updateFacets(node, id);
  }

  public void remove(Node node, Link link)
  {
    Subscriber s = get(node,link);
    // The entry stays listed so its URL is sent in the toUnsub column of the next subscription
    // row.
    s.state = NEEDS_UNSUBSCRIBE;
  }

  public boolean isInError()
    { return error != null; }

  public final boolean isDown()
    { return value == null; }

  public final void markDown(Prism prism)
    throws Exception
  {
    // Nulling value makes isDown true, so the following updateValue call pushes down status to
    // every subscriber through getValue.
    value = null;
    commands = null;
    srcSwid = null;
    updateValue(prism, null);
    updateFacets(prism);
    // After a drop every subscriber must be subscribed again, so all of them go back to
    // NEEDS_SUBSCRIBE, while those that were waiting to unsubscribe are dropped.
    for(int i=subscribers.size()-1; i>=0; --i)
    {
      Subscriber s = (Subscriber)subscribers.elementAt(i);
      if ( s.state == NEEDS_UNSUBSCRIBE )
        subscribers.removeElementAt(i);
      else
        s.state = NEEDS_SUBSCRIBE;
    }
  }

  public boolean pendingSubscriptions()
  {
    for(int i=0; i<subscribers.size(); ++i)
    {
      if ( ((Subscriber)subscribers.elementAt(i)).state != OK )
        return true;
    }
    return false;
  }

  public DxSetRow createSubscriptionRow()
  {
    // Row columns are id, swid, property, URLs to subscribe, URLs to unsubscribe; with subscribers
    // A needing subscribe, B ok and C needing unsubscribe the arrays are [A] and [C].
    DxObject[] v =
    {
      new DxInteger(id),
      new DxString(externalSwid),
      new DxString(externalProperty),
      getUrls(NEEDS_SUBSCRIBE),
      getUrls(NEEDS_UNSUBSCRIBE),
    };
    return new DxSetRow(v);
  }

  private final DxHomogeneousArray getUrls(byte state)
  {
    Vector vector = new Vector();
    for(int i=0; i<subscribers.size(); ++i)
    {
      Subscriber s = (Subscriber)subscribers.elementAt(i);
      if ( s.state == state )
        vector.addElement(new DxString(s.url));
    }
    DxString[] array = new DxString[vector.size()];
    vector.copyInto(array);
    return new DxHomogeneousArray(array);
  }

  private final void updateToSubscribe(DxObject[] objects)
  {
    for(int i=0; i<objects.length; ++i)
    {
      String url = objects[i].getString();
      int ndx = getIndexForUrl(url);
      Subscriber s = null;
      if ( ndx != -1 )
        s = (Subscriber)subscribers.elementAt(ndx);
      // A URL that is unknown or not waiting for subscription only raises a level-2 alert; no
      // state changes.
      if ( s == null || s.state != NEEDS_SUBSCRIBE )
        Sys.alert( new Alert(2, "Subscription", "Invalid toSubscribe: " + url + (s==null?" null":" s.state="+s.state)) );
      else
        s.state = OK;
    }
  }

  private final void updateToUnsubscribe(DxObject[] objects)
  {
    for(int i=0; i<objects.length; ++i)
    {
      String url = objects[i].getString();
      int ndx = getIndexForUrl(url);
      Subscriber s = null;
      if ( ndx != -1 )
        s = (Subscriber)subscribers.elementAt(ndx);
      // removeElementAt shifts later entries, but the index is looked up again for each URL, so it
      // stays valid.
      if ( s == null || s.state != NEEDS_UNSUBSCRIBE )
        Sys.alert( new Alert(2, "Subscription", "Invalid toUnsubscribe: " + url) );
      else
        subscribers.removeElementAt(ndx);
    }
  }

  /**
   * Applies a subscription row received from the server.
   */
  public void updateSubscribe(Prism prism, DxSetRow row, ColumnIndices cols)
    throws Exception
  {
    boolean isErr = row.getBoolean(cols.error);
    DxObject newValue = row.getDxObject(cols.value);
    DxObject[] toSub = row.getArray(cols.toSub);
    DxObject[] toUnsub = row.getArray(cols.toUnsub);

    // Subscriber states are updated before the error check, so confirmations take effect even when
    // the row reports an error.
    updateToSubscribe(toSub);
    updateToUnsubscribe(toUnsub);

    if ( isErr )
    {
      // On error the value column holds the error text; the stored value, facets and commands are
      // left unchanged.
      this.error = newValue.toString();
Alert a = new Alert(4, link.getExternalUrl(), "Cannot subscribe: " + this.error);
Sys.alert(a);
      return;
    }

    // Clearing error first keeps getValue from setting the alarm flag on the new value.
    this.error = null;
    updateValue(prism, newValue);
    updateFacets(prism, row, cols);
  }

  public void updateValue(Prism prism, DxObject newVal)
  {
    this.value = newVal;
    lastUpdateTime = System.currentTimeMillis();
    for(int i=0; i<subscribers.size(); ++i)
    {
      Subscriber s = (Subscriber)subscribers.elementAt(i);
      updateValue(s.node, s.property);
    }
  }

  public void updateValue(Node node, int id)
  {
      // Goes through getValue so a conversion failure still delivers the property's default value.
      node.setViaSubscription(id, getValue(node, id));
  }

  public void updateFacets(Prism prism, DxSetRow row, ColumnIndices cols)
    throws DxTypeMismatchException
  {
    DxObject tags = row.getDxObject(cols.tags);
    int units = row.getInt(cols.units);
    DxObject[] cmdIds = row.getArray(cols.cmdIds);
    DxObject[] cmdSubIds = row.getArray(cols.cmdSubIds);
    DxObject[] cmdNames = row.getArray(cols.cmdNames);
    DxObject[] cmdFlags = row.getArray(cols.cmdFlags);
    String srcSwidStr = row.getString(cols.srcSwid);

    srcSwid = new Swid(srcSwidStr);

    this.facets = new FacetValues();
    this.facets.setTags((DsTags)DsTable.dxToDs(tags));
    this.facets.setEngUnits( (EngUnitsEnum)(EngUnitsEnum.DEFAULT).valueOfId(units) );

    // The four command arrays are parallel; commands[i] takes the i-th id, sub id, name and flags,
    // sized by cmdIds.
    this.commands = new NodeCommand[cmdIds.length];
    for(int i=0; i<cmdIds.length; ++i)
      this.commands[i] = new NodeCommand(cmdIds[i].getInt(),
                                         cmdSubIds[i].getInt(),
                                         cmdNames[i].getString(),
                                         cmdFlags[i].getInt());

    // Facets are pushed only after srcSwid, facets and commands are all replaced, so nodes see one
    // consistent set.
    updateFacets(prism);
  }

  public void updateFacets(Prism prism)
  {
    for(int i=0; i<subscribers.size(); ++i)
    {
      Subscriber s = (Subscriber)subscribers.elementAt(i);
      updateFacets(s.node, s.property);
    }
  }

  public void updateFacets(Node node, int propertyId)
  {
    // Only GxBindingListener and GxPageNode nodes receive status, facets and commands; other nodes
    // get nothing. A node of both types takes the first branch.
    if (node instanceof GxBindingListener)
    {
      DsStatusFlags stat = new DsStatusFlags();

      if (isInError())
        stat.setInAlarm(true);

      if (isDown())
        stat.setDown(true);

      GxBindingListener gbl = (GxBindingListener)node;
      // srcSwid is null after markDown, so no rename is sent while down.
      if (this.srcSwid != null) 
        gbl.boundRenamed(srcSwid.getName());

      gbl.boundStatusChanged(stat);
      gbl.boundFacetsChanged(propertyId, facets);
      gbl.boundCommandsChanged(commands);
    }
    else
    if (node instanceof GxPageNode)
    {
      DsStatusFlags stat = new DsStatusFlags();

      if (isInError())
        stat.setInAlarm(true);

      if (isDown())
        stat.setDown(true);

      // The page-node calls differ from the listener branch by passing the property id to every
      // call, renames included.
      GxPageNode gbl = 
        (GxPageNode)node;
      if (this.srcSwid != null) 
        gbl.boundRenamed(propertyId, srcSwid.getName());

      gbl.boundStatusChanged(propertyId, stat);
      gbl.boundFacetsChanged(propertyId, facets);
      gbl.boundCommandsChanged(propertyId, commands);
    }
  }

  /**
   * Pushes the current value to every subscriber again.
   */
  public void reassert(boolean trace)
  {
    // Reassert sends only the stored value to each subscriber; facets are not pushed again.
    lastReassertTime = System.currentTimeMillis();

    for(int i=0; i<this.subscribers.size(); ++i)
    {
      Subscriber sub = (Subscriber)subscribers.elementAt(i);
      if (trace)
      {
        // getSwid may fail, so the caught Throwable is printed instead.
        try { System.out.println("  reassert: " + sub.node.getSwid()); }
        catch(Throwable e) { System.out.println("  reassert: " + e); }
      }
      updateValue(sub.node, sub.property);
    }

  }

  ///////////////////
  // Debugging
  ///////////////////

  public String toString()
  {
    return id + " [" + externalSwid + "." + externalProperty + " count=" + getSubscriberCount() + "]";
  }

  public void dump(PrintWriter out)
  {
    String sess = "null";
    try { sess = Sys.sm().session(sessionId).toString(); } catch(Exception ignore) {}

    // toBaseUrl may return null, in which case the publication link row is left out.
    String stationName = SubscriptionModule.toBaseUrl(externalSwid);
    if ( stationName != null )
      stationName += "prism/externalLinks/pubIndex?pubFilter=" + externalSwid;

    out.println("<h3>Subscription</h3>");
    out.println("<table>");
    prop(out, "subscriptionId", "" + id);
    prop(out, "external", "" + externalSwid + "." + externalProperty);
    prop(out, "<a href='/prism/session/" + sessionId + "'>session</a>", sess);
    prop(out, "value", value);
    prop(out, "valueType", value==null?"null":value.getClass().getName());
    prop(out, "error", error);
    prop(out, "lastReceiveTime", time(lastUpdateTime));
    prop(out, "lastReassert", time(lastReassertTime));
    if ( stationName != null )
      prop(out, "linkToPublication", "<a href='" + stationName + "'>" + stationName + "</a>");
    out.println("</table>");

    out.println("<hr><h3>Subscribers</h3>");
    out.println("<table border='1'>");
    out.println("<tr><th>State</th><th align='left'>Swid</th><th align='left'>Value</th><th align='left' nowrap>Node Type</th><th align='left' nowrap>Property Type</th></tr>");
    for(int i=0; i<subscribers.size(); ++i)
    {
      Subscriber s = (Subscriber)subscribers.elementAt(i);
      out.print("<tr><td nowrap><b>");
      out.print(s.stateToString());
      out.print("</b></td><td nowrap>");
      out.print(s.url);
      out.print("</b></td><td nowrap>");
      // Shows the local node's property value, which can differ from the received value.
      out.print(s.node.get(s.property));
      out.print("</b></td><td nowrap>");
      out.print(s.node.getType());
      out.print("</b></td><td nowrap>");
      out.print(s.node.property(s.property).getTypeName());
      out.print("</td></tr>");
    }
    out.println("</table>");
  }

  public static String time(long msTime)
  {
    return SubscriptionModule.time(msTime);
  }

  /**
   * Writes one HTML row with a bold name; print(Object) prints "null" for a null value.
   */
  public static void prop(PrintWriter out, String name, Object value)
  {
    out.print("<tr><td nowrap><b>");
    out.print(name);
    out.print("</b></td><td nowrap>");
    out.print(value);
    out.print("</td></tr>");
    out.println();
  }

  ///////////////////
  // Construction
  ///////////////////

  Subscription(Prism prism, int id, Link link)
  {
    // A local is needed because the final sessionId must be assigned exactly once, after whichever
    // branch runs.
    int tmpSessionId;
    try
    {
      this.error = null;
      this.value = null;

      this.link = link;
      this.externalSwid      = link.getExternalSwid();
      this.externalProperty  = link.getExternalProperty();

      String stationName = new Swid(externalSwid).getStationName();
      DsAddress address = prism.getStation().getAddressBook().getAddress(stationName);
      // Missing or dial-up addresses become IllegalArgumentException, whose message is then used
      // in the error text.
      if ( address == null )
        throw new IllegalArgumentException("No address book entry for " + stationName);
      if ( address.isDialUpStation() )
        throw new IllegalArgumentException("Cannot subscribe to dialup station " + stationName);

      // open a client session to the remote station
      Session session = Sys.sm().createClientSession(1, address);
      tmpSessionId = session.id;
    }
    catch(IllegalArgumentException e)
    {
      // The constructor never throws; a failure leaves sessionId -1 and error set, so the
      // subscription reports in error from the start.
      tmpSessionId = -1;
      this.error = "Failed to subscribe: " + link.getExternalUrl() + ": " + e.getMessage();

      Alert a = new Alert(4, "Subscription", this.error);
Sys.alert(a);
    }
    catch(Exception e)
    {
      tmpSessionId = -1;
      this.error = "Failed to subscribe: " + link.getExternalUrl() + ": " + e.toString();
      Sys.alert( new Alert(4, "Subscription", error, e) );
    }

    this.id = id;
    this.sessionId = tmpSessionId;
  }

///////////////////
// Info Class
///////////////////

  public static class Info
  {
    public String id;         // zero-padded, e.g. "001"
    public int    sessionId;
    public String session;
    public String link;
    public String lastUpdateTime;
    public String value;
    public boolean isInError;
    public boolean isDown;
    public Info(Subscription s)
    {
      // Pads the id to three digits: 7 gives "007", 42 gives "042", 123 stays "123".
      if(s.id<10)
        id = "00"+s.id;
      else if(s.id<100)
        id = "0"+s.id;
      else
        id = ""+s.id;
      session = s.getSessionString();
      sessionId = s.sessionId;
      isInError = s.isInError();
      isDown = s.isDown();
      link = s.getLinkString();
      // String.valueOf gives "null" while the subscription is down.
      value = String.valueOf(s.value);
      lastUpdateTime = time(s.lastUpdateTime);
    }
  }

///////////////////
// Subscriber
///////////////////

  public static class Subscriber
  {
    byte state = NEEDS_SUBSCRIBE;

    Node node;
    int property;
    String url;

    public String stateToString()
    {
      switch(state)
      {
        case OK:              return "ok";
        case NEEDS_SUBSCRIBE: return "needSub";
        case NEEDS_UNSUBSCRIBE: return "needUnsub";
      }
      // A state outside the three constants is shown as its number.
      return String.valueOf(state);
    }

    public String toString() { return stateToString() + "  " + url; }

    public Subscriber(Node node, int property)
    {
      String ss = node.getSwidString();
      String nn = node.property(property).getName();
      this.node = node;
      this.property = property;
      // This URL is the key that getIndexForUrl matches against the URLs in a server reply.
      this.url = Link.getExternalUrl(ss, nn);
    }
  }
}
