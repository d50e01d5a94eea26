// Stand-in for the platform layer (tridium.nre), written from its callers: a software release such
// as "2.301.535.v1" (major.minor.build.tag), sent in HTTP headers and compared between stations.
package tridium.nre;

/**
 * Release parses a dotted release string. Two releases are compatible when their major and minor
 * numbers match; build and tag may differ.
 */
public class Release
{
  /**
   * Throws NumberFormatException if the string does not start with "major.minor".
   */
  public Release(String text)
  {
    this.text = text;
    int a = text.indexOf('.');
    int b = text.indexOf('.', a + 1);
    major = Integer.parseInt(text.substring(0, a));
    minor = Integer.parseInt(b < 0 ? text.substring(a + 1) : text.substring(a + 1, b));
  }

  public boolean isCompatible(Release r)
  {
    return major == r.major && minor == r.minor;
  }

  /**
   * Throws IllegalStateException if the other release is not compatible with this one.
   */
  public void checkCompatibility(String other)
  {
    if (!isCompatible(new Release(other)))
      throw new IllegalStateException("Release " + other + " is incompatible with " + text);
  }

  public String toString()
  {
    return text;
  }

  private final String text;
  private final int major;
  private final int minor;
}
