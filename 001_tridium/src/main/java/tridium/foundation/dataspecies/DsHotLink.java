/*
 * Holds a hot link made of a display name, a DsUrl target and a useButton flag, and lets the
 * DataSpecies framework copy, compare, print and stream it. The constructors and readExternal
 * create a DsUrl when none is supplied, so the target is normally non-null. Serialization writes
 * and reads three items in a fixed order: name, then target, then the flag. The static info block
 * registers those same three properties for reflection.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.util.IOUtil;

public
class DsHotLink
  extends DataSpecies
{
  public String getName()
  {
    return name;
  }

  public void setName(String newName)
  {
    this.name = newName;
  }

  public DsUrl getTarget()
  {
    return target;
  }

  public void setTarget(DsUrl newTarget)
  {
    this.target = newTarget;
  }

  public boolean isUseButton()
  {
    return useButton;
  }

  public void setUseButton(boolean useButton)
  {
    this.useButton = useButton;
  }

  public int getTypeCode()
  {
    return 47;
  }

  public Object clone()
  {
    // The name is copied into a new String and the target is cloned, so the clone shares no
    // mutable DsUrl with this instance.
    DsHotLink obj = new DsHotLink((name == null) ? null : new String(name), (DsUrl)target.clone());
    obj.useButton = useButton;
    return obj;
  }

  public void copyFrom(Object fromObj)
  {
    DsHotLink from = (DsHotLink)fromObj;
    name = (from.name == null) ? null : new String(from.name);
    // The target is updated in place instead of replaced, so this instance keeps its own DsUrl
    // object.
    target.copyFrom(from.target);
    useButton = from.useButton;
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof DsHotLink))
    {
      return false;
    }
    DsHotLink hl = (DsHotLink)obj;
    return (DsString.equals(name, hl.name, false) && target.equals(hl.target) && useButton == hl.useButton);
  }

  public String toString(FacetValues facets)
  {
    StringBuffer buf = new StringBuffer(40);
    // A null name is appended by StringBuffer as the text "null", giving for example "null
    // (target)".
    buf.append(name);
    buf.append(' ').append('(');
    if (target == null)
    {
      buf.append("null");
    }
    else
    {
      buf.append(target.toString(facets));
    }
    buf.append(')');
    return buf.toString();
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    name = IOUtil.readString(in);
    // Creating an empty DsUrl first lets a freshly built or emptied link read its target without a
    // null check by the caller.
    if (target == null) target = new DsUrl();
    target.readExternal(in);
    useButton = in.readBoolean();
  }

  public void writeExternal(ObjectOutput out) throws IOException
  {
    IOUtil.writeString(out, name);
    // Writing also fills in a missing target, so a null target is streamed as an empty DsUrl and
    // readExternal always finds target data to read.
    if (target == null) target = new DsUrl();
    target.writeExternal(out);
    out.writeBoolean(useButton);
  }

  public DataSpeciesInfo getInfo()
  {
    return info;
  }

  /**
   * Turns a missing class into a NoClassDefFoundError, an unchecked error, so it can be called
   * while initializing a static field.
   */
  static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private static Class hotLinkClass; 
  /**
   * hotLinkClass is still null when this field is first initialized, so the class is loaded by
   * name once and cached.
   */
  protected static final DataSpeciesInfo info = new DataSpeciesInfo(hotLinkClass != null ? hotLinkClass : (hotLinkClass = loadClass("tridium.foundation.dataspecies.DsHotLink")));

 static
 {
   info.setProgramAccessible(false);
   info.add("name",      9, 0);
   info.add("target",    64, 0);
   info.add("useButton", 1, 0);
 }

  public DsHotLink()
  {
    target = new DsUrl();
  }

  public DsHotLink(String name, DsUrl target)
  {
    this.name = name;
    this.target = target;
    if (this.target == null) this.target = new DsUrl();
  }

// attributes
  private String name;
  private DsUrl target;
  private boolean useButton = false;
}
