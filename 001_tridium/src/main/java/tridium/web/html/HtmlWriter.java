/*
 * Extends PrintWriter with helpers that print HTML tags for page outlines, headings, lists, links,
 * tables and applets; nearly all of them return this so calls chain, and begin/end pairs must be
 * called in matching order because no nesting is tracked. Applet output is the stateful part: when
 * the static fixActiveX setting is on and the caller has set isIE, beginApplet opens a script
 * block instead of an applet tag and sets useScriptForParams so writeParam emits JavaScript
 * assignments. endApplet then closes the script and clears the flag, so applet calls run as
 * beginApplet, any writeParam calls, then endApplet.
 */
package tridium.web.html;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

import tridium.nre.Nre;

//////////////////////////////////////////////////////////////////////////
// Html Writer
//////////////////////////////////////////////////////////////////////////

/**
 * HtmlWriter is used to generate the HTML to be sent to the web client.
 * HtmlWriter extends PrintWriter to provide additional convenience methods
 * for generating HTML (without having to remember all the exact conventions).
 *
 */
public class HtmlWriter extends PrintWriter
{

public HtmlWriter dump(String data)
{ 
  this.print(data); return this; 
}
/**
 * Appends a plain '\n' rather than the platform line separator that println would use.
 */
public HtmlWriter dumpln(String data)
{
  this.print(data + '\n'); return this;
}

////////////////////////////////////////////////////////////////
// Banner and footer
////////////////////////////////////////////////////////////////

/**
 * Write header tags, "<HTML>" and "<HEAD>".
 * @param title HTML header title.
 */
public HtmlWriter writeHeader(String title) 
{ 
  // Opens HTML and HEAD and closes HEAD again, so the caller continues straight into the body; the
  // title is inserted verbatim.
  print("<HTML>\n");
  print("<HEAD>\n");
  print("<TITLE>" + title + "</TITLE>\n"); 
  print("</HEAD>\n"); 
  return this;
}

/**
 * Write the ending tags, </HTML>.  This method calls the flush() 
 * method on the PrintWriter.
 */
public HtmlWriter writeFooter() 
{ 
  print("</HTML>\n"); 
  flush();
  return this;
}

/**
 * Each attribute ends with a trailing space so consecutive calls can sit between beginBodyTag and
 * endBodyTag, e.g. writeAttribute("bgcolor", "white") prints bgcolor="white" followed by a space.
 */
public HtmlWriter writeAttribute(String name, String val) 
{
  print(name); print("=\""); print(val); print("\" ");
  return this;
}

public HtmlWriter writeAttribute(String name, int val) 
{
  print(name); print("=\""); print(val); print("\" ");
  return this;
}

////////////////////////////////////////////////////////////////
// HTML outlines
////////////////////////////////////////////////////////////////

public HtmlWriter beginHtml() { print("<HTML>\n"); return this; }
public HtmlWriter endHtml() { print("</HTML>"); return this; }

public HtmlWriter emptyBodyTag() { print("<BODY>\n"); return this; }
/**
 * beginBodyTag leaves the BODY tag open for writeAttribute calls; endBodyTag supplies the closing
 * '>' and newline.
 */
public HtmlWriter beginBodyTag() { print("<BODY "); return this; }
public HtmlWriter endBodyTag() { print(">\n"); return this; }
public HtmlWriter endBody(){print("</BODY>\n"); return this; }

public HtmlWriter beginHeading(int heading)
{
  // The level is concatenated without a range check, so level 2 gives <H2> and the caller must
  // keep it within HTML's 1 to 6.
  print("<H" + heading + ">");
  return this;
}

public HtmlWriter endHeading(int heading)
{
  print("</H" + heading + ">\n");
  return this;
}

public HtmlWriter writeHeading(int heading, String text)
{
	beginHeading(heading);
	print(text);
	return endHeading(heading);
}

public HtmlWriter lineBreak()
{
  print("<BR>");
  return this;
}

public HtmlWriter separator()
{
  print("\n<HR>\n");
  return this;
} 

public HtmlWriter beginCenter()
{
  print("<CENTER>\n");
  return this;
}
public HtmlWriter endCenter()
{
  print("</CENTER>\n");
  return this;
}

public HtmlWriter beginPre()
{
  print("<PRE>\n");
  return this;
}

public HtmlWriter endPre()
{
  print("</PRE>\n");
  return this;
}

/**
 * The same ordered flag must be passed to endList so the closing tag matches OL or UL.
 */
public HtmlWriter beginList(boolean ordered)
{
  if(ordered) print("<OL>\n");
  else        print("<UL>\n");
  return this;
}

public HtmlWriter endList(boolean ordered)
{
  if(ordered) print("</OL>\n");
  else        print("</UL>\n");
  return this;
}

public HtmlWriter beginListItem()
{
  print("<LI>");
  return this;
}

public HtmlWriter endListItem()
{
  print("</LI>");
  return this;
}

public HtmlWriter listItem(String text)
{
  print("<LI>" + text + "</LI>");
  return this;
}

////////////////////////////////////////////////////////////////
// Hyperlinks
////////////////////////////////////////////////////////////////

public String formatTextLink(String text, String href)
{
	// Returns the anchor as a string instead of printing it, so it can be embedded in other text
	// such as a table cell; textLink prints it directly.
	return "<A HREF=\"" + href + "\">" + text + "</A>";
}

public HtmlWriter textLink(String text, String href)
{
  print(formatTextLink(text, href));
  return this;
}

////////////////////////////////////////////////////////////////
// Applets
////////////////////////////////////////////////////////////////

/**
 * Convenience method to insert an applet, given parameters in the
 * same order as the applet tag's attributes.
 * 
 * @param width is the width of the applet's window.
 * @param height is the height of the applet's window.
 * @param archive is a JAR file with extra parts of your applet to download.
 */
public HtmlWriter beginApplet(String name, String code, String base, 
									int	width, int height, String archive)
{
	// Converts the sizes to strings, e.g. 400 becomes "400", and delegates to the String overload.
	return beginApplet(name, code, base, "" + width, "" + height, archive);
}

/**
 * Convenience method to insert an applet, given parameters in the
 * same order as the applet tag's attributes.
 */
public HtmlWriter beginApplet(	String name, String code, String base,
					   			String	width, String height, String archive)
{
	// With the ActiveX setting on and isIE set, this emits a div and an unclosed script declaring
	// the applet attributes as JavaScript variables plus an empty params object; otherwise it
	// emits a plain applet start tag.
	if (fixActiveX && isIE)
	{
	  // Set before the lang writeParam below so that parameter, and any later writeParam call, is
	  // written as a params property assignment inside the open script.
	  useScriptForParams = true;
      StringBuffer buf = new StringBuffer(200);

	  buf.append("<div id=\"applet\">\n");
      buf.append("  <script type=\"text/javascript\">\n");
	  buf.append("    var name = \"").append(name).append("\";\n");
	  buf.append("    var code = \"").append(code).append("\";\n");
	  buf.append("    var codebase = \"").append(base).append("\";\n");
	  buf.append("    var width  = \"").append(width).append("\";\n");
	  buf.append("    var height = \"").append(height).append("\";\n");
	  // A null archive becomes the JavaScript null literal instead of a quoted string.
	  buf.append("    var archive = ");
	  if (archive != null)
	    buf.append("\"").append(archive).append("\";\n");
	  else 
	    buf.append("null;\n");
      buf.append("    var params = new Object();\n");
	  
	  print(buf.toString());
	  // The lang given at construction is passed automatically as the first parameter in both
	  // branches; constructors without lang leave it null, so no lang parameter is written.
	  if(lang != null) writeParam("lang", lang);
	   
	}
	else
	{
      StringBuffer buf = new StringBuffer(200);
	  buf.append("<applet\n");
	  buf.append("  name=\"").append(name).append("\"\n");
	  buf.append("  code=\"").append(code).append("\"\n");
	  buf.append("  codebase=\"").append(base).append("\"\n");
	  buf.append("  width=\"").append(width).append("\"");
	  buf.append("  height=\"").append(height).append("\"");
	  // The archive attribute is left out entirely when archive is null.
	  if (archive != null)
	    buf.append("\n  archive=\"").append(archive).append("\"");
	  buf.append(">\n");
	  print(buf.toString());
	  if(lang != null) writeParam("lang", lang);
	}
	return this;
}

public HtmlWriter endApplet()
{
	// Must match the branch beginApplet took; isIE is a public field, so changing it between the
	// two calls would close the wrong markup.
	if (fixActiveX && isIE)
	{
	  useScriptForParams = false;
	  print("  </script>\n");
	  // This script element comes after the one that defined the variables and params, so those
	  // values are already set when it runs.
	  print("  <script type=\"text/javascript\" src=\"/_special_\"></script>\n");
	  print("</div>\n");
	}
	else
	  print("</applet>\n");
	return this;
}

public HtmlWriter writeParam(String name, int value)
{ 
  writeParam(name, Integer.toString(value)); 
  return this; 
}

public HtmlWriter writeParam(String name, String value)
{ 
	// Inside the script form the value becomes a JavaScript property, e.g. writeParam("lang",
	// "en") prints params.lang = "en"; otherwise it prints a param element.
	if (fixActiveX && isIE && useScriptForParams)
	  print("    params." + name + " = \"" + value + "\";\n");
	else
	  print("  <param name=\"" + name + "\" value=\"" + value + "\">\n");
	return this;
}

////////////////////////////////////////////////////////////////
// Tables
////////////////////////////////////////////////////////////////

/**
 * Generate HTML to display an empty table.
 */
public HtmlWriter beginTable(boolean border, String caption, 
							String align, String valign)
{
	return beginTable( border, caption, align, valign, -1);
}

/**
 * Generate HTML to display an empty table.
 */
public HtmlWriter beginTable(boolean border, String caption, 
							String align, String valign, int width)
{ 
	print("<table");
	
	if (border) print(" border");
	
	// A width of -1, which the shorter overload passes, leaves the attribute out; any other value,
	// including 0, is printed.
	if (width != -1) print(" width=" + width);
	
	print(">\n");
	
	// align and valign apply only to the caption and are written only when the caption is non-null
	// and non-empty; otherwise they are ignored.
	if (caption != null && caption.length() > 0)
	{
		print("<caption");
		if (align != null) print(" align=" + align);
		if (valign != null) print(" valign=" + valign);
		print(">");
		print(caption);
		print("</caption>");
	}
	// The table is left open; rows follow and endTable closes it.
	return this;
} 

public HtmlWriter endTable()
{
  print("</table>\n");
  return this;
}

public HtmlWriter beginTableRow(String align)
{
  print("  <tr");
  if(align != null) print(" align=" + align);
  print(">\n");
  return this;
}

public HtmlWriter endTableRow()
{
  print("  </tr>\n");
  return this;
}

public HtmlWriter tableData(int rowSpan, int colSpan, String data) 
{
	beginTableData(rowSpan, colSpan);
	print(data);
	endTableData();
	return this;
}

public HtmlWriter tableData(int rowSpan, int colSpan, String options, String data) 
{
	print("    <td");
	// A span of 1 is omitted; options is raw attribute text inserted after a single space, e.g.
	// "bgcolor=red" gives <td bgcolor=red>.
	if (rowSpan != 1) print(" rowSpan=" + rowSpan);
	if (colSpan != 1) print(" colSpan=" + colSpan);
	if (options != null) { print(' '); print(options); }
	print(">");
	print(data);
	endTableData();
	return this;
}

public HtmlWriter beginTableData(int rowSpan, int colSpan) 
{
  print("    <td");
  if(rowSpan != 1) print(" rowSpan=" + rowSpan);
  if(colSpan != 1) print(" colSpan=" + colSpan);
  print(">");
  return this;
}

public HtmlWriter endTableData() 
{
  print("</td>\n");
  return this;
}

public HtmlWriter tableHeader(int rowSpan, int colSpan, String str) 
{
	print("    <th");
	if (rowSpan != 1) print(" rowSpan=" + rowSpan);
	if (colSpan != 1) print(" colSpan=" + colSpan);
	print(">");
	print(str);
	// println ends the header cell with the platform line separator, unlike the '\n' used by the
	// td helpers.
	println("</th>");
	return this;
}

public HtmlWriter tableHeader(int rowSpan, int colSpan, String options, String str) 
{
	print("    <th");
	if (rowSpan != 1) print(" rowSpan=" + rowSpan);
	if (colSpan != 1) print(" colSpan=" + colSpan);
	if (options != null) { print(' '); print(options); }
	print(">");
	print(str);
	println("</th>");
	return this;
}



public HtmlWriter(OutputStream out)
{
  super(out);
}
public HtmlWriter(OutputStream out, String lang)
{
  super(out);
  this.lang = lang;
}
public HtmlWriter(OutputStream out, String lang, boolean pda)
{
  super(out);
  this.lang = lang;
  this.pda = pda;
}
/**
 * The boolean here is PrintWriter's autoflush flag, not pda.
 */
public HtmlWriter(OutputStream out, boolean b)
{
  super(out, b);
}
public HtmlWriter(Writer w)
{
  super(w);
}
public HtmlWriter(Writer w, String lang)
{
  super(w);
  this.lang = lang;
}
public HtmlWriter(Writer w, String lang, boolean pda)
{
  super(w);
  this.lang = lang;
  this.pda = pda;
}
public HtmlWriter(Writer w, boolean b)
{
  super(w, b);
}

/**
 * Read once at class load and shared by every HtmlWriter; together with isIE it selects the script
 * form of applet output.
 */
private static boolean fixActiveX = Nre.getPropertyBoolean("ie.activex.activation", true);

public String lang;
public boolean pda;
/**
 * Starts false; the caller sets it before beginApplet to select the script form.
 */
public boolean isIE = false;
/**
 * True only between beginApplet and endApplet in the script form; writeParam checks it to choose
 * its output format.
 */
private boolean useScriptForParams = false;

}
