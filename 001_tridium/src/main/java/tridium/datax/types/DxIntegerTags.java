/*
 * Maps integer values to text tags through two parallel arrays plus a fallback tag that defaults
 * to "Error". writeExternal emits the pair count, each value with its tag, then the fallback, and
 * readExternal reads the same sequence back. values and tags must stay index-aligned, with tags at
 * least as long as values, or getTag, getString and writeExternal index past its end.
 */
package tridium.datax.types;

import java.io.IOException;
import java.util.ArrayList;

import tridium.datax.DxObject;
import tridium.datax.io.DxInputStream;
import tridium.datax.io.DxOutputStream;

public final class DxIntegerTags extends DxObject
{
  public final int[] getValues() { return values; }
  public final void setValues(int[] a) { values = a; }

  public final String[] getTags() { return tags; }
  public final void setTags(String[] a) { tags = a; }

  public final String getDefault() { return defaultTag; }
  public final void setDefault(String s) { defaultTag = s; }

  /**
   * Map the given integer value to its tag.
   */
  public final String getTag(int val)
  {
    // Scans in order and returns the tag at the first matching index, so a duplicated value yields
    // its earliest tag; with values {0,1} and tags {"Off","On"}, getTag(1) gives "On" and
    // getTag(7) falls back to defaultTag.
    for(int i=0; i<values.length; ++i)
      if (values[i] == val) 
        return tags[i];
    return defaultTag;
  }

  public final String getString()
  {
    // Only an initial capacity; the buffer grows as needed.
    StringBuffer s = new StringBuffer(50);
    for(int i=0; i<values.length; ++i)
    {
      if (i > 0) s.append(", ");
      // For the arrays above this builds 0="Off", 1="On" followed by default="Error"; with no
      // pairs the result begins with a space.
      s.append(values[i]).append("=\"").append(tags[i]).append('\"');
    }
    s.append(" default=\"").append(defaultTag).append('\"');
    return s.toString();
  }

  public final void writeExternal(DxOutputStream os) throws IOException
  {
    // Only the length of values is written, so tags beyond that length are not sent.
    os.writeInt(values.length);
    for(int i=0; i<values.length; ++i)
    {
      os.writeInt(values[i]);
      os.writeUTF(tags[i]);
    }
    os.writeUTF(defaultTag);
  }

  public final void readExternal(DxInputStream is) throws IOException
  {
    int len = is.readInt();
    // A negative count is rejected before any pair is read.
    if (len < 0) throw new IOException("Invalid array length: " + len);
    ArrayList valueList = new ArrayList();
    ArrayList tagList = new ArrayList();
    for(int i=0; i<len; ++i)
    {
      // Values and tags are read interleaved, matching the writer's order of each int followed by
      // its tag.
      valueList.add(new Integer(is.readInt()));
      tagList.add(is.readUTF());
    }
    int[] v = new int[valueList.size()];
    for(int i=0; i<v.length; ++i)
      v[i] = ((Integer)valueList.get(i)).intValue();
    // values and tags are replaced before defaultTag is read, so a failure reading it leaves the
    // new pairs with the old fallback.
    values = v;
    tags = (String[])tagList.toArray(new String[tagList.size()]);
    defaultTag = is.readUTF();
  }

  public DxIntegerTags()
  { 
    super(16); 
  }

  /**
   * Stores the arrays as given, not copies, so later changes by the caller show through here.
   */
  public DxIntegerTags(int[] values, String[] tags, String defaultTag)
  {
    super(16);
    this.values = values;
    this.tags = tags;
    this.defaultTag = defaultTag;
  }

  private int[] values = new int[0];
  private String[] tags = new String[0];
  private String defaultTag = "Error";
}
