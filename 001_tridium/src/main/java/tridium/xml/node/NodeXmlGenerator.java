package tridium.xml.node;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Vector;

import tridium.foundation.Alert;
import tridium.foundation.DataSpecies;
import tridium.foundation.DsConst;
import tridium.foundation.DsElement;
import tridium.foundation.DsTable;
import tridium.foundation.ErrorCodes;
import tridium.foundation.Handle;
import tridium.foundation.Session;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsByte;
import tridium.foundation.dataspecies.DsByteArray;
import tridium.foundation.dataspecies.DsDate;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.dataspecies.DsDimension;
import tridium.foundation.dataspecies.DsDxSet;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsEnumArray;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsIntegerArray;
import tridium.foundation.dataspecies.DsLong;
import tridium.foundation.dataspecies.DsPoint;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.dataspecies.DsStringArray;
import tridium.foundation.dataspecies.DsTime;
import tridium.foundation.dataspecies.DsTimestamp;
import tridium.foundation.node.ImportExportHandler;
import tridium.foundation.node.Link;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeConst;
import tridium.foundation.node.NodeProperty;
import tridium.foundation.node.NodeSet;
import tridium.foundation.util.TextUtil;
import tridium.log.dataspecies.DsBooleanLogRecord;
import tridium.log.dataspecies.DsFloatLogRecord;
import tridium.log.dataspecies.DsIntegerLogRecord;
import tridium.log.dataspecies.DsLogRecord;
import tridium.log.dataspecies.DsStringLogRecord;
import tridium.nre.Nre;
import tridium.nre.util.NreTextUtil;
import tridium.util.Encrypt;
import tridium.xml.datax.DxXmlGenerator;

/**
 * NodeXmlGenerator is used to write the contents of the
 * Nodes into xml.
 */
public class NodeXmlGenerator implements ErrorCodes, DsConst, NodeConst
{
////////////////////////////////////////////////////////////////
// Static Classes
////////////////////////////////////////////////////////////////

  static class LinkEntry
  {
    public LinkEntry(int handle, Link link) { this.handle = handle; this.link = link; }
    public int handle;
    public Link link;
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public NodeXmlGenerator(Node root) { constructor(new Node[] { root }); }
  public NodeXmlGenerator(Node[] roots) { constructor(roots); }
  public NodeXmlGenerator(NodeSet set) { constructor(set.getRootNodes()); }

  /**
   * Every root must share one session: the session is taken from the first root only, and link
   * endpoints are later looked up through it. An empty array fails here with an index error.
   */
  private final void constructor(Node[] roots)
  {
    this.roots = roots;
    session = Sys.sm().session(roots[0].getSessionId());
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public void setTrace(PrintWriter out) { this.trace = out; }

////////////////////////////////////////////////////////////////
// Write
////////////////////////////////////////////////////////////////

  /** The main write method. */
  public void write(Writer out) throws IOException
  {
    // The wrapper is flushed by the other overload, so nothing stays buffered when this returns.
    write(new PrintWriter(out));
  }

  /** The main write method. All writes eventually end up here. */
  public void write(PrintWriter out) throws IOException
  {
      // print out the header
      writeHeader(out);

      int indent = 0;

      // walk the tree
      out.print("\n");
      out.print("<!-- nodes -->\n");
      for(int i=0; i<roots.length; i++)
      {
          writeNode(out, roots[i], indent, true, true);
      }

      // write out the links
      out.print("\n");
      out.print("<!-- links -->\n");
      // Links are written after the whole node tree because writeNode collects them into the links
      // vector as it walks. Calling writeLinks first would emit nothing.
      writeLinks(out, indent);

      // footer
      out.print("</module>\n");

      // flush output to writer
      out.flush();
  }

////////////////////////////////////////////////////////////////
// Write Nodes
////////////////////////////////////////////////////////////////

  /** Write the xml declaration and the opening module tag. */
  public void writeHeader(PrintWriter out) throws IOException
  {
      // get the java data
      String vendor       = "Tridium";
      String product      = "Niagara";
      String release      = "" + Nre.getCoreRelease();
      String hostName     = Nre.platform().getLocalHost().getHostName();
      String osVersion    = System.getProperty("os.version");
      String javaVendor   = System.getProperty("java.vendor");
      String javaVersion  = System.getProperty("java.version");
      String osName       = System.getProperty("os.name");
      String osArch       = System.getProperty("os.arch");
      String timestamp    = TextUtil.formatTimeStamp();

      out.print("<?xml version=\"1.0\" ?>\n");
      out.print("\n");
      out.print("<!-- Tridium XML library module -->\n");
      out.print("\n");

      // header
      out.print("<module\n");
      out.print("   vendor=\"" + vendor + "\"\n");
      out.print("   product=\"" + product + "\"\n");
      out.print("   release=\"" + release + "\"\n");
      out.print("   host=\"" + hostName + "\"\n");

      // java data
      out.print("   javaVendor=\"" + javaVendor + "\"\n");
      out.print("   javaVersion=\"" + javaVersion + "\"\n");
      out.print("   osName=\"" + osName + "\"\n");
      out.print("   osArch=\"" + osArch + "\"\n");
      out.print("   timestamp=\"" + timestamp + "\"\n");

      // close the module header
      out.print(">\n");
  }

  /** Write a node, its properties and either its children or their names. */
  public void writeNode(PrintWriter out, Node node, int indent, boolean modified, boolean recusive)
      throws IOException
  {
    // trace
    if (trace != null) { trace.print("Exporting \"" + node.getSwidString() + "\"\n"); trace.flush(); }

    // get the string indentation
    String tab = indentToSpaces(indent);

    // open the node
    out.print(tab + "<!-- " + node.getSwidString() + " -->\n");

    out.print(tab + "<node" +
      " name=\"" + node.getName() + "\"" +
      " class=\"" + node.getClass().getName() + "\"" +
      " module=\"" + node.module().getName() + "\"" +
      " release=\"" + node.getRelease() + "\"" +
      ">\n");

    // dynamic schema
    if (node.isDynamicSchema())
    {
      NodeProperty[] dynamic = node.getExportSchema();
      if (dynamic == null || dynamic.length <= 0) { }
      else writeSchema(out, dynamic, indent + 1);
    }

    // map the properties
    NodeProperty[] properties = node.properties();

    // print out the properties
    out.print(tab + "  <properties>\n");
    for(int i=0; i<properties.length; i++)
    {
      NodeProperty property = properties[i];

      // get flags and values
      DataSpecies def = property.getDefaultValue();
      DataSpecies value = node.get(property.getIndex());

      // when only modified values are wanted, write persistent properties that differ from their default
      if ((property.isPersistent() && !value.equals(def)) || !modified)
        writeProperty(out, node, property, indent + 2);
    }
    out.print(tab + "  </properties>\n");

    // get links to write
    Link[] links = node.getLinks();
    // Every link of every visited node is offered here. addLink keeps a link only from its end
    // with the larger-or-equal handle, so a link between two exported nodes is listed once.
    for(int i=0; i<links.length; i++) addLink(node.getHandle(), links[i]);

    // get list of children nodes
    Node[] children = node.getChildrenNodes();

    // process children
    if (recusive)
    {
      for(int i=0; i<children.length; i++)
      {
        Node kid = children[i];

        // put space between nodes
        out.print("\n");

        // write the child node
        writeNode(out, kid, indent, modified, true);
      }
    }

      // just write the children names
      else if (children.length > 0)
        {
          out.print(tab + "<children>\n");
          for(int i=0; i<children.length; i++)
          {
            Node kid = children[i];
            out.print(tab + "  <child>" + kid.getName() + "</child>\n");
          }
          out.print(tab + "</children>\n");
        }

    // close node
    if (recusive)
      out.print(tab + "</node>" + "  <!-- " + node.getName() + " -->\n");
    else
      out.print(tab + "</node>\n");
  }

  /**
   * Write one property of a node, using its import/export handler if it has one.
   */
  public void writeProperty(PrintWriter out, Node node, NodeProperty property, int indent)
      throws IOException
  {
    try
    {
      // get the handler (if there is one)
      ImportExportHandler handler = property.getImportExportHandler();

      // if no handler get the standard value
      DataSpecies value;
      if (handler == null) value = node.get(property.getIndex());

      // otherwise see if the handler wants to export this property
      else value = handler.getForExport(node, property.getIndex());

      // if the property is not exported continue
      if (value == null) return;

      // tab the necessary amount
      String tab = indentToSpaces(indent);

      // write the property tag begin
      out.print(tab + '<' +  property.getName() + '>');

      // write the value
      if (writeDataSpecies(out, value, indent+1))
        out.print(tab + "</" +  property.getName() + ">\n");

      // write property tag end
      else out.print("</" +  property.getName() + ">\n");
    }
    catch(Exception e)
    {
      String msg = "Could not write: " + node.getType() + '.' + property.getName() + '[' + property.getTypeName() + ']';
      Sys.alert(new Alert(4, node, msg, e));
      return;
    }
  }

////////////////////////////////////////////////////////////////
// Write DataSpecies
////////////////////////////////////////////////////////////////

  /**
   * Write a data species value; returns true if the closing tag
   * belongs on its own indented line.
   */
  public static boolean writeDataSpecies(PrintWriter out, DataSpecies species, int indent)
      throws IOException
  {
    // The numeric type codes below select the text form. Any code not listed falls through to
    // writeElements, which breaks the species into its data elements.
    int type = species.getTypeCode();
    switch(type)
    {
      case 1: // boolean
        out.print(TextUtil.formatBoolean(((DsBoolean)species).value));
        break;

      case 3: // byte
        out.print(TextUtil.formatByte(((DsByte)species).value, 10));
        break;

      case 5: // int
        out.print(TextUtil.formatInt(((DsInteger)species).value));
        break;

      case 6: // long
        out.print(TextUtil.formatLong(((DsLong)species).value, 10));
        break;

      case 7: // float
        out.print(TextUtil.formatFloat(((DsFloat)species).value));
        break;

      case 9: // string
        out.print(TextUtil.formatStringForXml(((DsString)species).value));
        break;

      case 12: // byte array
        out.print(TextUtil.formatByteArray(((DsByteArray)species).value));
        break;

      case 14: // int array
        out.print(TextUtil.formatIntArray(((DsIntegerArray)species).value));
        break;

      case 18: // string array
        out.print(TextUtil.formatStringArrayForXml(((DsStringArray)species).value));
        break;

      case 19: // enum
        out.print(TextUtil.formatEnum(((DsEnum)species).getEnum()));
        break;

      case 20: // enum array
        out.print(TextUtil.formatEnumArray(((DsEnumArray)species).getEnumArray()));
        break;

      case 30: // date
        out.print(TextUtil.formatDate((DsDate)species));
        break;

      case 32: // date time
        out.print(TextUtil.formatDateTime((DsDateTime)species));
        break;

      case 34: // dimension
      {
        StringBuffer sbuff = new StringBuffer();
        DsDimension dim = (DsDimension)species;
        // Dimension and point values become nested child tags on one line, for example
        // <width>10</width><height>5</height>. The method still returns false.
        sbuff.append("<width>").append(dim.getWidth()).append("</width>");
        sbuff.append("<height>").append(dim.getHeight()).append("</height>");
        out.print(sbuff.toString());
        break;
      }

      case 56: // point
      {
        StringBuffer sbuff = new StringBuffer(16);
        DsPoint pt = (DsPoint)species;
        sbuff.append("<x>").append(pt.getX()).append("</x>");
        sbuff.append("<y>").append(pt.getY()).append("</y>");
        out.print(sbuff.toString());
        break;
      }

      case 59: out.print(formatStatusFlags((DsStatusFlags)species)); break;

      case 60: out.print(TextUtil.formatTime((DsTime)species)); break;

      case 62: out.print(TextUtil.formatDateTime(((DsTimestamp)species).getMillis())); break;

      case 84: out.print(formatBooleanLogRecord((DsBooleanLogRecord)species)); break;

      case 86: out.print(formatFloatLogRecord((DsFloatLogRecord)species)); break;

      case 87: out.print(formatIntegerLogRecord((DsIntegerLogRecord)species)); break;

      case 90: out.print(formatStringLogRecord((DsStringLogRecord)species)); break;

      case 110: // dx set
        DxXmlGenerator.writeDxSet(out, ((DsDxSet)species).set, indent);
        // A dx set writes multiple lines of its own, so the caller must indent the closing tag.
        return true;

      default:
      {
        writeElements(out, species, indent);
        return true;
      }
    }

    // Reaching here means the value was printed inline with no trailing newline.
    return false;
  }

  /**
   * Write the data elements of a species; returns true if they were
   * written on separate lines.
   */
  public static boolean writeElements(PrintWriter out, DataSpecies species, int indent)
      throws IOException
  {
    // easy case for primitives - just print the value
    if (DsTable.codeToSpec(species.getTypeCode()).isPrimitive())
    {
      // A primitive species is printed inline like any other scalar, so the closing tag stays on
      // the same line.
      writeDataSpecies(out, species, indent);
      return false;
    }

    // put them on seperate lines
    out.print("\n");

    // loop through all the elements
    DsElement[] es = species.elements();
    for(int i=0; i<es.length; i++)
    {
      // get the element
      DsElement e = es[i];

      // only care about data elements
      if (e.isData() == false) continue;

      // do the element
      writeElement(out, species, e, indent);
    }

    // Each element was ended with its own newline, so the caller must put its closing tag on a
    // fresh indented line.
    return true;
  }

  /**
   * Write one element of a species as a tag.
   */
  public static void writeElement(PrintWriter out, DataSpecies species, DsElement e, int indent)
      throws IOException
  {
    // tab the necessary amount
    String tab = indentToSpaces(indent);

    // get the radix if there is one
    int radix = e.getRadix();

    // get the value
    Object value;
    try
    {
      value = species.get(e.getIndex());
    }
    catch(Exception ex)
    {
      String msg = "Could not write element: " + e;
      Sys.alert(new Alert(4, species, msg, ex));
      // A failing element raises an alert and is dropped, with no tag written, so its siblings are
      // still exported.
      return;
    }

    // if value is null, then nothing to print
    if (value == null) return;

    // true if the end tag goes on its own indented line
    boolean closeOnNewline = false;

    // write begin element tag
    StringBuffer buff = new StringBuffer(tab.length() + 256);
    buff.append(tab).append('<').append(e.getName());
    if (radix != 10) buff.append(" radix=\"").append(radix).append('\"');
    buff.append('>');
    out.print(buff.toString());

    // print value
    switch(e.getTypeCode())
    {
      case 1: // boolean
        out.print(TextUtil.formatBoolean(((Boolean)value).booleanValue()));
        break;

      case 2: // char
        out.print(TextUtil.formatChar(((Character)value).charValue()));
        break;

      case 3: // byte
        out.print(TextUtil.formatByte(((Byte)value).byteValue(), radix));
        break;

      case 4: // short
        out.print(TextUtil.formatShort(((Short)value).shortValue(), radix));
        break;

      case 5: // int
        out.print(TextUtil.formatInt(((Integer)value).intValue(), radix));
        break;

      case 6: // long
        out.print(TextUtil.formatLong(((Long)value).longValue(), radix));
        break;

      case 7: // float
        out.print(TextUtil.formatFloat(((Float)value).floatValue()));
        break;

      case 8: // double
        out.print(TextUtil.formatDouble(((Double)value).doubleValue()));
        break;

      case 9: // string
        String text = (String)value;
        // Strings on encrypted elements are written in hex-encoded encrypted form, never as plain
        // text.
        if (e.isEncrypted()) text = Encrypt.encryptHex(text);
        out.print(TextUtil.formatStringForXml(text));
        break;

      case 12: // byte array
        out.print(TextUtil.formatByteArray((byte[])value));
        break;

      case 14: // int array
        out.print(TextUtil.formatIntArray((int[])value));
        break;

      case 16: // float array
        out.print(TextUtil.formatFloatArray((float[])value));
        break;

      case 18: // string array
        out.print(TextUtil.formatStringArrayForXml((String[])value));
        break;

      case 19: // enum
        out.print(TextUtil.formatEnum((tridium.foundation.Enum)value));
        break;

      case 20: // enum array
        out.print(TextUtil.formatEnumArray(((DsEnumArray)value).getEnumArray()));
        break;

      case 30: // date
        out.print(TextUtil.formatDate((DsDate)value));
        break;

      case 32: // date time
        out.print(TextUtil.formatDateTime((DsDateTime)value));
        break;

      case 60: out.print(TextUtil.formatTime((DsTime)value)); break;

      case 62: out.print(TextUtil.formatDateTime(((DsTimestamp)value).getMillis())); break;

      default:
        // Arrays of species list one child tag per non-null entry, named by the entry's type name
        // and indented two spaces deeper than the element. Null entries are left out.
        if (e.isArrayOf())
        {
          out.print("\n");
          closeOnNewline = true;
          DataSpecies[] childs = (DataSpecies[])value;
          for(int loop=0; loop<childs.length; loop++)
          {
            if (childs[loop] == null) continue;
            String ename = childs[loop].getTypeName();
            out.print(tab + "  <" + ename + '>');
            if (writeDataSpecies(out, childs[loop], indent+2))
              out.print(tab + "  </" + ename + ">\n");
            else out.print("</" + ename + ">\n");
          }
        }
        else closeOnNewline = writeElements(out, (DataSpecies)value, indent+1);
        break;
    }

    // write end element tag
    if (closeOnNewline)
      out.print(tab + "</" + e.getName() + ">\n");
    else
      out.print("</" + e.getName() + ">\n");
  }

////////////////////////////////////////////////////////////////
// Write Links
////////////////////////////////////////////////////////////////

  /** Add a link to the list to be written. */
  public void addLink(int handle, Link link)
  {
    // each link is seen from both ends; keep it only once
    if (handle < link.getOther()) return;

    // add it
    links.addElement(new LinkEntry(handle, link));
  }

  /** Write the links. */
  public void writeLinks(PrintWriter out, int indent) throws IOException
  {
    // tab the necessary amount
    String tab = indentToSpaces(indent);

    // preset the little strings we use a lot
    String linkStart   = tab + "<link>";
    // Tag prefixes are built once, outside the loop, since every link reuses them.
    String linkEnd     = tab + "</link>";
    String typeStart   = tab + "  <type>";
    String levelStart  = tab + "  <serviceLevel>";
    String node1Start  = tab + "  <node1>";
    String prop1Start  = tab + "  <property1>";
    String node2Start  = tab + "  <node2>";
    String prop2Start  = tab + "  <property2>";
    String urlStart    = tab + "  <url>";

    // write out links
    for(int k=0; k<links.size(); k++)
    {
      // get the link
      LinkEntry entry = (LinkEntry)links.elementAt(k);
      Link link = entry.link;

       //don't write non-persistent links
      if (link.isPersistent() == false) continue;

      // link values to write
      int linkType = link.getType();
      int level = link.getServiceLevel();
      int myProp = link.getMyProperty();
      // The stored handle is the node that offered the link. It supplies node1 and property1, and
      // the link's other end becomes node2.
      Node myNode = lookup(entry.handle);

      // format out the string values
      String sLinkType = Link.formatType(linkType);
      String sLevel = Link.formatServiceLevel(level);
      String sMyNode = myNode.getSwidString();
      String sMyProp = myNode.property(myProp).getName();

      // write the string values
      out.print(linkStart + "\n");
      out.print(typeStart + sLinkType + "</type>\n");
      // A service level of 0 is left out of the output rather than written.
      if (level != 0)
        out.print(levelStart + sLevel + "</serviceLevel>\n");
      out.print(node1Start + sMyNode + "</node1>\n");
      out.print(prop1Start + sMyProp + "</property1>\n");

      // reference another node
      if (link.isExternal())
      {
        out.print(urlStart + link.getExternalUrl() + "</url>\n");
      }
      else
      {
        Node otherNode = lookup(link.getOther());
        int prop = link.getOtherProperty();
        String sOtherNode = otherNode.getSwidString();
        String sOtherProp = otherNode.property(prop).getName();
        out.print(node2Start + sOtherNode + "</node2>\n");
        out.print(prop2Start + sOtherProp + "</property2>\n");
      }
      out.print(linkEnd + "\n");
    }
  }

////////////////////////////////////////////////////////////////
// Write Node Schema
////////////////////////////////////////////////////////////////

  /** Write the dynamic property schema of a node. */
  public void writeSchema(PrintWriter out, NodeProperty[] dynamic, int indent)
      throws IOException
  {
    String tab  = indentToSpaces(indent);
    String tab1 = indentToSpaces(indent + 1);
    String tab2 = indentToSpaces(indent + 2);
    String pb = tab1 + "<property>";
    String pe = tab1 + "</property>";

    // open tag
    out.print(tab + "<schema>\n");

    // loop through dynamic properties
    for(int n = 0; n < dynamic.length; n++)
    {
      NodeProperty p = dynamic[n];

      // get property values
      int cat = p.getSuperCategory();
      String typeName = p.getCanonicalTypeName();
      String typeStart = "<type>";
      // Type code 20 is the enum array code used in writeDataSpecies. Such properties are marked
      // with isArray on the type tag.
      if (p.getTypeCode() == 20) typeStart = "<type isArray=\"true\">";

      // write property tag
      out.print(pb + "\n");
      out.print(tab2 + "<name>" +  p.getName() + "</name>\n");
      out.print(tab2 + typeStart + typeName + "</type>\n");
      out.print(tab2 + "<category>" +  p.formatCategory() + "</category>\n");
      if (cat > 0) out.print(tab2 + "<superCategory>" + cat + "</superCategory>\n");
      out.print(tab2 + "<flags>" +  p.formatFlags() + "</flags>\n");

      // write default value if it differs from a new instance
      try
      {
        DataSpecies defaultValue = p.getDefaultValue();
        // The default is compared against a freshly constructed instance of the property type. It
        // is written only when the two differ, which keeps unchanged defaults out of the schema.
        DataSpecies newValue = (DataSpecies)p.getType().newInstance();
        if (defaultValue.equals(newValue) == false)
        {
          out.print(tab2 + "<defaultValue>");
          // When the value ended with a newline, the closing tag gets its own indentation, as in
          // writeProperty.
          if (writeDataSpecies(out, defaultValue, indent + 3)) out.print(tab2);
          out.print("</defaultValue>\n");
        }
      }
      catch(Exception ex) { ex.printStackTrace(); }

      // close property tag
      out.print(pe + "\n");
    }

    // close tag
    out.print(tab + "</schema>\n");
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  /** Two spaces per indent level. */
  public static String indentToSpaces(int indent)
  {
    // Two spaces per level, for example indent 3 gives 6 spaces.
    return NreTextUtil.getSpaces(indent << 1);
  }

  /** Lookup node by handle. */
  public final Node lookup(int handle)
  {
    return session.prism().lookup(handle);
  }

  /** Convert handle to swid. */
  public final String handleToSwid(int handle)
  {
    Node node = lookup(handle);
    if (node == null)
    {
      Sys.alert(new Alert(4, Handle.toString(handle), "Invalid handle"));
      // An unknown handle raises an alert and yields null rather than throwing.
      return null;
    }
    return node.getSwidString();
  }

  /**
   * Start a log record: timestamp and the opening value tag.
   */
  public static StringBuffer formatLogStart(DsLogRecord r)
  {
    StringBuffer sbuff = new StringBuffer(256);

    sbuff.append("<tstamp>");
    sbuff.append(TextUtil.formatDateTime(r.getTimestampMillis()));
    sbuff.append("</tstamp>");
    // The value tag is left open here; formatLogEnd closes it after the caller appends the value.
    sbuff.append("<value>");

    return sbuff;
  }

  /**
   * End a log record: closing value tag and any set status flags.
   */
  public static void formatLogEnd(StringBuffer sb, DsStatusFlags flags)
  {
    sb.append("</value>");

    String modifiers = formatStatusFlags(flags);
    // The status tag is written only when at least one status bit is set.
    if (modifiers.length() > 0)
    {
      sb.append("<status>");
      sb.append(modifiers);
      sb.append("</status>");
    }
  }

  /**
   * formatBooleanLogRecord
   */
  public static String formatBooleanLogRecord(DsBooleanLogRecord r)
  {
    StringBuffer sbuff = formatLogStart(r);
    sbuff.append(TextUtil.formatBoolean(r.getBoolean()));
    formatLogEnd(sbuff, r.getStatus());
    return sbuff.toString();
  }

  /**
   * formatFloatLogRecord
   */
  public static String formatFloatLogRecord(DsFloatLogRecord r)
  {
    StringBuffer sbuff = formatLogStart(r);
    sbuff.append(TextUtil.formatFloat(r.getFloat()));
    formatLogEnd(sbuff, r.getStatus());
    return sbuff.toString();
  }

  /**
   * formatIntegerLogRecord
   */
  public static String formatIntegerLogRecord(DsIntegerLogRecord r)
  {
    StringBuffer sbuff = formatLogStart(r);
    sbuff.append(TextUtil.formatInt(r.getInt()));
    formatLogEnd(sbuff, r.getStatus());
    return sbuff.toString();
  }

  /**
   * formatStringLogRecord
   */
  public static String formatStringLogRecord(DsStringLogRecord r)
  {
    // String records are built directly with no status section, unlike the other log record kinds.
    StringBuffer sbuff = new StringBuffer(256);

    sbuff.append("<tstamp>");
    sbuff.append(TextUtil.formatDateTime(r.getTimestampMillis()));
    sbuff.append("</tstamp>");
    sbuff.append("<value>");
    sbuff.append(TextUtil.formatStringForXml(String.valueOf(r.getValue())));
    sbuff.append("</value>");

    return sbuff.toString();
  }

  /** Build a status string. */
  public static String formatStatusFlags(DsStatusFlags flags)
  {
      StringBuffer buff = new StringBuffer(256);
      String[] tags = flags.getStatusBitTags();
      // Each set bit becomes <tag>true</tag>, using the tag name at the same index. Clear bits
      // produce nothing, so no bits set gives an empty string.
      for(int bit=0; bit<flags.getStatusBitLength(); bit++)
      {
        if (flags.getStatusBit(bit))
        {
          buff.append("<");
          buff.append(tags[bit]);
          buff.append(">");
          buff.append("true");
          buff.append("</");
          buff.append(tags[bit]);
          buff.append(">");
        }
      }
      return buff.toString();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /** Roots of nodes to be written. */
  private Node[] roots;

  /** Links to be written. */
  private Vector links = new Vector();

  /** Trace. */
  private PrintWriter trace;

  /** Session of the root nodes. */
  private Session session;

}
