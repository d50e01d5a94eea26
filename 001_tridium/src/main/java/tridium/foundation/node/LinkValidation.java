/*
 * Checks whether a property of one node may be linked to a property of another, and keeps a
 * working set of the links between the two nodes that callers edit and then read back as adds and
 * removes. The constructor decides whether the pair spans two sessions, fetching each node's swid
 * if so, and reset loads the current links as original entries. validate chooses which end
 * receives from the input, output, flex and bundle-parent rules, then runs type, duplicate,
 * per-node and service-level checks against the node links plus the working set. It returns a
 * Result whose code -1 means valid and whose type is the link action to use; addLink, removeLink
 * and setServiceLevel then mark entries for getLinksToAdd and getLinksToRemove.
 */
package tridium.foundation.node;

import java.util.Vector;

import tridium.containers.BundleNode;
import tridium.foundation.DataSpecies;
import tridium.foundation.ErrorCodes;

public class LinkValidation
  implements ErrorCodes, NodeConst
{
  /**
   * States of a WorkingLink: reset loads originals as UNCHANGED, new links are ADDED, deleted
   * originals become REMOVED, and originals with an edited service level become CHANGED.
   */
  static final int UNCHANGED = 0;
  static final int ADDED = 1;
  static final int REMOVED = 2;
  static final int CHANGED = 3;

  private Node n1;
  private Node n2;
  private String swid1;
  private String swid2;
  /**
   * WorkingLink entries for links between n1 and n2, rebuilt by reset; REMOVED entries stay in the
   * vector so the removal can be reported, and the queries skip them.
   */
  private Vector links;
  private boolean working;
  /**
   * True when the two nodes have different session ids; set once in the constructor, it selects
   * the external rules in reset, typesMatch and solveForValid and bars the flex and composite
   * paths.
   */
  private boolean isExternal;

// methods
public static Result validate(Node n1, Node n2, Link link)
{
  // Builds a throwaway validation whose working set is loaded fresh from the nodes, then checks
  // the link's two property indexes against it.
  LinkValidation lv = new LinkValidation(n1, n2, false);

  return lv.validate(link.getMyProperty(), link.getOtherProperty());
}

/**
 * Discards any pending edits and reloads the working set, marking each entry original with state 0
 * (UNCHANGED) so a later removal flags it instead of dropping it.
 */
public void reset()
{
  links = new Vector();

  if (isExternal)
  {
    Link[] l1 = n1.getLinks();

    // Loop through all incomming links from n2 to n1
    for (int x = 0; x < l1.length; x++)
    {
      Link link = l1[x];

      // External links are subscriptions naming the other station's swid and a property name; only
      // those aimed at n2's swid belong to this pair. Each is rebuilt as a local-style Link with
      // action 10, the same type solveForValid gives for external pairs.
      if (link.isExternalSubscription() && link.getExternalSwid().equals(swid2))
        try
        {
          int type1 = link.getMyProperty();
          int other = n2.getHandle();
          int prop2 = n2.property(link.getExternalProperty()).getIndex();
          Link l = new Link(10, 0, type1, other, prop2);

          links.addElement(new WorkingLink(true, 0, l));
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    Link[] l2 = n2.getLinks();

    // Loop through all outgoing links from n2 to n1
    for (int x = 0; x < l2.length; x++)
    {
      Link link = l2[x];

      // Subscriptions held by n2 toward n1's swid are turned into n1's view: my property is n1's
      // index looked up by name and other property is n2's own, so both loops store entries in the
      // same orientation.
      if (link.isExternalSubscription() && link.getExternalSwid().equals(swid1))
        try
        {
          String prop1string = link.getExternalProperty();
          int prop1 = n1.property(prop1string).getIndex();
          int other = n2.getHandle();
          int prop2 = link.getMyProperty();
          Link l = new Link(10, 0, prop1, other, prop2);

          links.addElement(new WorkingLink(true, 0, l));
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }
  }
  else
  {
    Link[] l1 = n1.getLinks();

    for (int x = 0; x < l1.length; x++)
    {
      Link link = l1[x];

      // Same session: keep n1's links that point at n2, cloned before storing; composite links are
      // left out.
      if (link.getOther() == n2.getHandle() && !link.isComposite())
        links.addElement(new WorkingLink(true, 0, (Link)link.clone()));
    }
  }
}

/**
 * Flex inputs and bundle parent/child pairs are tried before the plain direction rules, and the
 * input end is passed first to the private validate. Example: p1 an output and p2 an input gives
 * validate(n2, p2, n1, p1, ...); two inputs give code 1, two outputs code 2, and anything else
 * code 7.
 */
public Result validate(int prop1, int prop2)
{
  NodeProperty p1 = n1.property(prop1);
  NodeProperty p2 = n2.property(prop2);

  // A flex input may pair with any property that is not an input, and the flex side is passed
  // first.
  if (p1.isFlexInput() && p2.isInput() == false && isExternal == false)
    return validate(n1, p1, n2, p2, p1, p2);

  if (p2.isFlexInput() && p1.isInput() == false && isExternal == false)
    return validate(n2, p2, n1, p1, p1, p2);

  // A bundle linked to one of its own children goes through validateComposite, where
  // input-to-input and output-to-output are the allowed shapes.
  if (n1 instanceof BundleNode && n1 == n2.getParent() && isExternal == false)
    return validateComposite(n1, p1, n2, p2, p1, p2);

  if (n2 instanceof BundleNode && n2 == n1.getParent() && isExternal == false)
    return validateComposite(n2, p2, n1, p1, p1, p2);

  if (p1.isInput() && p2.isOutput())
    return validate(n1, p1, n2, p2, p1, p2);
  else if (p1.isOutput() && p2.isInput())
    return validate(n2, p2, n1, p1, p1, p2);
  else if (p1.isInput() && p2.isInput())
    return new Result(1);
  else if (p1.isOutput() && p2.isOutput())
    return new Result(2);
  else
    return new Result(7);
}

/**
 * The first failing check wins: both nodes UI (6), flex into trigger (18), type mismatch
 * (typesMatch's code, with both type names in msg), duplicate (5), either node's own veto, input
 * end already fed (3), mismatched LON service levels (9). Only when all pass does solveForValid
 * choose the link type. The input end arrives in the parameters named sourceNode and source.
 */
private final Result validate(Node sourceNode, NodeProperty source, Node target, NodeProperty sink, NodeProperty p1, NodeProperty p2)
{
  if (sourceNode.isUiNode() && target.isUiNode())
     return new Result(6);

  if (source.isFlexInput() && sink.isTrigger()) // flex cannot send to trigger
     return new Result(18);

  Result result = new Result(0);

  // typesMatch returns -1 for a match, so any other value is stored directly as the failure code.
  if ((result.code = typesMatch(source, sink)) != -1)
    result.msg = p1.getCanonicalTypeName() + " != " + p2.getCanonicalTypeName();
  else if (linkAlreadyExists(p1.getIndex(), p2.getIndex()))
    result = new Result(5);
  else if ((result = sourceNode.isLinkValid(this, source, target, sink)) != null && result.code != -1) { }
  else if ((result = target.isLinkValid(this, sink, sourceNode, source)) != null && result.code != -1) { }
  else
  {
    if (isInputAlreadyLinked(sourceNode, source))
    {
      result = new Result(3);
    }
    else
    {
      Link link1       = null;
      Link link2       = null;

      // Only LON-linked properties carry a service level, taken from the first link
      // getLinkForProperty finds on that property; both ends must agree when both have one.
      if (source.isLonLink())
        link1 = getLinkForProperty(sourceNode, source.getIndex());

      if (sink.isLonLink())
        link2 = getLinkForProperty(target, sink.getIndex());

      if (link1 != null && link2 != null && link1.getServiceLevel() != link2.getServiceLevel())
        result = new Result(9);
      else
        result = solveForValid(sourceNode, source, target, sink);
    }
  }

  return result;
}

/**
 * Chooses the type returned with code -1: 10 for external pairs, 6 when both ends are LON, 11 when
 * a LON end is a trigger, 4 for trigger to trigger, 2 when either end is UI, 1 for other plain
 * pairs, and 5 for a LON end with a plain one. Example: a LON trigger source with a plain sink
 * fails the both-LON test and gives 11.
 */
public Result solveForValid(Node sourceNode, NodeProperty source, Node target, NodeProperty sink)
{
  Result result;

  if (isExternal)
    result = new Result(-1, 10);
  else if (source.isLonLink() && sink.isLonLink())
    result = new Result(-1, 6);
  else if ((source.isLonLink() && source.isTrigger()) || (sink.isLonLink() && sink.isTrigger()))
    result = new Result(-1, 11);
  else if (!source.isLonLink() && !sink.isLonLink())
  {
    if (source.isTrigger() && sink.isTrigger())
      result = new Result(-1, 4);
    else if (source.isUi() || sink.isUi())
      result = new Result(-1, 2);
    else
      result = new Result(-1, 1);
  }
  else
    result = new Result(-1, 5);

  return result;
}

/**
 * Composite links join a bundle to its child, bundle side first, and need matching directions.
 * Different property types give 4, an already fed input sink 3, a duplicate 5, and opposite
 * directions 8.
 */
private final Result validateComposite(Node sourceNode, NodeProperty source, Node target, NodeProperty sink, NodeProperty p1, NodeProperty p2)
{
  Result result;

  // validate only calls this when isExternal is false.
  if (isExternal)
    throw new IllegalStateException("Failed isExternal sanity check");

  boolean inputToInput   = source.isInput() && sink.isInput();
  boolean outputToOutput = source.isOutput() && sink.isOutput();

  if (inputToInput || outputToOutput)
  {
    if (!source.getType().equals(sink.getType()))
      result = new Result(4);
    else if (sink.isInput() && isInputAlreadyLinked(target, sink))
      result = new Result(3);
    else if (linkAlreadyExists(p1.getIndex(), p2.getIndex()))
      result = new Result(5);
    else
    {
      int linkAction = 0;

      // The type follows the sink: LON trigger 12, plain trigger 8, LON 7, otherwise 3.
      if (sink.isTrigger())
        if (sink.isLonLink())
          linkAction = 12;
        else
          linkAction = 8;
      else if (sink.isLonLink())
        linkAction = 7;
      else
        linkAction = 3;

      result = new Result(-1, linkAction);
    }
  }
  else
    result = new Result(8);

  return result;
}

/**
 * Priority arrays, triggers and LON links accept many incoming links, so only other properties are
 * tested, counting node links to third nodes and non-removed working links.
 */
public boolean isInputAlreadyLinked(Node node, NodeProperty prop)
{
  if (prop.isPriorityArray()) return false;

  if (prop.isTrigger())   return false; //  Trigger can have multiple incoming links
  if (prop.isLonLink())   return false; //  LonLink can have multiple incoming links
  else
    return isPropertyLinked(node, prop.getIndex());
}

/**
 * Returns -1 when the default values allow the link, otherwise 20 for external pairs or 4 for
 * internal ones. Internally, a side that links to any type accepts the pair without asking the
 * other side.
 */
private final int typesMatch(NodeProperty p1, NodeProperty p2)
{
  DataSpecies d1 = p1.getDefaultValue();
  DataSpecies d2 = p2.getDefaultValue();

  if (isExternal)
    return d1.linksToExternally(d2) ? -1 : 20;
  else
    if ( d1.linksInternallyToAny() || d2.linksInternallyToAny())
      return -1;
    else
      return d1.linksToInternally(d2) ? -1 : 4;
}

// properties
public Node getNode1()
{
  return n1;
}

public Node getNode2()
{
  return n2;
}

public String getSwid1()
{
  return swid1;
}

public String getSwid2()
{
  return swid2;
}

/**
 * Everything not REMOVED, in working-set order; removeLinks indexes into this array.
 */
public Link[] getAllLinks()
{
  Vector v = new Vector();

  for (int x = 0; x < links.size(); x++)
  {
    WorkingLink wl = (WorkingLink)links.elementAt(x);
    if (wl.state != REMOVED)
      v.addElement(wl.link);
  }

  Link[] s = new Link[v.size()];
  v.copyInto(s);
  return s;
}

/**
 * New links plus originals whose service level changed.
 */
public Link[] getLinksToAdd()
{
  Vector v = new Vector();

  for (int x = 0; x < links.size(); x++)
  {
    WorkingLink wl = (WorkingLink)links.elementAt(x);
    if (wl.state == ADDED || wl.state == CHANGED)
      v.addElement(wl.link);
  }

  Link[] s = new Link[v.size()];
  v.copyInto(s);
  return s;
}

/**
 * Returns the snapshots taken when the entries were loaded, so a changed link is removed in its
 * old form while getLinksToAdd supplies its new form.
 */
public Link[] getLinksToRemove()
{
  Vector v = new Vector();

  for (int x = 0; x < links.size(); x++)
  {
    WorkingLink wl = (WorkingLink)links.elementAt(x);
    if (wl.state == REMOVED || wl.state == CHANGED)
      v.addElement(wl.originalLink);
  }

  Link[] s = new Link[v.size()];
  v.copyInto(s);
  return s;
}

/**
 * Builds a link from n1's prop1 to n2's prop2. For a LON bind the service level comes from
 * existing links on either end; if both exist they must match or this throws, and the level
 * defaults to 3 when neither has one or the level found is 0.
 */
public Link addLink(int linkAction, int prop1, int prop2)
{
  Link newLink = new Link(linkAction, 0, prop1, n2.getHandle(), prop2);

  if (newLink.isLonBind())
  {
    Link l1 = getLinkForProperty(n1, prop1);
    Link l2 = getLinkForProperty(n2, prop2);

    if (l1 != null && l2 != null && l1.getServiceLevel() != l2.getServiceLevel())
      throw new IllegalStateException("Unmatched service levels!");

    int location = 3;

    if (l1 != null)
      location = l1.getServiceLevel();

    if (l2 != null)
      location = l2.getServiceLevel();

    if (location == 0)
      location = 3;

    newLink.setServiceLevel(location);
  }

  return addLink(newLink);
}

/**
 * Re-adding a link whose properties match a REMOVED entry restores that entry to UNCHANGED and
 * keeps its stored link object; otherwise the argument is appended as ADDED with no snapshot.
 */
public Link addLink(Link link)
{
  for (int x = 0; x < links.size(); x++)
  {
    WorkingLink wl = (WorkingLink)links.elementAt(x);

    if (wl.state == REMOVED && wl.link.getMyProperty() == link.getMyProperty() && wl.link.getOtherProperty() == link.getOtherProperty())
    {
      wl.state = UNCHANGED; // Set link un-removed
      return link;
    }
  }

  links.addElement(new WorkingLink(false, ADDED, link));

  return link;
}

/**
 * Positions refer to getAllLinks taken once before any removal, so earlier removals do not shift
 * the positions being matched.
 */
public void removeLinks(int[] indexes)
{
  Link[] all = getAllLinks();

  for (int x = 0; x < all.length; x++)
  {
    for (int y = 0; y < indexes.length; y++)
      if (indexes[y] == x)
      {
        removeLink(all[x]);
        break;
      }
  }
}

/**
 * Matches on the two property indexes only. Originals are marked REMOVED so getLinksToRemove
 * reports them; links added since reset are just dropped. No match throws
 * IllegalArgumentException.
 */
public void removeLink(Link link)
{
  for (int x = 0; x < links.size(); x++)
  {
    WorkingLink wl = (WorkingLink)links.elementAt(x);

    if (wl.link.getMyProperty() == link.getMyProperty() && wl.link.getOtherProperty() == link.getOtherProperty())
    {
      if (wl.original == true)
        wl.state = REMOVED;
      else
        links.removeElementAt(x);

      return;
    }
  }

  throw new IllegalArgumentException(link.toString());
}

/**
 * For originals the state is recomputed against the snapshot, so setting the level back to its old
 * value returns the entry to UNCHANGED; added links just take the new level. No match is ignored.
 */
public void setServiceLevel(Link link, int level)
{
  for (int x = 0; x < links.size(); x++)
  {
    WorkingLink wl = (WorkingLink)links.elementAt(x);

    if (wl.state == REMOVED)
      continue;

    if (wl.link.getMyProperty() == link.getMyProperty() && wl.link.getOtherProperty() == link.getOtherProperty())
    {
      if (wl.original)
        if (wl.originalLink.getServiceLevel() == level)
          wl.state = UNCHANGED;
        else
          wl.state = CHANGED;

      wl.link.setServiceLevel(level);

      return;
    }
  }
}

public boolean isPropertyLinked(Node node, int prop)
{
  return getLinksForProperty(node, prop).length > 0;
}

public Link getLinkForProperty(Node node, int prop)
{
  Link[] links = getLinksForProperty(node, prop);

  if (links.length > 0)
    return links[0];
  else
    return null;
}

/**
 * Collects every link on one property of node, from that node's side: its stored links except
 * those to the other node of the pair and composite links to its own children, then the
 * non-removed working links. Working links are stored from n1's side, so when node is n2 they are
 * mirrored. Example: asked for n2 prop 7, a working link from n1 prop 4 to n2 prop 7 comes back
 * mirrored.
 */
public Link[] getLinksForProperty(Node node, int prop)
{
  Vector v      = new Vector(20);
  // k is the node at the other end of the pair; when n1 and n2 are the same node, k is that node
  // too.
  Node   k      = n1 == node ? n2 : n1;
  Link[] sheet = node.getLinks();

  for (int x = 0; x < sheet.length; x++)
  {
    Link link = sheet[x];
    if (link.getMyProperty() == prop && link.getOther() != k.getHandle() && !(link.isComposite() && node.isChild(link.getOther())))
      v.addElement(link);
  }

  boolean same = n1 == n2;

  for (int x = 0; x < links.size(); x++)
  {
    WorkingLink wl = (WorkingLink)links.elementAt(x);
    if (wl.state == REMOVED)
      continue;

    Link link = wl.link;

    if (same)
    {
      if (link.getMyProperty() == prop || link.getOtherProperty() == prop)
        v.addElement(link);
    }
    else if (link.getOther() == node.getHandle())
    {
      if (link.getOtherProperty() == prop)
        v.addElement(Link.mirror(k.getHandle(), link));
    }
    else
    {
      if (link.getMyProperty() == prop)
        v.addElement(link);
    }
  }

  Link[] temp = new Link[v.size()];

  v.copyInto(temp);

  return temp;
}

/**
 * Searches the working set only, in both orientations: (prop1, prop2) as stored, or a backward
 * entry whose other end is n1 with the properties swapped.
 */
public boolean linkAlreadyExists(int prop1, int prop2)
{
  for (int x = 0; x < links.size(); x++)
  {
    WorkingLink wl = (WorkingLink)links.elementAt(x);
    if (wl.state == REMOVED)
      continue;

    if (wl.link.getMyProperty() == prop1 && wl.link.getOtherProperty() == prop2)
      return true;
    else if (wl.link.getOther() == n1.getHandle() && wl.link.getMyProperty() == prop2 && wl.link.getOtherProperty() == prop1) // backward link
      return true;
    else
      continue;
  }

  return false;
}

/**
 * The level can be edited only for a LON bind whose ends have no other links; the working link
 * itself counts once, so a count above one on either property means another link shares it.
 */
public boolean isServiceLevelFixed(Link link)
{
  int  prop1   = link.getMyProperty();
  int  prop2   = link.getOtherProperty();

  if (!link.isLonBind())
    return true;
  else if (getLinksForProperty(n1, prop1).length > 1)
    return true;
  else if (getLinksForProperty(n2, prop2).length > 1)
    return true;

  return false;
}

public void dump()
{
  System.out.println("LinkValidation");
  for (int x = 0; x < links.size(); x++)
    System.out.println("  " + links.elementAt(x));
}

/**
 * Matching session ids mean internal. For external pairs each handle is turned into a swid through
 * the node's session, and a failure aborts construction. reset must run last because it reads
 * isExternal and the swids.
 */
public LinkValidation(Node n1, Node n2, boolean working)
{
  this.n1      = n1;
  this.n2      = n2;
  this.working = working;
  isExternal = n1.getSessionId() != n2.getSessionId();

  if (isExternal)
    try
    {
      swid1 = n1.session().prism().handleToSwid(n1.getHandle()).getString();
      swid2 = n2.session().prism().handleToSwid(n2.getHandle()).getString();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      throw new RuntimeException(ex.toString());
    }

  reset();
}

/**
 * Outcome of a check: code -1 means valid and type holds the link action; other codes index
 * LINK_INVALID_MSG for the reason text.
 */
public class Result
{
  private int code;
  private int type;
  private String msg;

  public boolean isValid()
  {
    return code == -1;
  }

  public int getCode()
  {
    return code;
  }

  public int getType()
  {
    return type;
  }

  /**
   * Appends msg in brackets when set, such as the two type names from a type mismatch.
   */
  public String getInvalidReason()
  {
    String s = LINK_INVALID_MSG[code];

    if (msg != null)
      s += " [" + msg + "]";

    return s;
  }

  public Result(int code)
  {
    this.code = code;
  }

  public Result(int code, String msg)
  {
    this.code = code;
    this.msg  = msg;
  }

  public Result(int code, int type)
  {
    this.code = code;
    this.type = type;
  }
}

// Classes
static class WorkingLink
{
  /**
   * Set only for entries loaded by reset; those alone keep an originalLink snapshot and are
   * flagged, not deleted, on removal.
   */
  public boolean original;
  public Link    link;
  public int     state;
  public Link    originalLink;

  public String toString()
  {
    switch (state)
    {
      case UNCHANGED : return "Unchanged " + link;
      case ADDED     : return "Added     " + link;
      case REMOVED   : return "Removed   " + link;
      case CHANGED   : return "Changed   " + link;
      default        : return "??? " + link;
    }
  }

  public WorkingLink(boolean original, int state, Link link)
  {
    this.original = original;
    this.state    = state;
    this.link     = link;

    if (original)
      originalLink = (Link)link.clone();
  }
}
}
