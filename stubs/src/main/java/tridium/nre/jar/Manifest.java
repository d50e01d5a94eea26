// Stand-in for the platform layer (tridium.nre.jar), written from its caller (Subsystem's
// jar-building hook): a jar manifest that takes per-entry attributes.
package tridium.nre.jar;

/**
 * A jar manifest.
 */
public class Manifest extends java.util.jar.Manifest
{
  /** Set the attributes of the entry named entryName. */
  public void putAttributes(String entryName, Attributes a)
  {
    getEntries().put(entryName, a);
  }
}
