package tridium.datax.out;

import java.io.OutputStream;
import java.io.OutputStreamWriter;

import tridium.datax.DxException;
import tridium.datax.DxObject;
import tridium.datax.DxSetMetaData;
import tridium.foundation.FacetValues;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.web.html.HtmlWriter;

/**
 * HtmlDxOutput outputs an HTML formatted sheet of data.
 */
public class HtmlDxOutput
  extends AbstractDxOutput
{
  /////////////////////////////////////////////////////////////////
  // Constructor
  /////////////////////////////////////////////////////////////////
  
  public HtmlDxOutput() {}

  /////////////////////////////////////////////////////////////////
  // Properties
  /////////////////////////////////////////////////////////////////

  /**
   * Get the recommended file extension to use to save the content 
   * directly written directly MimeType of this DxOutput.
   */
  public String getFileExtension()
  {
    return "html";
  }

  /**
   * Set the title for the HTML page.
   */
  public void setTitle(String value)
  {
    this.title = value;
  }

  /**
   * Start the DxSet.  The data set is written out by this method and the 
   * following methods.  Do not override call this method.
   */
  public void startSet(OutputStream out)
  {
    // try to setup utf8 writer
    try
    {
      // UTF-8 is used when available; if the writer cannot be created, it falls back to
      // HtmlWriter's own stream handling.
      this.out =new HtmlWriter(new OutputStreamWriter(out, "UTF8"));
    }
    catch(Exception e) 
    { 
      e.printStackTrace(); 
      this.out = new HtmlWriter(out); 
    }
    
    // Writes the page header, body start, heading and table start before any row is emitted.
    this.out.writeHeader(title);
    this.out.emptyBodyTag();

    this.out.writeHeading(2, title);
    this.out.beginTable(true, null, null, null, 200);
    // A "more" attribute on the set means only the rows shown were returned, so a warning row is
    // shown above the header.
    if (set.getAttribute("more") != null)
    {
      this.out.print("<tr><td colspan=\"100\">");
      this.out.print("*** WARNING: More records available, only displaying first "
                    + set.getRowCount() + " records");
      this.out.print("</td></tr>");
    }
    this.out.beginTableRow(null);

    DxSetMetaData md = set.getMetaData();
    // The header row holds one bold cell per metadata column, with names escaped for HTML.
    for (int i =0; i< md.getColumnCount(); i++)
    {
       String name = md.getColumnName(i);
       this.out.print("<td nowrap=\"true\">"); 
       this.out.print("<b>");
       this.out.print(escape(name));
       this.out.print("</b>");
       this.out.print("</td>\n");
    }

    this.out.endTableRow();
    this.out.print("\n");
  }

  /**
   * End the DxSet.  The data set is written out by this method and the
   * following methods.  Do not override call this method.
   */
  public void endSet()
  {
    // Closes the table, body and document in nesting order, then flushes without closing the
    // stream.
    this.out.endTable();
    this.out.endBody();
    this.out.endHtml();
    this.out.flush();
    this.out = null;
  }

  /**
   * Start the next row.  The data set is written out by this method and the 
   * following methods.  Do not override call this method.
   */
  public void startRow()
  {
    this.out.beginTableRow(null);
  }

  /**
   * End the next row.  The data set is written out by this method and the 
   * following methods.  Do not override call this method.
   */
  public void endRow()
  {
    this.out.endTableRow();
    this.out.print("\n");
  }

  /**
   * Write a timestamp element as a formatted date/time table cell.
   */
  public void writeTimestamp(int index, DxObject element)
    throws DxException
  {
    // The facets are created once and then shared by all instances through a static field.
    if (timestampFacets == null) timestampFacets = new FacetValues(4);
    DsDateTime ts = new DsDateTime(element.getTimestamp());
    this.out.print("<td nowrap=\"true\">" + ts.toString(timestampFacets) + "</td>\n");
  }

  public void writeElement(int index, DxObject element, String tags)
  {
    // When tag text exists it replaces the raw value in the cell instead of being added as an
    // extra cell.
    String val = (tags == null) ? element.toString() : tags;
    this.out.print("<td nowrap=\"true\">" + escape(val) + "</td>\n");
  }

  /**
   * Escape HTML markup characters in cell text.
   */
  private static String escape(String s)
  {
    // A null input returns null, which is then printed as the text "null".
    if (s == null) return null;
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

  /////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////
  
  private String title = "Data";
  private HtmlWriter out;
  private static FacetValues timestampFacets;
}
