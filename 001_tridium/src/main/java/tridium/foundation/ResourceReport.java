/*
 * Walks a tree of ResourceReportable objects and either finds a child by name or writes an HTML
 * table of object counts. The root's rrReportChildren calls back report for each child, and report
 * recurses with indent tracking the depth. Each top-level child becomes one Child entry whose
 * count also sums its whole subtree. report relies on fields that find and printReport set up
 * first (find, found, children), so those two are the entry points. When the writer is null the
 * counts are still gathered but nothing is printed.
 */
package tridium.foundation;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

import tridium.foundation.util.ClassUtil;
import tridium.nre.util.NreTextUtil;
import tridium.web.html.HtmlWriter;

/**
* ResourceReport is used to report system resource usage.
*
*/
public class ResourceReport
{

////////////////////////////////////////////////////////////////
// Operations
////////////////////////////////////////////////////////////////

  /**
* Look for a reported child with the specified name.
*/
  public ResourceReportable find(ResourceReportable n, String findName)
  {
    // Reset before the walk so an earlier result does not leak; while find is set, report only
    // compares names and does not recurse.
    found = null;
    find = findName;
    n.rrReportChildren(this);
    find = null;
    return found;
  }

  /**
* Print a summary report of the supplied element.
*/
  public void printReport(ResourceReportable n)
  {
    children = new Vector();

    String curGroup = null;
    NumberFormat formatter = new DecimalFormat("0.##");

    // totalObjects starts at the root's own count, and report adds every descendant's count on top
    // of it.
    int thisObjects = totalObjects = n.rrGetObjectCount();

    n.rrReportChildren(this);
    // The last top-level child is still held in child, because report only appends the previous
    // entry when a new one starts.
    if (child != null)
      children.addElement(child);

    if (out == null) return;

    out.print("<table>");
    out.print("<tr><td><b>Total Objects</b></td><td>"+totalObjects+"</td></tr>");
    out.print("<tr><td><b>This Objects</b></td><td>"+thisObjects+"</td></tr>");
    out.print("<tr><td><b>Class</b></td><td>"+n.getClass().getName()+"</td></tr>");
    out.print("</table><hr>\n");
    out.print("<table>\n");

    for (int i=0; i<children.size(); ++i)
{
      Child c = (Child)children.elementAt(i);

      if (c.group != curGroup)
{
        curGroup = c.group;
        out.println("<tr><td><b>"+curGroup+"</b></td></tr>");
      }

      float pc = 0f;
      // Share of the grand total: 25 of 200 objects gives 12.5, printed as 12.5% with a bar of 12
      // '#' characters after truncation.
      if (totalObjects > 0) pc = (float)c.objects/(float)totalObjects*100f;
      int count = (int)pc;

      out.print(NreTextUtil.getSpaces(indent*2));
      out.print("<tr><td><a href=\"/prism/resources?");
      out.print(path);
      out.print('/');
      out.print(c.name);
      out.print("\">");
      out.print(c.name);
      out.print("</a></td><td>[");
      out.print(c.className);
      out.print("]</td><td>");
      out.print(c.objects);
      out.print(" </td><td>");
      out.print(" (");
      out.print(formatter.format(pc));
      out.print("%)");
      out.print(" </td><td>");
      for (int x=0; x<count; ++x)
        out.print('#');
      out.print("</td></tr>\n");
    }
    out.print("</table>\n");
  }

////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////

  /** Called foreach element that is to be reported on */
  public void report(String name, ResourceReportable n)
  {
    report(name, null, n);
  }

  /** Called foreach element that is to be reported on */
  public void report(String name, String group, ResourceReportable n)
  {
    if (n == null) return;

    if (find != null)
{
      // Only the first match is kept; later children with the same name are ignored.
      if (this.found == null)
        if (name.equals(find))
          found = n;
      return;
    }

    // Depth 0 means a direct child of the root, which opens a new Child entry after appending the
    // finished one.
    if (indent == 0)
{
      if (child != null)
        children.addElement(child);
      child = new Child();
      child.name = name;
      child.group = group;
      child.className = ClassUtil.getClassName(n.getClass());
      child.objects = n.rrGetObjectCount();
      totalObjects += child.objects;
    }
    else
{
      // Deeper nodes fold their counts into the current top-level entry as well as into the grand
      // total.
      int p = n.rrGetObjectCount();
      totalObjects += p;
      child.objects += p;
    }

    indent++;
    n.rrReportChildren(this);
    indent--;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** Return number of counted objects */
  public int getTotalObjects() { return totalObjects; }

////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////

  static class Child
{
    public String toString() { return name; }

    String group;
    String name;
    String className;
    int objects;
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public ResourceReport(HtmlWriter out, String path)
{
    this.out = out;   // may be null
    this.path = path;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private HtmlWriter out;
  private int indent;
  private String find;
  private ResourceReportable found;
  private String path;
  private int totalObjects;
  private Child child;
  private Vector children;
}
