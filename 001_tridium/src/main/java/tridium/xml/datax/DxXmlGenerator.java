/*
 * Serializes a DxSet as indented XML text on a PrintWriter. writeDxSet opens a dxset element and
 * then writes, in order, an attributes block that is left out when the set has no attributes, a
 * metadata block with one column entry per column, and a rows block with one line per row. The
 * indent strings are built once from the caller's level and passed down to each step. Every value
 * goes through writeDxObject, which picks a text format from the object's numeric type code.
 */
package tridium.xml.datax;

import java.io.IOException;
import java.io.PrintWriter;

import tridium.datax.DxConst;
import tridium.datax.DxObject;
import tridium.datax.DxSet;
import tridium.datax.DxSetMetaData;
import tridium.datax.DxSetRow;
import tridium.datax.DxTypeMismatchException;
import tridium.foundation.DsConst;
import tridium.foundation.ErrorCodes;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.node.NodeConst;
import tridium.foundation.util.TextUtil;
import tridium.nre.util.NreTextUtil;
import tridium.xml.node.NodeXmlGenerator;

/*
  Class: tridium.xml.datax.DxXmlGenerator

  Custom XML Serialization for Data X Sets.

*/

public class DxXmlGenerator implements ErrorCodes, DsConst, NodeConst, DxConst
{

/**
 * Public entry point; indent is a nesting level, not a count of spaces, and each deeper block adds
 * one level.
 */
public static void writeDxSet(PrintWriter pw, DxSet aSet, int indent)
  throws IOException
{
  // construct indent strings
  String    setIndent       = indentToSpaces(indent + 0);
  // With indent 1, setIndent, mdIndent and colIndent come out as 2, 4 and 6 spaces.
  String    mdIndent        = indentToSpaces(indent + 1);
  String    colIndent       = indentToSpaces(indent + 2);

  // The leading newline puts the opening tag on a fresh line whatever the writer printed before.
  pw.print("\n");
  pw.print(setIndent);
  pw.print("<dxset>\n");

  writeDxSetAttributes(pw, aSet, setIndent, mdIndent, colIndent);;

  writeDxSetMetaData(pw, aSet, setIndent, mdIndent, colIndent);;

  writeDxSetRows(pw, aSet, setIndent, mdIndent, colIndent);;

  pw.print(setIndent);
  pw.print("</dxset>\n");
}

private final static void writeDxSetAttributes(
  PrintWriter pw, DxSet aSet, String setIndent, String mdIndent, String colIndent)
  throws IOException
{
  String[]  attrNames     = aSet.getAttributeNames();
  DxObject  attr;

  // don't even write attributes tag if there aren't any
  if (attrNames.length == 0) return;

  // set attributes
  pw.print(setIndent);
  pw.print("<attributes>\n");
  for (int i = 0; i < attrNames.length; i++)
  {
    // Each attribute's type code becomes the type attribute, and its value, formatted by
    // writeDxObject, becomes the element content.
    attr = aSet.getAttribute(attrNames[i]);
    pw.print(mdIndent);
    pw.print("<attribute name=\"");
    pw.print(attrNames[i]);
    pw.print("\" type=\"");
    pw.print(attr.type);
    pw.print("\">");
    writeDxObject(pw, attr);
    pw.print("</attribute>\n");
  }
  pw.print(setIndent);
  pw.print("</attributes>\n");
}

private final static void writeDxSetMetaData(
  PrintWriter pw, DxSet aSet, String setIndent, String mdIndent, String colIndent)
  throws IOException
{
  DxSetMetaData   md = aSet.getMetaData();
  int             c, a;
  String[]        attrNames;
  DxObject        attr;

  // metadata
  pw.print(setIndent);
  pw.print("<metadata>\n");
  for (c = 0; c < md.getColumnCount(); c++)
  {
    // complete tag with attributes
    pw.print(mdIndent);
    pw.print("<column name=\"");
    pw.print(md.getColumnName(c));
    pw.print("\" type=\"");
    pw.print(md.getColumnType(c));

    attrNames = md.getColumnAttributeNames(c);
    // A column with no attributes is written as a self-closing tag; otherwise the tag stays open
    // and a closing column tag follows the nested attribute lines.
    if (attrNames.length == 0)
    {
      pw.print("\"/>\n");
    }

    else
    {
      pw.print("\">\n");

      // column attributes
      for (a = 0; a < attrNames.length; a++)
      {
        attr = md.getColumnAttribute(c, attrNames[a]);
        pw.print(colIndent);
        pw.print("<attribute name=\"");
        pw.print(attrNames[a]);
        pw.print("\" type=\"");
        pw.print(attr.type);
        pw.print("\">");
        writeDxObject(pw, attr);
        pw.print("</attribute>\n");
      }
      pw.print(mdIndent);
      pw.print("</column>\n");
    }
  }
  pw.print(setIndent);
  pw.print("</metadata>\n");
}

private final static void writeDxSetRows(
  PrintWriter pw, DxSet aSet, String setIndent, String mdIndent, String colIndent)
  throws IOException
{
  DxSetMetaData   md        = aSet.getMetaData();
  DxObject        obj;
  // The same character closes both the opening and the closing tag of each cell.
  char            cb        = '>';
  DxSetRow        row;
  int             rowCount  = aSet.getRowCount();
  int             i, c;
  String          colName;

  // rows
  pw.print(setIndent);
  // The row count from the set is written as an attribute before any row, so a reader knows how
  // many rows follow.
  pw.print("<rows count=\"");
  pw.print(rowCount);
  pw.print("\">\n");
  for (i = 0; i < rowCount; i++)
  {
    row = aSet.getRow(i);

    // row
    pw.print(mdIndent);
    // All cells of a row go on one line, each as an element named after its column.
    pw.print("<row>");
    for (c = 0; c < md.getColumnCount(); c++)
    {
      colName = md.getColumnName(c);
      obj = row.getDxObject(c);

      pw.print('<');
      pw.print(colName);
      // Only columns whose declared type code is 1 carry a per-cell type attribute, taken from the
      // cell object's own type rather than the metadata.
      if (md.getColumnType(c) == 1)
      {
        // write column type as attribute
        pw.print(" type=\"");
        pw.print(obj.type);
        pw.print('"');
      }
      pw.print(cb);
      writeDxObject(pw, obj);
      pw.print("</");
      pw.print(colName);
      pw.print(cb);
    }
    pw.print("</row>\n");
  }
  pw.print(setIndent);
  pw.print("</rows>\n");
}

private final static void writeDxObject(PrintWriter pw, DxObject obj)
  throws IOException
{
  try {
  // Each matched case prints its value and returns at once; a code with no case leaves the switch
  // and reaches the final print below.
  switch (obj.type)
  {
    case 0:
      pw.print("null");
      return;

    case 4:
      pw.print(TextUtil.formatBoolean(obj.getBoolean()));
      return;

    case 5:
      pw.print(TextUtil.formatInt(obj.getInt()));
      return;

    case 6:
      // The long is formatted in radix 10.
      pw.print(TextUtil.formatLong(obj.getLong(), 10));
      return;

    case 7:
      pw.print(TextUtil.formatFloat(obj.getFloat()));
      return;

    case 8:
      pw.print(TextUtil.formatDouble(obj.getDouble()));
      return;

    case 10:
      pw.print(TextUtil.formatDateTime(obj.getTimestamp()));
      return;

    // These codes get the fixed text unsupported instead of a value.
    case 2:
    case 3:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
      pw.print("unsupported");
      return;

    case 9:
      // String values are printed with markup characters escaped.
      pw.print(TextUtil.escapeXml(obj.getString()));
      return;

    case 11:
      pw.print(NodeXmlGenerator.formatStatusFlags(DsStatusFlags.fromDxStatusFlags(obj)));
      return;
  }
  } catch(DxTypeMismatchException ex) {
    // should never happen...
    throw new IllegalStateException(ex.toString());
  }
  // Reached only when the type code matches none of the cases above.
  pw.print("?");
}

// HELPERS
public static String indentToSpaces(int indent)
{
  // Shifting left by one doubles the level, so level 3 gives 6 spaces.
  return NreTextUtil.getSpaces(indent << 1);
}

}
