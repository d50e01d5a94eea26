/*
 * Link describes a connection from one property of its owning node (myProp) to a property
 * (otherProp) of another node named by an int handle (other), or, for types 9 and 10, to an
 * external URL string. A byte type code drives the overlapping is* predicates, and serviceLevel is
 * a byte index into LINK_SERVICE_LEVELS. Only type, serviceLevel, other, myProp, otherProp and,
 * for externals, the URL are streamed, in a fixed order shared by writeExternal and readExternal.
 * otherNode and publication are never streamed or cloned, so setResolvedOther must run before
 * pull, and a publication must be supplied through the external constructor before
 * publishExternal.
 */
package tridium.foundation.node;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.ErrorCodes;
import tridium.foundation.Handle;
import tridium.foundation.ResourceReport;
import tridium.foundation.ResourceReportable;
import tridium.foundation.prism.Publication;
import tridium.foundation.util.TextException;

public class Link
  implements Cloneable, Externalizable, ErrorCodes,
  NodeConst, ResourceReportable
{

////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////

  public final boolean isTransient()
  {
    // Because persistence is defined only as not being an external publication, type 9 is the only
    // transient type; external subscriptions (type 10) still persist.
    return !isPersistent();
  }
  
  public final boolean isPersistent()
  {
    return !isExternalPublication();
  }
  
  public final boolean isNormal()
  {
    return type == 1;
  }

  public final boolean isComposite()
  {
    // The type predicates overlap: 12 counts as composite, trigger and LON local bind; 8 as
    // composite and trigger; 7 as composite and local bind; 11 as trigger and local bind.
    return type == 3 || type == 8 || type == 7 || type == 12;
  }

  public final boolean isTrigger()
  {
    return type == 4 || type == 8 || type == 11 || type == 12;
  }

  public final boolean isUi()
  {
    return type == 2;
  }
  
  public final boolean isLonLocalBind()
  {
    return type == 5 || type == 7 || type == 11 || type == 12;
  }
  
  public final boolean isLonNetBind()
  {
    return type == 6;
  }
  
  public final boolean isLonBind()
  {
    return isLonLocalBind() || isLonNetBind();
  }
  
  public final boolean isExternalPublication()
  {
    return type == 9;
  }
  
  public final boolean isExternalSubscription()
  {
    return type == 10;
  }
  
  public final boolean isExternal()
  {
    return type == 9 || type == 10;
  }

  public String getTypeString()
  {
    try
    {
      // A type outside the table, including a negative byte, throws
      // ArrayIndexOutOfBoundsException, which is caught so the method returns "???".
      return LINK_TYPES[type];
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return "???";
    }
  }

  public int getType()
  {
    return type;
  }

  public int getServiceLevel()
  {
    return serviceLevel;
  }

  public void setServiceLevel(int serviceLevel)
  {
    // The int is narrowed to a byte, keeping only its low 8 bits, so 300 is stored as 44.
    this.serviceLevel = (byte)serviceLevel;
  }
  
  public String getServiceLevelString()
  {
    try
    {
      return LINK_SERVICE_LEVELS[serviceLevel];
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return "???";
    }
  }

  public boolean isServiceLevelNA()
  {
    return serviceLevel == 0;
  }

  public boolean isCritical()
  {
    return serviceLevel == 1;
  }

  public boolean isReliable()
  {
    return serviceLevel == 2;
  }

  public boolean isStandard()
  {
    return serviceLevel == 3;
  }
  
  public int getMyProperty()
  {
    return myProp;
  }

  public int getOther()
  {
    return other;
  }
  
  public int getOtherProperty()
  {
    return otherProp;
  }
  
  public int getProperty(Node n)
  {
    // The caller's side is chosen by comparing handles: if n is the far node, its property is
    // otherProp; any other node is treated as the owner and gets myProp.
    return n.getHandle() == other ?
      otherProp :
      myProp;
  }

  public int getOtherProperty(Node n)
  {
    return n.getHandle() == other ?
      myProp :
      otherProp;
  }
  
  public boolean isMyPropertyInput(Node n)
  {
    // When n is the far node, the direction of its own property otherProp is tested and negated,
    // since the two ends are taken to have opposite directions.
    return n.getHandle() == other ?
      !n.property(otherProp).isInput() :
      n.property(myProp).isInput();
  }

  public int getInputProperty(Node n)
  {
    return isMyPropertyInput(n) ?
      myProp :
      otherProp;
  }

  public int getOutputProperty(Node n)
  {
    return isMyPropertyInput(n) ?
      otherProp :
      myProp;
  }
  
  /**
   * Return a mirrored instance of this link (possible just a clone).
   * The returned link is exactly the same except that the
   * myProp and otherProp refs have been reversed.
   *
   * @param otherSwid the new swid id to use for the cloned link
   */
  public static Link mirror(int otherSwid, Link orig)
  {
    // The property indices are swapped and the owner's handle becomes the new far end; the
    // external URL, resolved node and publication are not carried over.
    return new Link(orig.type, orig.serviceLevel,
                    orig.otherProp, otherSwid, orig.myProp);
  }
  

  public String toString()
  {
    return "Link: " + getTypeString() + " (" + getServiceLevelString() + ") " + myProp +
      " -> " + (isExternal()? externalUrl: "[" + Handle.toString(other) + "]." + otherProp);
  }

  public String toString(Node my, Node other)
  {
    try
    {
      // Any exception, such as a null far node or a bad property index, falls back to the
      // handle-based toString().
      return getTypeString() + " (" + getServiceLevelString() + ")" +
        " \"" + my.property(myProp).getName() + "\" -> " +
        (isExternal()? externalUrl : "\"" + other.getSwidString() + "." + other.property(otherProp).getName() + "\"");
    }
    catch (Exception e)
    {
      return toString();
    }
  }

  public String toString(Node my)
  {
    try
    {
      // The far node is found by looking up the other handle in the owner's prism.
      return toString(my, my.prism().lookup(other));
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return toString();
    }
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof Link)) return false;
    Link l = (Link)o;
    // Only the streamed fields are compared; the resolved node and the publication are ignored.
    return type         == l.type &&
           serviceLevel == l.serviceLevel &&
           myProp       == l.myProp &&
           other        == l.other &&
           otherProp    == l.otherProp &&
           externalUrl.equals(l.externalUrl);
  }

  /**
   * Return if two links are equivalent.
   *
   * For instance A->B is equivalent to B->A
   */
  public static boolean equals(int parent1, Link l1, int parent2, Link l2)
  {
    // The method throws only when both links are external; a mix of one external and one internal
    // link is still compared.
    if (l1.isExternal() && l2.isExternal())
    {
      throw new IllegalStateException("do not use for externals");
    }

    boolean match =
      l1.type         == l2.type &&
      l1.serviceLevel == l2.serviceLevel &&
      parent1         == parent2 &&
      l1.myProp       == l2.myProp &&
      l1.other        == l2.other &&
      l1.otherProp    == l2.otherProp;
    
    // Mirror example: a link on node 5 from prop 2 to [7].3 matches a link on node 7 from prop 3
    // to [5].2.
    boolean mirror =
      l1.type         == l2.type &&
      l1.serviceLevel == l2.serviceLevel &&
      parent1         == l2.other &&
      l1.myProp       == l2.otherProp &&
      l1.other        == parent2 &&
      l1.otherProp    == l2.myProp;
 
    return match || mirror;
  }

  public int hashCode()
  {
    // Fields are shifted and ORed, so their bits can overlap. Type 1, myProp 2, other 0 and
    // otherProp 3 give 1048576 + 2048 + 3 = 1050627. Links that are equal always get the same
    // hash, because it uses only fields that equals compares.
    return (type << 20) | (myProp << 10) | (other << 5) | otherProp;
  }

  /**
   * create a hash code for slot
   * @param slot the slot number of this link w/in the node
   */
  public int hashCode(int slot)
  {
    // The slot is shifted to bit 25 and above, so links with equal fields in different slots
    // usually get different hashes.
    return (slot << 25) | hashCode();
  }
  
  public Object clone()
  {
    // Only the streamed fields and the URL are copied; otherNode and publication stay null in the
    // clone.
    Link x = new Link();
    x.type         = type;
    x.serviceLevel = serviceLevel;
    x.myProp       = myProp;
    x.other        = other;
    x.otherProp    = otherProp;
    x.externalUrl  = externalUrl;
    return x;
  }

  public DataSpecies pull()
  {
    // This reads otherProp from the node given to setResolvedOther.
    return otherNode.get(otherProp);
  }
  
  public Node getResolvedOther()
  {
    return otherNode;
  }
  
  public void facetsChanged()
  {
    // Facet changes are forwarded only to links that were built with a publication.
    if ( publication != null )
    {
      publication.setChangeOfFacets();
    }
  }
  
  public void publishExternal(DataSpecies v)
  {
    publication.putChangeOfValue(v);
  }
  
  public void setResolvedOther(Node other)
  {
    this.otherNode = other;
  }

  public String getExternalUrl()
  {
    return externalUrl;
  }
  
  public static String getExternalUrl(String swid, String prop)
  {
    // With a property, swid "/a/b" and prop "out" give "/db/a/b.out"; without a property, the swid
    // is returned with no "/db" prefix.
    String l = "/db" + swid;
    if ( prop != null )
    {
      return l + '.' + prop;
    }
    return swid;
  }
  
  public String getExternalSwid()
  {
    if ( !externalUrl.startsWith("/db") )
    {
      return externalUrl;
    }
    
    int start = "/db".length();
    // The swid is the text between "/db" and the first '.', so "/db/a/b.out" yields "/a/b".
    int end = externalUrl.indexOf('.');
    if ( end < 0 )
    {
      end = externalUrl.length() - 1;
    }
    return externalUrl.substring(start, end);
  }
  
  public String getExternalProperty()
  {
    // Text after the first '.' is returned only for "/db" URLs, so "/db/a/b.out" yields "out";
    // otherwise the result is "-".
    int i = externalUrl.indexOf('.');
    if ( externalUrl.startsWith("/db") && i >= 0 )
    {
      return externalUrl.substring(i + 1);
    }
    return "-";
  }
  
  public void setExternalUrl(String swid, String prop)
  {
    this.externalUrl = Link.getExternalUrl(swid, prop);
    // Setting the URL also resets the far-end handle, the same way the external constructor does,
    // though here otherProp becomes -1 rather than 0.
    this.other       = -2147483647;
    this.otherProp   = -1;
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  public static String formatType(int t)
  {
    return LINK_TYPES[t];
  }

  public static int parseType(String s)
    throws TextException
  {
    // The match is an exact, case-sensitive scan, and the index found is the type code; an unknown
    // name raises TextException code 814.
    for (int i=0; i<LINK_TYPES.length; ++i)
      if (LINK_TYPES[i].equals(s)) return i;
    throw new TextException(814, s);
  }

  public static String formatServiceLevel(int s)
  {
    return LINK_SERVICE_LEVELS[s];
  }

  public static int parseServiceLevel(String s)
    throws TextException
  {
    for (int i=0; i<LINK_SERVICE_LEVELS.length; ++i)
      if (LINK_SERVICE_LEVELS[i].equals(s)) return i;
    throw new TextException(815, s);
  }

////////////////////////////////////////////////////////////////
// Serialization
////////////////////////////////////////////////////////////////

  public void readExternal(ObjectInput in)
    throws IOException
  {
    // The read order must mirror writeExternal: byte, byte, int, short, short, then a UTF string
    // only for external types. Non-external links keep their current externalUrl.
    type         = in.readByte();
    serviceLevel = in.readByte();
    other        = in.readInt();
    myProp       = in.readShort();
    otherProp    = in.readShort();
    if ( isExternal() ) externalUrl = in.readUTF();
  }

  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    out.writeByte(type);
    out.writeByte(serviceLevel);
    out.writeInt(other);
    out.writeShort(myProp);
    out.writeShort(otherProp);
    if ( isExternal() )
    {
      // A null URL is written as "", so it reads back as "" rather than null.
      if ( externalUrl == null )
      {
        out.writeUTF("");
      }
      else
      {
        out.writeUTF(externalUrl);
      }
    }
  }
  
  public int rrGetObjectCount()
  {
    // The count is the link itself plus one each for a URL and a publication that are present.
    int cnt = 1;
    if ( externalUrl != null ) cnt++;
    if ( publication != null ) cnt++;
    return cnt;
  }
  
  public synchronized void rrReportChildren(ResourceReport r)
  {
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public Link(int type, int serviceLevel, int prop, int other, int otherProp)
  {
    // The arguments are narrowed, so a prop of 40000 is stored as the short -25536.
    this.type         = (byte)type;
    this.serviceLevel = (byte)serviceLevel;
    this.myProp       = (short)prop;
    this.other        = other;
    this.otherProp    = (short)otherProp;
  }

  /**
   * The new link keeps the default "" URL and has no resolved node or publication.
   */
  public Link(Link link, int other)
  {
    this.type         = link.type;
    this.serviceLevel = link.serviceLevel;
    this.myProp       = link.myProp;
    this.other        = other;
    this.otherProp    = link.otherProp;
  }
  
  public Link(int type, int prop, String url, Publication pub)
  {
    this.type         = (byte)type;
    this.myProp       = (short)prop;
    // serviceLevel is left at 0, so external links built here report isServiceLevelNA.
    this.other        = -2147483647;
    this.otherProp    = 0;
    this.externalUrl  = url;
    this.publication  = pub;
  }
  
  public Link()
  {
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private byte type;
  private byte serviceLevel;
  private short myProp;
  /**
   * This handle is compared with Node.getHandle() to decide which end a node is on.
   */
  private int other;
  private short otherProp;
  private Node   otherNode;
  /**
   * The "" default keeps the URL non-null for links that never set one.
   */
  private String externalUrl = "";
  private Publication publication;

}
