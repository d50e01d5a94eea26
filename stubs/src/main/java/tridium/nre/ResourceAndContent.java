// Stand-in for the platform layer (tridium.nre), written from its callers: a resource together
// with its body, read from a file, a class-path URL or bytes fetched from another station.
package tridium.nre;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * ResourceAndContent gives the resource and opens its body.
 */
public class ResourceAndContent
{
  ResourceAndContent(Resource resource, URL url, byte[] body)
  {
    this.resource = resource;
    this.url = url;
    this.body = body;
  }

  public Resource getResource() { return resource; }

  /** Throws FileNotFoundException if the resource does not exist or is a directory. */
  public InputStream getInputStream()
    throws IOException
  {
    if (!resource.exists() || resource.isDir())
      throw new FileNotFoundException(resource.getPath());
    if (body != null) return new ByteArrayInputStream(body);
    return url.openStream();
  }

  public byte[] readContent()
    throws IOException
  {
    InputStream in = getInputStream();
    try { return in.readAllBytes(); }
    finally { in.close(); }
  }

  private final Resource resource;
  private final URL url;
  private final byte[] body;
}
