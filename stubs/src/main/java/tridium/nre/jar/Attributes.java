// Stand-in for the platform layer (tridium.nre.jar), written from its caller (Subsystem's
// jar-building hook): manifest attributes, with the names that mark node classes in a module jar.
package tridium.nre.jar;

/**
 * Manifest attributes of one jar entry.
 */
public class Attributes extends java.util.jar.Attributes
{
  /** "True" if the entry is a node class. */
  public static final String NIAGARA_NODE = "Node";
  /** The node's icon path. */
  public static final String NIAGARA_ICON = "Icon";
  /** The node's type name. */
  public static final String NIAGARA_DISPLAY_NAME = "Display-Name";
}
