package tridium.foundation.node;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.FacetValues;

/**
 * A slot value that carries the links attached to a property, delegating value behaviour to the
 * wrapped DataSpecies.
 */
public final class LinkSlot
  extends DataSpecies
{

////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////

  public final void addLink(Link link)
  {
    // Grows the array by one on every add, copying all existing links; both constructors set links,
    // so it is never null.
    Link[] newLinks = new Link[links.length + 1];
    System.arraycopy(links, 0, newLinks, 0, links.length);
    newLinks[links.length] = link;
    links = newLinks;
  }

  public final int isSpecial()
  {
    return 2;
  }

  public final Object clone()
  {
    // The copy shares the same value object and starts with an empty links array.
    return new LinkSlot(this);
  }

  public final int getTypeCode()
  {
    return value.getTypeCode();
  }

  public final DataSpecies actualValue()
  {
    return value;
  }

  public final String toString(FacetValues facets)
  {
    return value.toString(facets);
  }

  public final void copyFrom(Object x)
  {
    // Skips the copy when x is the wrapped value itself, avoiding copying a value onto itself.
    if (x != value) value.copyFrom(x);
  }

  public final boolean equals(Object x)
  {
    return value.equals(x);
  }

////////////////////////////////////////////////////////////////
// Serialization
////////////////////////////////////////////////////////////////

  public final void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    // Only the wrapped value is serialized; links and hasExternals are not written and are not
    // restored.
    value.readExternal(in);
  }

  public final void writeExternal(ObjectOutput out)
    throws IOException
  {
    value.writeExternal(out);
  }
  
  public final int rrGetObjectCount()
  {
    return 1 + value.getObjectCount();
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public LinkSlot(Link link, DataSpecies value)
  {
    links = new Link[1];
    links[0] = link;
    this.value = value;
  }

  public LinkSlot(LinkSlot x)
  {
    // The copy starts with an empty links array, unlike the other constructor.
    links = new Link[0];
    this.value = x.value;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  boolean hasExternals = false;
  DataSpecies value;
  Link[]      links;

}
