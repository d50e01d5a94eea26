package tridium.datax.out;

import java.io.OutputStream;
import java.io.PrintWriter;

import tridium.datax.DxException;
import tridium.datax.DxObject;
import tridium.datax.DxSetMetaData;
import tridium.foundation.util.TextUtil;

/**
 * XmlDxOutput implements an XML format.  The DxSet is output 
 * with the elements inside one enclosing "<data></data>" tags in 
 * the following format:
 *
 * <pre>
 * <?xml version="1.0" ?>
 * <data>
 *   <row>
 *     <column1> value </column1>
 *     <column2> value </column2>
 *   </row>
 * </data>
 *
 * </pre>
 * 
 * Each consecutive row is output in the same format and column names
 * are output as element tags.  The timestamp column is output as a
 * string using the formatDateTime() function.
 *
 */
public class XmlDxOutput
  extends AbstractDxOutput
{
  public String getFileExtension()
  {
    return "xml";
  }

  /**
   * When false, the XML declaration and the enclosing data element are left out, so the output is
   * a bare sequence of row elements.
   */
  public void setIncludeSetStartEnd(boolean include)
  {
    this.includeStartEndTags = include;
  }

  public void startSet(OutputStream out)
  {
    this.out = new PrintWriter(out);
    if (includeStartEndTags)
    {
      this.out.print("<?xml version=\"1.0\" ?>\n");
      this.out.print("<data>\n");
    }
  }

  public void endSet()
  {
    if (includeStartEndTags)
      this.out.print("</data>\n");
    this.out.flush();
    this.out = null;
  }

  public void startRow()
  {
    this.out.print("<row>");
  }

  public void endRow()
  {
    this.out.print("</row>\n");
  }

  public void writeElement(int index, DxObject element, String tags)
  {
    writeElement(index, element.toString(), tags);
  }

  public void writeTimestamp(int index, DxObject element)
    throws DxException
  {
    String val = TextUtil.formatDateTime(element.getTimestamp());
    writeElement(index, val, null);
  }

  private final void writeElement(int index, String val, String tags)
  {
    DxSetMetaData md = set.getMetaData();
    // The column name is used directly as the element name, so it must be a valid XML name.
    String tagName = md.getColumnName(index);
    if (tags == null)
      this.out.print("<" + tagName + ">");
    else 
      this.out.print("<" + tagName + " tag=\"" + escapeAttribute(tags) + "\">");
    if (val != null)
    {
      // xml escape the string
      for(int i=0; i<val.length(); ++i)
      {
        int c = val.charAt(i);
        // Control characters and characters above 0x80 are written as decimal character
        // references; for example, a tab becomes "&#9;".
        if (c < ' ' || c > 0x80)
        {
          this.out.print("&#" + c + ";");
          continue;
        }
        if (c == '<') { this.out.print("&lt;"); continue; }
        if (c == '>') { this.out.print("&gt;"); continue; }
        if (c == '&') { this.out.print("&amp;"); continue; }
        this.out.print((char)c);
      }
    }
    else
    {
      // A null value is written as the literal text "null".
      this.out.print("null");
    }
    this.out.print("</" + tagName + ">");
  }

  /**
   * Escape markup and quote characters for use in an attribute value.
   */
  private static String escapeAttribute(String s)
  {
    // Quotes are escaped as well, because the tag text appears inside a double-quoted attribute.
    StringBuffer buf = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '<') buf.append("&lt;");
      else if (c == '>') buf.append("&gt;");
      else if (c == '&') buf.append("&amp;");
      else if (c == '"') buf.append("&quot;");
      else buf.append(c);
    }
    return buf.toString();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private PrintWriter out;
  private boolean includeStartEndTags = true;
}
