// Stand-in for the platform layer (tridium.nre), written from its callers: a tree of resources
// addressed by paths such as "/tridium/props/strings.properties". The boot repository reads the
// home directory first and the class path second; a remote one fetches paths over HTTP.
package tridium.nre;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import tridium.nre.util.AuthorizationData;
import tridium.nre.util.AuthorizationDataSource;

/**
 * Repository of resources, local (boot) or on another station.
 */
public class Repository
{
  /** The boot repository when url is null, else a remote one rooted at url. */
  Repository(URL url)
  {
    this.url = url;
  }

  /** The root: the home directory for the boot repository. */
  public URL getUrl()
  {
    if (url != null) return url;
    try { return new File(Nre.platform().home()).toURI().toURL(); }
    catch (IOException e) { throw new IllegalStateException(e.toString()); }
  }

  public boolean hasAuthorizationDataSource() { return auth != null; }

  public void setAuthorizationDataSource(AuthorizationDataSource auth) { this.auth = auth; }

  public Resource getResource(String path)
    throws IOException
  {
    return getResourceAndContent(path).getResource();
  }

  /** Never null: a missing path gives a resource that does not exist. */
  public ResourceAndContent getResourceAndContent(String path)
    throws IOException
  {
    if (url != null) return fetch(path);
    File f = file(path);
    if (f.exists())
      return new ResourceAndContent(new Resource(path, true, f.isDirectory()), f.toURI().toURL(), null);
    URL u = Nre.class.getResource(path.startsWith("/") ? path : "/" + path);
    if (u == null) return new ResourceAndContent(new Resource(path, false, false), null, null);
    boolean dir = u.getProtocol().equals("file") ? new File(u.getFile()).isDirectory() : u.getFile().endsWith("/");
    return new ResourceAndContent(new Resource(path, true, dir), u, null);
  }

  /** Writes (creates or replaces) the resource under the home directory; remote ones are read only. */
  public OutputStream getOutputStream(Resource r)
    throws IOException
  {
    if (url != null) throw new IOException("Read-only repository: " + url);
    File f = file(r.getPath());
    f.getParentFile().mkdirs();
    return new FileOutputStream(f);
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  private File file(String path)
  {
    return new File(Nre.platform().home(), path);
  }

  /**
   * GET the path; on 401 ask the authorization data source for the realm's credentials and try once
   * more with Basic authorization.
   */
  private ResourceAndContent fetch(String path)
    throws IOException
  {
    URL u = new URL(url, path);
    HttpURLConnection c = (HttpURLConnection)u.openConnection();
    int code = c.getResponseCode();
    if (code == 401 && auth != null)
    {
      String challenge = c.getHeaderField("WWW-Authenticate");
      String realm = "";
      int i = challenge == null ? -1 : challenge.indexOf("realm=\"");
      if (i >= 0) realm = challenge.substring(i + 7, challenge.indexOf('"', i + 7));
      AuthorizationData d = auth.getAuthorizationData(u.getHost(), u.getPort(), realm, "Basic");
      if (d != null)
      {
        c = (HttpURLConnection)u.openConnection();
        String cred = d.getUserName() + ":" + d.getPassword();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(cred.getBytes("ISO-8859-1")));
        code = c.getResponseCode();
      }
    }
    if (code == 404) return new ResourceAndContent(new Resource(path, false, false), null, null);
    if (code != 200) throw new IOException("HTTP " + code + " for " + u);
    InputStream in = c.getInputStream();
    try { return new ResourceAndContent(new Resource(path, true, false), null, in.readAllBytes()); }
    finally { in.close(); }
  }

  final URL url;
  int refs;
  private AuthorizationDataSource auth;
}
