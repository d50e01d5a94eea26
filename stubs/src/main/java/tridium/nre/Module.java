// Stand-in for the platform layer (tridium.nre), written from its callers: the base class of the
// code's subsystems. The platform creates each module and calls init() once (see Nre.modules).
package tridium.nre;

import tridium.nre.jar.Manifest;

/**
 * A Module has a name, a release and a namespace, the resource path prefix it owns
 * (e.g. "/tridium", which also covers the classes of package "tridium").
 */
public abstract class Module
{
  protected Module(String name, String namespace)
  {
    this(name, null, namespace);
  }

  protected Module(String name, String release, String namespace)
  {
    this.name = name;
    this.release = release == null ? null : new Release(release);
    this.namespace = namespace;
  }

  public String getName() { return name; }

  public String getNamespace() { return namespace; }

  /** The release, or null for a module created without one. */
  public Release getRelease() { return release; }

  /** Called by the platform once, after construction. */
  public void init() { }

  /** Jar-building hook for a directory; nothing to add by default. */
  public void jarDirectory(Manifest mf, String dirName) { }

  private final String name;
  private final Release release;
  private final String namespace;
}
