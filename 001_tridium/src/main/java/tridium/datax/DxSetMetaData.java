package tridium.datax;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tridium.datax.io.DxInputStream;
import tridium.datax.io.DxOutputStream;

/**
 * DxSetMetaData contains information about the format of a DxSet.
 * This is represented as:<br>
 * <pre>
 *   &lt;ColumnCount&gt;  ::= int
 *   &lt;ColumnRecord&gt; ::= &lt;Type&gt; &lt;Name&gt; &lt;Attributes&gt;
 *                                   
 *   &lt;Type&gt;         ::= unsignedShort
 *   &lt;Name&gt;         ::= UTF
 *   &lt;Attributes&gt;   ::= { &lt;AttributeCount&gt; { &lt;AttributeRecord&gt;* } }
 *   
 *   &lt;AttributeCount&gt;  ::= int
 *   &lt;AttributeRecord&gt; ::= &lt;Name&gt; &lt;Type&gt; &lt;Value&gt; 
 *                                    
 *   &lt;Value&gt; ::= &lt;ObjectValue&gt;
 *   
 *   &lt;MetaData&gt; ::= &lt;ColumnCount&gt; { &lt;ColumnRecord&gt; * }
 * </pre>
 */
public class DxSetMetaData
  implements Externalizable
{ public final int getColumnCount() { return count; }
  /**
   * The index must be below getColumnCount(); there is no bounds check beyond the array's own.
   */
  public final int getColumnType(int index) { return types[index]; }
  /**
   * The stored type code indexes DxConst.TC_TYPES directly, so an out-of-range code read from a
   * stream fails here.
   */
  public final String getColumnTypeName(int index) { return DxConst.TC_TYPES[types[index]]; }
  public final String getColumnName(int index) { return names[index]; }

  /**
   * Return the column index that has the named column.
   * The column name comparison is case insensitive.
   * Returns -1 if the column is not found.
   */
  public final int getColumnIndex(String columnName)
  { for(int i=0; i<names.length; i++)
      if (names[i].equalsIgnoreCase(columnName))
        return i;

    // A null columnName never matches, so it also yields -1.
    return -1;
  }
  
  /**
   * Return the column index that has the named column.
   * The column name comparison is case insensitive.
   * Throw DxException if not found
   */
  public final int getRequiredColumnIndex(String columnName)
    throws DxException
  {
    int index = getColumnIndex(columnName);
    if (index != -1) return index;
    throw new DxException("Missing required column: " + columnName);
  }
  
  /**
   * Get the attribute names for a column.  If no attributes
   * are defined, then return a zero length String array. 
   */
  public String[] getColumnAttributeNames(int column)
  {
    // Attributes are allocated lazily, both as a whole array and per column, so either level may
    // be null.
    if ((attributes == null) || (attributes[column] == null))
      return new String[0];
      
    Hashtable attrs = attributes[column];
    // Names come back in Hashtable key order, which is not the order they were added.
    String[] names = new String[attrs.size()];
    Enumeration e = attrs.keys();
    for(int i=0; e.hasMoreElements(); ++i)
      names[i] = (String)e.nextElement();
      
    return names;
  }
  
  /**
   * Get a column's attribute.  The value is a DxObject.
   * If an attribute is not defined then return null. 
   */
  public DxObject getColumnAttribute(int column, String names)
  {
    if ((attributes == null) || (attributes[column] == null))
      return null;
      
    return (DxObject)attributes[column].get(names);
  }
  
  /**
   * Add a column attribute.
   */
  public void putColumnAttribute(int column, String names, DxObject value)
  {
    // The array is sized from types.length, so this only works after construction with types or
    // after readExternal.
    if (attributes == null)
      attributes = new Hashtable[types.length];
      
    if (attributes[column] == null)
      attributes[column] = new Hashtable(7);
      
    attributes[column].put(names, value);
  }

  /**
   * Two DxSetMetaData are equal if their column count, names, and
   * types are the same.  Attributes do not need to be the same.
   */
  public boolean equals(Object obj)
  { if (!(obj instanceof DxSetMetaData)) return false;
    DxSetMetaData m = (DxSetMetaData)obj;
    // Counts are compared before indexing, so the loop cannot run past the other object's arrays.
    if (m.count != count) return false;
    for(int i=0; i<count; i++)
    { if (m.types[i] != types[i]) return false;
      // Unlike getColumnIndex, names are compared case sensitively here.
      if (!m.names[i].equals(names[i])) return false;
    }
    return true;
  }

  public void writeExternal(DxOutputStream out)
    throws IOException
  {
    // This layout must mirror readExternal exactly: count, then per column a short type, UTF name
    // and attribute block.
    out.writeInt(count);
    for(int i=0; i<count; ++i)
    {
      out.writeShort(types[i]);
      out.writeUTF(names[i]);
      if ((attributes != null) && (attributes[i] != null))
        out.writeAttributes(attributes[i]);
      else
        out.writeInt(0); // zero attributes; 
    }
  }
  
  public void readExternal(DxInputStream in)
    throws IOException
  {
    // The count is checked before use, but it is not trusted for allocation until the columns are
    // actually read.
    int n = in.readInt();
    if (n < 0)
      throw new IOException("Invalid column count: " + n);

    // columns are collected as they are read, so storage grows
    // with the data actually present in the stream
    Vector typeList = new Vector();
    Vector nameList = new Vector();
    Vector attrList = new Vector();
    // When no column has attributes, attributes stays null, matching a freshly constructed
    // instance.
    boolean hasAttrs = false;
    
    for(int i=0; i<n; ++i)
    {
      // Types are unsigned shorts on the wire, so each is 0..65535.
      typeList.addElement(new Integer(in.readUnsignedShort()));
      nameList.addElement(in.readUTF());
      
      Hashtable attrs = null;
      // A count of zero or less reads no attribute records and leaves attrs null for this column.
      int attrCount = in.readInt(); // get number of attributes
      for(int j=0; j<attrCount; ++j)
      {
        String k = in.readUTF();
        DxObject v = DxObject.create(in.readUnsignedShort());
        v.readExternal(in);
        if (attrs == null)
          attrs = new Hashtable(7);
        attrs.put(k, v);
      }
      if (attrs != null)
        hasAttrs = true;
      attrList.addElement(attrs);
    }

    // Arrays are built only after every column has been read, so a failed read leaves the previous
    // state intact.
    int[] t = new int[n];
    String[] s = new String[n];
    Hashtable[] a = hasAttrs ? new Hashtable[n] : null;
    for(int i=0; i<n; ++i)
    {
      t[i] = ((Integer)typeList.elementAt(i)).intValue();
      s[i] = (String)nameList.elementAt(i);
      if (a != null)
        a[i] = (Hashtable)attrList.elementAt(i);
    }

    // All four fields are assigned together at the end to keep count, types, names and attributes
    // consistent.
    count = n;
    types = t;
    names = s;
    attributes = a;
  }
  
  //////////////////////////////////////////////////////////////////////////
  // ObjectOutput
  //////////////////////////////////////////////////////////////////////////
  
  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    // Wrapping without a header, since the enclosing serialization stream already frames the data.
    DxOutputStream dx = new DxOutputStream(out);
    writeExternal(dx);
    // The flush pushes buffered bytes into the ObjectOutput before the caller continues writing.
    dx.flush();      
  }

  public void readExternal(ObjectInput in)
    throws IOException
  {
    readExternal(new DxInputStream(in));
  }

  //////////////////////////////////////////////////////////////////////////
  // Debug
  //////////////////////////////////////////////////////////////////////////

  /**
   * Dumps MetaData to stdout
   */
  public void dump()
  {
    for(int i=0; i<count; ++i)
    {
      String colName = getColumnName(i);
      String colType = getColumnTypeName(i);
      // For example, column 2 named "temp" of type "float" begins "  2 temp [float] ".
      String line = "  " + i + " " + colName + " [" + colType + "] ";
      
      String[] attrNames = getColumnAttributeNames(i);      
      for(int j=0; j<attrNames.length; ++j)
      {
        DxObject attrVal = getColumnAttribute(i, attrNames[j]);
        line += " " + attrNames[j] + "=\"" + attrVal + "\"";
      }
      
      System.out.println(line);
    }
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Construction
  //////////////////////////////////////////////////////////////////////////
  
  public DxSetMetaData() {} 
  
  public DxSetMetaData(int[] types, String[] names)
  { if (types.length != names.length) throw new IllegalArgumentException();
    // The arrays are held, not copied, so later changes by the caller show through.
    this.types = types;
    this.names = names;
    this.count = types.length;
  }

  //////////////////////////////////////////////////////////////////////////
  // Attributes
  //////////////////////////////////////////////////////////////////////////
  
  private int[] types;
  private String[] names;
  private Hashtable[] attributes;
  private int count;
}
