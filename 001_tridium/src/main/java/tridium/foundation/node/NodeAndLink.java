/*
 * Mutable pair of a node and a link, printed as both values separated by a space.
 */
package tridium.foundation.node;

public class NodeAndLink
{
  public Node node;
  public Link link;

  public String toString()
  {
    return String.valueOf(node) + " " + String.valueOf(link);
  }

  public NodeAndLink(Node node, Link link)
  {
    this.node = node;
    this.link = link;
  }
}
